/*
 * Pairs a token with a Driver; both must be present when decoding.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val driver: Driver,
)
