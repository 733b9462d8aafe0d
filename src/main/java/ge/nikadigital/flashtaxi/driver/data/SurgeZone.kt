/*
 * Serializable surge point with multiplier and weight; any missing field decodes to its default.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class SurgeZone(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val multiplier: Double = 1.0,
    val weight: Int = 1,
)
