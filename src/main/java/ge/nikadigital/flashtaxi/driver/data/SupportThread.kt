/*
 * Holds a driver's support ticket with its messages and recent orders; every field has a default,
 * so JSON missing any of them still decodes.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

/** The driver's support ticket + messages. */
@Serializable
data class SupportThread(
    val ticket_id: Int? = null,
    val status: String? = null,
    val order_id: Int? = null,
    val messages: List<SupportMessage> = emptyList(),
    val recent_orders: List<SupportOrder> = emptyList(),
) {
    /**
     * True only for the exact status "closed"; a null or differently cased status counts as open.
     */
    val closed: Boolean get() = status == "closed"
}
