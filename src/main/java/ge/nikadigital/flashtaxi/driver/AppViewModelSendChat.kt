/*
 * Sends one chat message for an order and clears chatBusy whichever way the Api call ends.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendChat(token: String, orderId: Long, body: String) {
    when (val r = Api.sendMessage(token, orderId, body)) {
        is Api.Result.Ok -> {
            _state.update { it.copy(chatBusy = false) }
            // The chat is reloaded only after a successful send; an error only sets error.
            loadChat(token, orderId)
        }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, chatBusy = false) }
    }
}
