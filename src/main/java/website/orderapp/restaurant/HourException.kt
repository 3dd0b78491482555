package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/**
 * One specific calendar-date override of a restaurant's opening hours.
 */
@Serializable
data class HourException(
    val id: String,
    val exceptionDate: String,
    val closed: Boolean = false,
    val opensAt: String? = null,
    val closesAt: String? = null,
    val reason: String? = null,
    val version: Int = 0,
)
