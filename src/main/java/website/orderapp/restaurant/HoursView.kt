package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/** The full hours snapshot: weekly pattern, exceptions, the live open state and the time zone. */
@Serializable
data class HoursView(
    val weekly: List<WeeklyHour> = emptyList(),
    val exceptions: List<HourException> = emptyList(),
    val state: OpenStateView = OpenStateView(),
    val timeZone: String = "",
)
