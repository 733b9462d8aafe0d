/*
 * Closes the support chat on the server; success merges the reply via withSupport, failure sets
 * error, and both clear supportBusy.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.endSupportChat(token: String) {
    when (val r = Api.closeSupport(token)) {
        is Api.Result.Ok -> _state.update { withSupport(it, r.data).copy(supportBusy = false) }
        is Api.Result.Err -> _state.update { it.copy(error = r.message, supportBusy = false) }
    }
}
