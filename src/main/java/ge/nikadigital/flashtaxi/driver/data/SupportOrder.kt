/*
 * Defines a serializable order record where every field has a default, so decoding tolerates
 * absent keys.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Property names like status_label are used unchanged as serialized keys; only other_name may be
 * null.
 */
@Serializable
data class SupportOrder(
    val id: Int = 0,
    val date: String = "",
    val from: String = "",
    val to: String = "",
    val price: Double = 0.0,
    val status: String = "",
    val status_label: String = "",
    val other_name: String? = null
)
