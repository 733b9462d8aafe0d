package ge.nikadigital.flashtaxi.driver

import android.app.Application

import ge.nikadigital.flashtaxi.driver.data.Api

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadMe(token: String, app: Application) {
    when (val r = Api.me(token)) {
        is Api.Result.Ok -> {
            _state.update {
                it.copy(
                    screen = Screen.Home,
                    driver = r.data.driver,
                    classes = r.data.classes,
                    config = r.data.config,
                    today = r.data.today,
                    online = r.data.driver.is_online,
                    balanceTetri = r.data.driver.balance_tetri,
                    photoCheck = r.data.photo_check,
                    needsLicense = r.data.needs_license,
                )
            }
            // The drive service is started only when the server reports the driver online, so
            // the service matches online set just above.
            if (r.data.driver.is_online) DriveService.start(app)
            // Push registration runs after every successful load, using the same token.
            Push.register(token)
            startWatching()
            pushLocationOnce()
        }
        is Api.Result.Err -> {
            // Only an "unauthorized" error clears the stored session and returns to phone
            // entry. Other errors keep it.
            if (r.code == "unauthorized") {
                store.clear(); _state.update { it.copy(screen = Screen.Phone) }
            } else {
                // Any other failure: stay on Home and show the error.
                _state.update { it.copy(screen = Screen.Home, error = r.message) }
            }
        }
    }
}
