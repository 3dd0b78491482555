/*
 * Describes one approval step as serializable data.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take their defaults, so a missing status becomes "NOT_STARTED".
 */
@Serializable
data class ApprovalStep(
    val code: String,
    val label: String = "",
    val status: String = "NOT_STARTED",
    val detail: String? = null,
    val rejectionReason: String? = null,
    val forListing: Boolean = true,
    val upload: Boolean = false,
)
