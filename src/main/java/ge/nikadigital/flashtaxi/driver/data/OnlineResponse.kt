/*
 * Holds one online flag for kotlinx.serialization; an absent online key decodes as false.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class OnlineResponse(
    val online: Boolean = false,
)
