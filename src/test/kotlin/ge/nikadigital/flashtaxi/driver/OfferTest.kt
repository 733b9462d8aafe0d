package ge.nikadigital.flashtaxi.driver

import android.Manifest
import android.app.NotificationManager
import android.media.MediaPlayer
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

// OfferClock's System.currentTimeMillis reads the fake clock only in a class Robolectric instruments.
@Config(instrumentedPackages = ["ge.nikadigital.flashtaxi.driver.OfferClock"])
class OfferTest : AppHarness() {
    private fun order(addr: String = "რუსთაველის გამზ. 12") =
        backend.addOrder(addr, 41.7151, 44.8271, priceTetri = 1250)

    @Test fun goesOnlineAndOffline() {
        grantLocation(41.7151, 44.8271)
        launchSignedIn()
        click("ხაზზე გასვლა")
        waitFor { driver.isOnline && state().online }
        waitText("ხაზზე ხარ")
        // going online starts the drive service (background GPS and offer alerts)
        assertEquals(DriveService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        click("ხაზიდან გასვლა")
        waitFor { !driver.isOnline && !state().online }
        waitText("ხაზგარეთ ხარ")
    }

    @Test fun claimedOfferOpensTheRide() {
        val id = order()
        launchSignedIn(online = true)
        waitText("12.50")
        waitText("რუსთაველის გამზ. 12")
        rule.onNodeWithText("20").assertExists()
        click("მიღება")
        waitText("მივედი")
        val o = backend.orders[id]!!
        assertEquals("claimed", o.status)
        assertEquals(driver.id, o.driverId)
    }

    @Test fun refusedOfferIsNotOfferedAgain() {
        val id = order()
        launchSignedIn(online = true)
        click("უარი")
        waitFor { id in driver.refused }
        assertNull(state().offer)
        // the refused one is listed before the new one, so the next poll would pick it if still offered
        val next = order("ვაჟა-ფშაველას 5")
        advance(7)
        waitFor { state().offer?.id == next }
    }

    @Test fun expiredOfferIsDroppedWithANotice() {
        backend.offerTimerS = 5
        val id = order()
        launchSignedIn(online = true)
        waitText("მიღება")
        advance(6)
        waitText("დრო ამოიწურა")
        assertNull(state().offer)
        waitFor { id in driver.refused }
    }

    @Test fun soundAndAlertFollowTheOffer() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        val first = order(); order("ვაჟა-ფშაველას 5")
        launchSignedIn(online = true)
        // refused, then claimed: each ends the sound and the alert
        for (button in listOf("უარი", "მიღება")) {
            waitText("მიღება")
            val p = player!!
            assertTrue(p.isPlaying && p.isLooping)
            OfferAlert.notifyOffer(app, 1250, "x")
            assertEquals(1, nm.allNotifications.size)
            click(button)
            waitFor { state().offer == null }
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).state)
            assertTrue(nm.allNotifications.isEmpty())
            if (button == "უარი") { waitFor { first in driver.refused }; advance(7) }
        }
    }

    @Test fun pollKeepsTheShownOfferAndItsCountdown() {
        val first = order(); order("ვაჟა-ფშაველას 5")
        launchSignedIn(online = true)
        waitFor { state().offer != null }
        assertEquals(first, state().offer!!.id)
        assertEquals(20, state().offerSecondsLeft)
        // the stand-in now lists the other order first; the balance marks the next poll's answer
        synchronized(backend) {
            backend.orders[first] = backend.orders.remove(first)!!
            driver.balanceTetri = 3_000
        }
        advance(7)
        waitFor { state().balanceTetri == 3_000 }
        assertEquals(first, state().offer!!.id)
        // a restarted countdown would be back at 20
        assertTrue(state().offerSecondsLeft in 12..13)
    }

    @Test fun offerPastItsDeadlineIsExpiredOnTheServer() {
        val id = order()
        OfferClock.secondsLeft(app, id, 20)
        advance(21)
        launchSignedIn(online = true)
        // state() runs the main looper, where the poll's answer is handled
        waitFor { state().offer == null && id in driver.refused }
    }
}
