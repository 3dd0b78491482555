package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/**
 * Open/closed state of a restaurant, with the next relevant time points.
 */
@Serializable
data class OpenStateView(
    val open: Boolean = false,
    val openUntil: String? = null,
    val opensNextAt: String? = null,
    val reason: String? = null,
    val localDate: String? = null,
    /** Today's open windows. */
    val today: List<OpenWindow> = emptyList(),
)
