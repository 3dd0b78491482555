/*
 * Serializable payload pairing a pause length in minutes with a required reason.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class PauseRequest(
    val minutes: Int,
    val reason: String
)
