package ge.nikadigital.flashtaxi.driver

import com.google.firebase.messaging.FirebaseMessaging
import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** This device's FCM token to the server for a session; without a Firebase setup both do nothing. */
object Push {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun register(session: String) = withToken { Api.registerPush(session, it) }

    fun unregister(session: String) = withToken { Api.unregisterPush(session, it) }

    private fun withToken(send: suspend (String) -> Unit) {
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { fcm -> scope.launch { send(fcm) } }
        } catch (_: IllegalStateException) {
            // No default FirebaseApp (no google-services values): no push, login and logout go on.
        }
    }
}
