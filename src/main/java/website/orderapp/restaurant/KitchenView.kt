package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/**
 * Kitchen prep time and pause state. `pausedUntil` / `pauseReason`
 * are null when no pause is active.
 */
@Serializable
data class KitchenView(
    val defaultPrepMinutes: Int = 20,
    val paused: Boolean = false,
    val pausedUntil: String? = null,
    val pauseReason: String? = null,
)
