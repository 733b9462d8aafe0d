package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

suspend fun AppViewModel.newSupport(token: String, orderId: Int?) {
    // supportBusy is cleared either way; failures surface through the shared error field.
    when (val r = Api.newSupport(token, orderId)) {
        is Api.Result.Ok -> _state.update { withSupport(it, r.data).copy(supportBusy = false) }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, supportBusy = false) }
    }
}
