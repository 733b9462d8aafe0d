/*
 * Handles incoming push messages and push-token refreshes. A "taken" message cancels the current
 * offer alert, while an "offer" message raises one only when AppState reports the app is not in
 * the foreground. A new push token is registered with the server only when a session token is
 * already stored.
 */
package ge.nikadigital.flashtaxi.driver

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.TokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Background push path (FCM).
 *
 *   • `offer`  → OfferAlert, only while the app is not in the foreground.
 *   • `taken`  → another driver accepted; cancel the alert.
 */
class FlashMessagingService : FirebaseMessagingService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["type"] == "taken") {
            OfferAlert.cancel(this)
            return
        }
        if (data["type"] != "offer") return
        if (AppState.inForeground) return
        // A missing or non-numeric price becomes 0 and a missing address becomes empty, so the
        // alert still fires.
        val price = data["price_tetri"]?.toIntOrNull() ?: 0
        val address = data["pickup_address"] ?: ""
        OfferAlert.notifyOffer(this, price, address)
    }

    override fun onNewToken(fcmToken: String) {
        val session = TokenStore(this).token ?: return
        // Registration runs in the service's IO-dispatched scope rather than on the callback
        // thread.
        scope.launch { Api.registerPush(session, fcmToken) }
    }
}
