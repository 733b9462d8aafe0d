package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Error body `{"error": "..."}`; a missing key decodes as null.
 */
@Serializable
data class ApiErrorBody(
    val error: String? = null,
)
