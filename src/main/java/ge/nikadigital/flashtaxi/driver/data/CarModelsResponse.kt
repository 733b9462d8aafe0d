/*
 * Decodes a list of car model names; a missing models field becomes an empty list.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class CarModelsResponse(
    val models: List<String> = emptyList(),
)
