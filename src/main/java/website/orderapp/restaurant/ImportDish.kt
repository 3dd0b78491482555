/*
 * Describes one imported dish with its price in cents and nested ImportGroup lists; every field
 * has a default, so keys missing from the input decode to it.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class ImportDish(
    val index: Int = 0,
    val category: String = "",
    val name: String = "",
    val description: String? = null,
    val priceCents: Int = 0,
    val available: Boolean = true,
    val exists: Boolean = false,
    val groups: List<ImportGroup> = emptyList(),
)
