/*
 * Holds serializable numeric settings, and each field falls back to its shown default when it is
 * absent from decoded data.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val offer_timer_s: Int = 20,
    val arrival_radius_m: Int = 150,
    val cash_floor_tetri: Int = -1_000,
    val commission_pct: Int = 10,
)
