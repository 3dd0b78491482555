package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/** One import choice: a name and its price in cents. */
@Serializable
data class ImportChoice(
    val name: String = "",
    val priceCents: Int = 0,
)
