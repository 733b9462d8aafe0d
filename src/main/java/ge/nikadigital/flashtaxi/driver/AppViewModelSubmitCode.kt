/*
 * Logs the driver in with the phone and the entered code. On success it saves the token, moves to
 * Home with the driver's data and balance, clears code, and then starts the push, profile,
 * watching and location work.
 */
package ge.nikadigital.flashtaxi.driver

import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.submitCode(current: UiState) {
    // current.phone is held without the country code, so 555123456 is sent as +995555123456.
    when (val r = Api.login("+995${current.phone}", current.code)) {
        is Api.Result.Ok -> {
            store.token = r.data.token
            _state.update {
                it.copy(
                    busy = false, screen = Screen.Home,
                    driver = r.data.driver, online = r.data.driver.is_online,
                    code = "",
                    balanceTetri = r.data.driver.balance_tetri,
                )
            }
            // DriveService starts only when the server reports the driver online; Push
            // registration, refreshMe and the loops run either way.
            if (r.data.driver.is_online) DriveService.start(getApplication())
            Push.register(r.data.token)
            refreshMe()
            startWatching()
            pushLocationOnce()
        }
        is Api.Result.Err -> _state.update { it.copy(busy = false, error = r.message) }
    }
}
