/*
 * Fetches the support thread, merges it into state via withSupport, then clears supportLoading; an
 * error only clears the flag.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

suspend fun AppViewModel.loadSupport(token: String) {
    when (val r = Api.supportThread(token)) {
        is Api.Result.Ok -> _state.update { withSupport(it, r.data).copy(supportLoading = false) }
        is Api.Result.Err -> _state.update { it.copy(supportLoading = false) }
    }
}
