/*
 * Serializable body describing one date's hours exception: a closed flag, nullable opening and
 * closing times, and an optional reason.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class ExceptionRequest(
    val exceptionDate: String,
    val closed: Boolean,
    val opensAt: String?,
    val closesAt: String?,
    val reason: String?,
)
