/*
 * Holds one ledger entry: an amount, the balance after it, and optional order details.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be left out of the input when it is decoded.
 */
@Serializable
data class LedgerItem(
    val id: Long,
    val type: String,
    val amount_tetri: Int,
    val balance_after_tetri: Int,
    val order_id: Long? = null,
    val note: String? = null,
    val created_at: String = "",
    val pickup_address: String? = null,
    val dest_address: String? = null,
)
