package ge.nikadigital.flashtaxi.driver

import android.app.Application
import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.submitCode(current: UiState) {
    when (val r = Api.login(current.phone, current.code)) {
        is Api.Result.Ok -> {
            // The token is stored before the screen switches to Home, and the entered code is
            // cleared.
            store.token = r.data.token
            _state.update {
                it.copy(
                    loading = false, screen = Screen.Home,
                    driver = r.data.driver, online = r.data.driver.is_online,
                    code = "",
                    walletBalanceTetri = r.data.driver.balance_tetri,
                )
            }
            // DriveService starts only when the server reports the driver online; Push
            // registration and refreshMe run either way.
            if (r.data.driver.is_online) DriveService.start(getApplication<Application>())
            Push.register(r.data.token)
            refreshMe()
        }
        is Api.Result.Err -> _state.update { it.copy(loading = false, error = r.message) }
    }
}
