/*
 * Serializable driver class record; enabled is true when the decoded input omits it.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverClass(
    val slug: String,
    val name: String,
    val enabled: Boolean = true,
)
