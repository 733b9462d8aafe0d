package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Rides and earnings over one period; missing fields decode as zero.
 */
@Serializable
data class EarnPeriod(
    val rides: Int = 0,
    val earned_tetri: Int = 0,
)
