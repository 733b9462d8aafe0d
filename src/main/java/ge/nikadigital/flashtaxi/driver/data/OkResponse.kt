/*
 * Holds a single ok flag for kotlinx.serialization; an absent ok key decodes as true.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean = true,
)
