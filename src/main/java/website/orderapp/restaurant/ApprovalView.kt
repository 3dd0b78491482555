/*
 * Holds a restaurant's approval state; every field has a default, so JSON missing any key still
 * decodes.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalView(
    val listed: Boolean = true,
    val approvedAt: String? = null,
    val remaining: Int = 0,
    val steps: List<ApprovalStep> = emptyList(),
    val payoutBlocked: String? = null,
)
