/*
 * Holds a serializable summary of one import: status, item and category counts, timestamps, and
 * optional outcome counts.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; missing fields take their defaults, leaving itemsAdded
 * and itemsSkipped null.
 */
@Serializable
data class ImportSummary(
    val id: String,
    val status: String = "",
    val itemCount: Int = 0,
    val categoryCount: Int = 0,
    val createdAt: String? = null,
    val decidedAt: String? = null,
    val note: String? = null,
    val itemsAdded: Int? = null,
    val itemsSkipped: Int? = null,
)
