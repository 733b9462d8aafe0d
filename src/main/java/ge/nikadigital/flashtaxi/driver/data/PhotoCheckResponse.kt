/*
 * Holds a decoded photo-check reply; when a field is absent, ok falls back to false and
 * photo_check to PhotoCheck().
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotoCheckResponse(
    val ok: Boolean = false,
    val photo_check: PhotoCheck = PhotoCheck(),
)
