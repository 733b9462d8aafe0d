/*
 * Polls an order's chat for new messages, appends them to state, and always clears chatLoading,
 * even on error.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

suspend fun AppViewModel.loadChat(token: String, orderId: Long) {
    // Only messages newer than lastMsgId are fetched and appended
    when (val r = Api.chatMessages(token, orderId, lastMsgId)) {
        is Api.Result.Ok -> {
            val newMsgs = r.data.messages
            if (newMsgs.isNotEmpty()) {
                // The next call starts after the last message received; for example, ids 41..43
                // move the cursor to 43.
                lastMsgId = newMsgs.last().id
                _state.update { it.copy(chatMessages = it.chatMessages + newMsgs, chatLoading = false) }
            } else {
                _state.update { it.copy(chatLoading = false) }
            }
        }
        is Api.Result.Err -> _state.update { it.copy(chatLoading = false) }
    }
}
