/*
 * Serializable withdrawal record where id, amount_tetri and status are required, while note,
 * requested_at and reviewed_at may be absent.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawalItem(
    val id: Long,
    val amount_tetri: Int,
    val status: String,
    val note: String? = null,
    val requested_at: String = "",
    val reviewed_at: String? = null,
)
