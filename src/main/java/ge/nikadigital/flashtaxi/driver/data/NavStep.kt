package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * One instruction of a route and the metres it covers.
 */
@Serializable
data class NavStep(
    val text: String = "",
    val distance_m: Int = 0,
)
