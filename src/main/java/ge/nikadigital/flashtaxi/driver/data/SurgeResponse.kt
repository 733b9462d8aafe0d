/*
 * Decodes surge state; absent fields mean surge is off with no zones.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable data class SurgeResponse(
    val enabled: Boolean = false,
    val zones: List<SurgeZone> = emptyList(),
)
