/*
 * Payout state: bank details, tetri amounts, any active withdrawal and past withdrawals.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take these defaults, so an empty object still decodes.
 */
@Serializable
data class PayoutResponse(
    val iban: String? = null,
    val personal_id: String? = null,
    val min_tetri: Int = 1000,
    val fee_tetri: Int = 0,
    val balance_tetri: Int = 0,
    val active: ActiveWithdrawal? = null,
    val history: List<WithdrawalItem> = emptyList(),
)
