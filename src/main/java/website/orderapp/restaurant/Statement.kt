/*
 * Serializable money summary for a restaurant: balance, today and week totals in cents, ledger
 * entries, currency.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding fill absent fields with zero, no entries or ZAR.
 */
@Serializable
data class Statement(
    val balanceCents: Int = 0,
    val todayCents: Int = 0,
    val todayOrders: Int = 0,
    val weekCents: Int = 0,
    val weekOrders: Int = 0,
    val entries: List<LedgerEntry> = emptyList(),
    val currencyCode: String = "ZAR",
)
