/*
 * Decodes the city order feed; absent fields mean offline, zero tetri balance, cash allowed, no
 * active order and no items.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class CityOrdersResponse(
    val online: Boolean = false,
    val balance_tetri: Int = 0,
    val can_take_cash: Boolean = true,
    val active: Order? = null,
    val items: List<Order> = emptyList(),
)
