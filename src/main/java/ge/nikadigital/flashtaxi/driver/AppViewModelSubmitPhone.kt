/*
 * Requests a login code for the phone. On success it opens the Code screen, prefilled with
 * dev_code when the server returns one and empty otherwise.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.submitPhone(phone: String) {
    when (val r = Api.requestCode(phone)) {
        is Api.Result.Ok -> _state.update {
            it.copy(
                busy = false, error = null, screen = Screen.Code, code = r.data.dev_code ?: "",
            )
        }
        is Api.Result.Err -> _state.update { it.copy(busy = false, error = r.message) }
    }
}
