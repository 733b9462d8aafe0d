/*
 * Holds one taxi order as decoded by kotlinx.serialization; only id, status, pickup address and
 * coordinates, and price_tetri must be present, and every other field falls back to its default
 * when missing.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class Order(
    val id: Long,
    val status: String,

    val pickup_address: String,
    val pickup_lat: Double,
    val pickup_lng: Double,

    val dest_address: String = "",
    val dest_lat: Double? = null,
    val dest_lng: Double? = null,

    /** Tetri (1 ₾ = 100). */
    val price_tetri: Int,
    val discount_tetri: Int = 0,
    val collect_tetri: Int = 0,
    val commission_pct: Int = 10,

    val payment: String = "cash",
    val car_class: String = "economy",

    val passenger_name: String? = null,
    val passenger_phone: String? = null,

    val pickup_distance_m: Int? = null,
    val polyline: String? = null,
)
