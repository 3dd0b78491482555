package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/** Import payload; `summary` is required, the other fields have defaults. */
@Serializable
data class ImportView(
    val summary: ImportSummary,
    val currencyCode: String = "ZAR",
    val dishes: List<ImportDish> = emptyList(),
)
