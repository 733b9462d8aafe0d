package ge.nikadigital.flashtaxi.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.Geo
import ge.nikadigital.flashtaxi.driver.data.TokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * DRIVE-MODE SERVICE — while the driver is online, this keeps working in the
 * background:
 *
 *   • a foreground notification ("შენ ხაზზე ხარ") that opens the app when
 *     tapped;
 *   • GPS → Api.sendLocation at most every ~12 s, even off-screen;
 *   • polls Api.cityOrders and, on a NEW offer while the app is in the
 *     background, fires the offer alert through OfferAlert.
 *
 * A partial wakelock (capped at 12 h) keeps the CPU awake so GPS and polling
 * keep running with the screen off.
 */
class DriveService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loopJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Offer ids already alerted on. Ids are added only when an alert fires, so offers first seen
     * while the app was in front can still alert later. The set is never cleared while this
     * instance lives.
     */
    private val seen = HashSet<Long>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A location-type foreground service can't start without location
        // permission. Bail out quietly instead of dying.
        if (!Geo.hasPermission(this)) {
            stopSelf()
            return START_NOT_STICKY
        }

        val open = openAppIntent()
        val notification = NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("ხაზზე ხარ")
            .setContentText("FlashTaxi ელოდება შეკვეთებს")
            .setOngoing(true)
            .setContentIntent(open)
            .build()

        // The foreground service type flag is API 29+, so gate it on SDK_INT.
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else 0
        // startForeground can throw, for example when the system refuses a foreground start. The
        // service then stops instead of crashing.
        val started = runCatching {
            ServiceCompat.startForeground(this, NOTIF_STATUS, notification, types)
        }.isSuccess
        if (!started) { stopSelf(); return START_NOT_STICKY }

        // onStartCommand runs again on every start() call, so the wakelock is acquired only once
        // per instance.
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flashtaxi:drive").apply {
                // Not reference-counted, so the single release in onDestroy frees it however many
                // times it was acquired.
                setReferenceCounted(false)
                // 12 × 60 × 60 × 1000 = 43,200,000 ms. After that the lock lapses on its own even
                // if the service keeps running.
                acquire(12 * 60 * 60 * 1000L) // 12 h cap
            }
        }
        // Repeated starts must not launch a second polling loop alongside the running one.
        if (loopJob?.isActive != true) {
            loopJob = scope.launch { watchLoop() }
        }
        // After a restart the intent is null, but the permission check above runs again.
        return START_STICKY // recreated by the system if it gets killed
    }

    override fun onDestroy() {
        wakeLock?.release()
        wakeLock = null
        // Cancels watchLoop. stopSelf() inside the loop reaches here through onDestroy.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun watchLoop() {
        val store = TokenStore(this)
        var lastGpsAt = 0L
        while (scope.isActive) {
            // Re-read every pass, so clearing the token ends the service on the next tick.
            val token = store.token ?: run { stopSelf(); return }

            // GPS keep-alive, throttled to ~12s. Try the cheap quick() fix first,
            // fall back to a live() read; only a real fix is sent.
            val now = System.currentTimeMillis()
            // Starts at 0, so the first pass sends at once. The loop ticks every 5 s, so the 12 s
            // gate passes about every third tick (0, 15, 30 s…).
            if (now - lastGpsAt >= 12_000) {
                val fix = Geo.quick(this) ?: Geo.live(this, 8_000)
                if (fix != null) {
                    Api.sendLocation(token, fix.lat, fix.lng, fix.heading)
                    // Updated only after a fix was sent, so a failed fix is retried on the next
                    // tick.
                    lastGpsAt = System.currentTimeMillis()
                }
            }

            // Active-offer dedupe + offline detection.
            when (val res = Api.cityOrders(token)) {
                is Api.Result.Ok -> {
                    // The server reports the driver offline, so the service ends itself.
                    if (!res.data.online) { stopSelf(); return }
                    if (res.data.active == null) {
                        val fresh = res.data.items.filter { it.id !in seen }
                        if (fresh.isNotEmpty() && !AppState.inForeground) {
                            fresh.forEach { seen.add(it.id) }
                            // Every fresh offer is marked seen, but only the first one alerts, so
                            // a burst gives a single alert.
                            announce(fresh.first().price_tetri, fresh.first().pickup_address)
                        }
                    }
                }
                is Api.Result.Err -> if (res.code == "unauthorized") { stopSelf(); return }
            }
            delay(5_000)
        }
    }

    private fun announce(priceTetri: Int, address: String) {
        OfferAlert.notifyOffer(this, priceTetri, address)
    }

    private fun openAppIntent(): PendingIntent {
        val i = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createChannels() {
        // Notification channels exist only on API 26+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, "ხაზზე ყოფნა", NotificationManager.IMPORTANCE_LOW)
        )
        OfferAlert.ensureChannel(this)
    }

    companion object {
        private const val CHANNEL_STATUS = "drive_status"
        private const val NOTIF_STATUS = 1

        /** Start/refresh the foreground service. Does nothing without
         *  location permission, since a location-type foreground service
         *  can't start without it. */
        fun start(context: Context) {
            if (!Geo.hasPermission(context)) return
            val i = Intent(context, DriveService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DriveService::class.java))
        }
    }
}
