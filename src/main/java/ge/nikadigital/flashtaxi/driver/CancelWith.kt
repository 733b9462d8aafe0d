/*
 * Cancels the given active order on the server with a reason, then updates state from the result.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.Order

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.cancelWith(token: String, active: Order, reason: String) {
    when (val r = Api.orderAction(token, active.id, "cancel", reason)) {
        is Api.Result.Ok -> _state.update {
            it.copy(busy = false, active = null, showCancelSheet = false, notice = "შეკვეთა გაუქმდა")
        }
        is Api.Result.Err -> _state.update {
            // On error, active is kept, and both branches clear busy and close the cancel sheet.
            it.copy(busy = false, showCancelSheet = false, notice = r.message)
        }
    }
}
