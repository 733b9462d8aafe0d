package ge.nikadigital.flashtaxi.driver

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MenuTest : AppHarness() {
    private fun on(slug: String) = state().classes.first { it.slug == slug }.enabled

    @Test fun surgeLayerChoiceIsKeptAcrossRestartsAndReloadsZones() {
        backend.addOrder("რუსთაველის 12", 41.7151, 44.8271, priceTetri = 1_000)
        launchSignedIn()
        waitFor { state().surgeZones.isNotEmpty() }
        click("⚡")
        waitText("◌")
        assertFalse(TokenStore(app).showSurge)
        assertTrue(state().surgeZones.isEmpty())
        scenario!!.close()
        launch()
        waitFor { state().screen == Screen.Home }
        waitText("◌")
        assertFalse(state().showSurge)
        click("◌")
        waitFor { state().surgeZones.isNotEmpty() }
        assertTrue(TokenStore(app).showSurge)
    }

    @Test fun menuShowsDriverSwitchesAClassAndLogsOut() {
        launchSignedIn()
        click("☰")
        waitText(driver.name)
        waitText("25.00 ₾")
        click("ეკონომი")
        waitFor { driver.enabled == setOf("comfort") }
        val tok = TokenStore(app).token!!
        click("გასვლა")
        waitFor { state().screen == Screen.Phone }
        assertNull(TokenStore(app).token)
        // the server no longer takes the old token
        waitFor { (runBlocking { Api.me(tok) } as? Api.Result.Err)?.code == "unauthorized" }
    }

    @Test fun classToggleKeepsOneOnAndRestoresOnFailure() {
        launchSignedIn()
        click("☰")
        click("ეკონომი")
        waitFor { driver.enabled == setOf("comfort") && !on("economy") }
        rule.onNodeWithText("კომფორტი").performClick()
        assertEquals("მინიმუმ ერთი კატეგორია უნდა იყოს ჩართული", state().notice)
        assertTrue(on("comfort"))
        assertEquals(setOf("comfort"), driver.enabled)
        backend.stop()
        click("ეკონომი")
        waitFor { state().notice?.startsWith("კავშირი") == true }
        assertFalse(on("economy"))
        assertTrue(on("comfort"))
    }
}
