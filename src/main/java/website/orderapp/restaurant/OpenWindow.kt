package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/**
 * One continuous orderable window.
 */
@Serializable
data class OpenWindow(
    val opensAt: String,
    val closesAt: String,
    /** closesAt names a wall-clock time on the next calendar day. */
    val crossesMidnight: Boolean = false,
)
