/*
 * Serializable opening slot for one day of the week; version becomes zero when it is absent from
 * decoded input.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyHour(
    val id: String,
    val dayOfWeek: Int,
    val opensAt: String,
    val closesAt: String,
    val version: Int = 0
)
