package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.Order

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.complete(token: String, active: Order) {
    when (val r = Api.orderAction(token, active.id, "complete")) {
        is Api.Result.Ok -> {
            // The order moves from active to finished, then refreshMe runs. On error the
            // order stays active.
            _state.update { it.copy(busy = false, active = null, finished = r.data.order) }
            refreshMe()
        }
        is Api.Result.Err -> _state.update { it.copy(busy = false, notice = r.message) }
    }
}
