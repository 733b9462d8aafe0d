package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendSupport(token: String, body: String) {
    // Both branches reset supportBusy, whether the send succeeds or fails.
    when (val r = Api.sendSupport(token, body)) {
        is Api.Result.Ok -> _state.update { withSupport(it, r.data).copy(supportBusy = false) }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, supportBusy = false) }
    }
}
