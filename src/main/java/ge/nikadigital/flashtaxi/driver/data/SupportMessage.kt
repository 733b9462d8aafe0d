/*
 * Serializable support chat message whose fields fall back to defaults when absent.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportMessage(
    val id: Int = 0,
    val sender_type: String = "driver",
    val sender_name: String = "",
    val body: String = "",
    val created_at: String = "",
) {
    /**
     * True only when sender_type is exactly "driver"; it has no backing field, so it is not
     * serialized.
     */
    val mine: Boolean get() = sender_type == "driver"
}
