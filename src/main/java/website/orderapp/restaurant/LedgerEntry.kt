/*
 * A serializable ledger record; every field but id has a default, so payloads missing them still
 * decode.
 */
package website.orderapp.restaurant

import kotlinx.serialization.Serializable

@Serializable
data class LedgerEntry(
    val id: String,
    val kind: String = "",
    val amountCents: Int = 0,
    val note: String? = null,
    val createdAt: String? = null,
    val orderId: String? = null,
    val currencyCode: String? = null,
)
