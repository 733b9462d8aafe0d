/*
 * Holds a decoded registration reply; when a field is absent, ok defaults to false and
 * application_id to 0.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val ok: Boolean = false,
    val application_id: Int = 0,
)
