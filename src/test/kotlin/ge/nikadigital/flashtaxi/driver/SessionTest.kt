package ge.nikadigital.flashtaxi.driver

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import ge.nikadigital.flashtaxi.driver.data.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppHarness() {
    @Test fun signsInWithTheSmsCodeAndReachesHome() {
        launch()
        waitText("კოდის მიღება")
        rule.onNode(hasSetTextAction()).performTextInput("555123456")
        click("კოდის მიღება")
        waitFor { state().screen == Screen.Code }
        // the dev code is prefilled from the server's answer
        assertEquals(backend.lastCode(driver.phone), state().code)
        click("შესვლა")
        waitFor { state().screen == Screen.Home }
        waitText("ხაზზე გასვლა")
        assertEquals(true, TokenStore(app).token != null)
    }

    @Test fun restoresAStoredSession() {
        launchSignedIn()
        waitText("25.00")
        assertEquals(driver.name, state().driver?.name)
    }

    @Test fun revokedSessionReturnsToPhoneAndClearsToken() {
        TokenStore(app).token = "revoked"
        launch()
        waitFor { state().screen == Screen.Phone }
        assertNull(TokenStore(app).token)
    }
}
