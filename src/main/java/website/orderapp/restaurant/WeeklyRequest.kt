/*
 * Serializable day and times with the same fields as WeeklyHour, minus id and version.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyRequest(
    val dayOfWeek: Int,
    val opensAt: String,
    val closesAt: String
)
