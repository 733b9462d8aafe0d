package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Earnings of one calendar day, as dated by the server.
 */
@Serializable
data class EarnDay(
    val date: String = "",
    val earned_tetri: Int = 0,
)
