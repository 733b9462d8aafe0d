package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Route answer: turn steps in order and the encoded polyline, when the server sends one.
 */
@Serializable
data class NavRoute(
    val steps: List<NavStep> = emptyList(),
    val polyline: String? = null,
)
