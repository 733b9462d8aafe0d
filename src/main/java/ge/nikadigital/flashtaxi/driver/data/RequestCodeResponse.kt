/*
 * Holds a decoded code-request reply; sent defaults to false, and dev_code stays null unless the
 * payload supplies it.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestCodeResponse(
    val sent: Boolean = false,
    val dev_code: String? = null,
)
