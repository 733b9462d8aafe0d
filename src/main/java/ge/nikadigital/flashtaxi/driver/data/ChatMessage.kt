/*
 * Represents one serializable chat message, with defaults for every field so partial payloads
 * still decode.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Int = 0,
    val sender: String = "passenger",
    val body: String = "",
    val created_at: String = "",
    val read: Boolean = false,
) {
    /**
     * True only when sender is exactly "driver"; any other sender, including the default
     * "passenger", gives false.
     */
    val mine: Boolean get() = sender == "driver"
}
