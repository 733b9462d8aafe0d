/*
 * Holds a tetri balance and ledger items; fields missing from the input decode as zero or empty.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class TransactionsResponse(
    val balance_tetri: Int = 0,
    val items: List<LedgerItem> = emptyList(),
)
