/*
 * Serializable payload whose reason is optional and becomes null when the field is absent.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class RejectRequest(
    val reason: String? = null
)
