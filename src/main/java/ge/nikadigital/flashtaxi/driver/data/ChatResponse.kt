/*
 * Decodes a chat reply; any absent field falls back to an empty list, null or zero.
 */
package ge.nikadigital.flashtaxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(
    val messages: List<ChatMessage> = emptyList(),
    val message: ChatMessage? = null,
    val unread: Int = 0
)
