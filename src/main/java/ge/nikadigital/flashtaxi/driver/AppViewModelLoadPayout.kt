/*
 * Loads payout data into state; an unauthorized error calls logout(), and any other error stores
 * its message in payoutError.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

suspend fun AppViewModel.loadPayout(token: String) {
    when (val r = Api.payout(token)) {
        is Api.Result.Ok -> _state.update { it.copy(payout = r.data) }
        is Api.Result.Err -> if (r.code == "unauthorized") logout()
        else _state.update { it.copy(payoutError = r.message) }
    }
}
