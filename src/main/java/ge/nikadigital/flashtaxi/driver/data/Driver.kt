/*
 * Serializable record of a driver's profile, car details, rating, balance and online status.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, phone and name must be present; every other field falls back to its
 * default.
 */
@Serializable
data class Driver(
    val id: Int,
    val phone: String,
    val name: String,
    val car_model: String = "",
    val car_plate: String = "",
    val car_class: String = "economy",
    val rating_x100: Int = 500,
    val balance_tetri: Int = 0,
    val is_online: Boolean = false,
)
