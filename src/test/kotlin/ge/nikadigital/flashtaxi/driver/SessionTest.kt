/*
 * Drives the app through sign-in against the harness backend. It covers three paths: phone and SMS
 * code into Home, restoring a session from a stored token, and a token the backend rejects. Each
 * test seeds backend or TokenStore state before launch(), because the app reads it on start.
 * state() is polled for the current screen and fields.
 */
package ge.nikadigital.flashtaxi.driver

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import ge.nikadigital.flashtaxi.driver.data.TokenStore
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppHarness() {
    @Test fun signsInWithTheSmsCodeAndReachesHome() {
        // a ride done today, the licence still missing and a server timer: sign-in brings all to Home
        backend.orders[backend.addOrder("ვაკე", 41.7091, 44.7651, priceTetri = 1500)]!!
            .apply { status = "completed"; driverId = driver.id; completedAt = LocalDateTime.now() }
        driver.needsLicense = true
        backend.offerTimerS = 30
        launch()
        waitText("კოდის მიღება")
        rule.onNode(hasSetTextAction()).performTextInput("555123456")
        click("კოდის მიღება")
        waitFor { state().screen == Screen.Code }
        // the dev code is prefilled from the server's answer
        assertEquals(backend.lastCode(driver.phone), state().code)
        click("შესვლა")
        waitFor { state().screen == Screen.Home }
        // 13.50 is today's net from the 15.00 ride: the backend's 1500 tetri less 150 of
        // commission. The licence text shows because needsLicense was set before launch.
        listOf("13.50", "1 შეკვეთა", "მართვის მოწმობის ფოტო").forEach(::waitText)
        // The offer timer reaches the app through the config sent with the driver's profile, so 30
        // here proves that config was read.
        assertEquals(30, state().config.offer_timer_s)
        assertEquals(true, TokenStore(app).token != null)
    }

    @Test fun restoresAStoredSession() {
        launchSignedIn()
        waitText("25.00")
        assertEquals(driver.name, state().driver?.name)
    }

    @Test fun revokedSessionReturnsToPhoneAndClearsToken() {
        // The backend never issued this token, so the session check on launch fails and the app
        // must drop the token and fall back to the phone screen.
        TokenStore(app).token = "revoked"
        launch()
        waitFor { state().screen == Screen.Phone }
        assertNull(TokenStore(app).token)
    }
}
