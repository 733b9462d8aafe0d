/*
 * Holds one withdrawal record that kotlinx.serialization can encode and decode.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * When status is absent from the input, it decodes as "pending".
 */
@Serializable
data class ActiveWithdrawal(
    val id: Long,
    val amount_tetri: Int,
    val status: String = "pending",
    val requested_at: String = "",
)
