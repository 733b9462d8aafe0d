package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/**
 * `{ "order": Order }` envelope wrapping a single [Order].
 */
@Serializable
data class OrderResponse(
    val order: Order,
)
