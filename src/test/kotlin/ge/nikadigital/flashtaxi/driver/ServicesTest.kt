package ge.nikadigital.flashtaxi.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import ge.nikadigital.flashtaxi.driver.data.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServicesTest : AppHarness() {
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    private fun startDrive(online: Boolean, session: Boolean = true) = run {
        grantLocation(41.7151, 44.8271)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TokenStore(app).token = if (session) token() else null
        driver.isOnline = online
        AppState.inForeground = false
        Robolectric.buildService(DriveService::class.java).create().startCommand(0, 1)
    }

    @Test fun driveServiceRunsInForegroundAndAlertsANewOfferInTheBackground() {
        backend.addOrder("რუსთაველის გამზ. 12", 41.7151, 44.8271, priceTetri = 1250)
        val c = startDrive(online = true)
        assertEquals("ხაზზე ხარ", shadowOf(c.get()).lastForegroundNotification.text(Notification.EXTRA_TITLE))
        waitFor { nm.getNotification(2) != null }
        val n = nm.getNotification(2)
        assertEquals("ახალი შეკვეთა · 12.50 ₾", n.text(Notification.EXTRA_TITLE))
        assertEquals("რუსთაველის გამზ. 12", n.text(Notification.EXTRA_TEXT))
        waitFor { driver.lat == 41.7151 }
        assertEquals(false, shadowOf(c.get()).isStoppedBySelf)
        c.destroy()
    }

    @Test fun driveServiceStopsItselfWhenOfflineOrSignedOut() {
        val offline = startDrive(online = false).get()
        waitFor { shadowOf(offline).isStoppedBySelf }
        val noSession = startDrive(online = true, session = false).get()
        waitFor { shadowOf(noSession).isStoppedBySelf }
    }

    @Test fun pushOfferAlertsOnlyInTheBackgroundAndTakenCancelsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val svc = Robolectric.buildService(FlashMessagingService::class.java).create().get()
        fun push(type: String) = svc.onMessageReceived(RemoteMessage.Builder("x").addData("type", type)
            .addData("price_tetri", "1250").addData("pickup_address", "რუსთაველის გამზ. 12").build())
        AppState.inForeground = true
        push("offer")
        assertNull(nm.getNotification(2))
        AppState.inForeground = false
        push("offer")
        val n = nm.getNotification(2)
        assertEquals("ახალი შეკვეთა · 12.50 ₾", n.text(Notification.EXTRA_TITLE))
        assertEquals("რუსთაველის გამზ. 12", n.text(Notification.EXTRA_TEXT))
        push("taken")
        assertNull(nm.getNotification(2))
    }

    @Test fun newPushTokenIsRegisteredOnlyWithASession() {
        val svc = Robolectric.buildService(FlashMessagingService::class.java).create().get()
        svc.onNewToken("fcm-without")
        TokenStore(app).token = token()
        svc.onNewToken("fcm-with")
        waitFor { "fcm-with" in driver.pushTokens }
        assertEquals(setOf("fcm-with"), driver.pushTokens)
    }
}
