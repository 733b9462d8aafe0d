package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendChat(token: String, orderId: Long, body: String) {
    when (val r = Api.sendMessage(token, orderId, body)) {
        is Api.Result.Ok -> {
            // A successful reply may carry no message, yet chatBusy is still cleared.
            val m = r.data.message
            _state.update { s ->
                s.copy(
                    chatMessages = if (m != null) s.chatMessages + m else s.chatMessages,
                    chatBusy = false,
                )
            }
            // Only moves lastMsgId forward; a null message or a smaller id leaves it unchanged.
            if (m != null && m.id > lastMsgId) lastMsgId = m.id
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, chatBusy = false) }
    }
}
