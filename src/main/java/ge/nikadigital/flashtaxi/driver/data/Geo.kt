package ge.nikadigital.flashtaxi.driver.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt

/** Device location through LocationManager: permission, last known fix, one live fix, distance. */
object Geo {
    fun hasPermission(ctx: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    /** Newest last known location of all providers; null without permission or any fix. */
    @SuppressLint("MissingPermission")
    fun quick(ctx: Context): Fix? {
        if (!hasPermission(ctx)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        return lm.allProviders.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }?.toFix()
    }

    /** The first live update of any provider, or null after timeoutMs; the listener is always removed. */
    @SuppressLint("MissingPermission")
    suspend fun live(ctx: Context, timeoutMs: Long): Fix? {
        if (!hasPermission(ctx)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        val got = CompletableDeferred<Location>()
        val listener = LocationListener { got.complete(it) }
        return try {
            lm.allProviders.filter { it != LocationManager.PASSIVE_PROVIDER }
                .forEach { lm.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
            withTimeoutOrNull(timeoutMs) { got.await() }?.toFix()
        } catch (_: SecurityException) {
            null
        } finally {
            lm.removeUpdates(listener)
        }
    }

    /** Metres between two points, rounded. */
    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
        val out = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, out)
        return out[0].roundToInt()
    }

    private fun Location.toFix() =
        Fix(latitude, longitude, if (hasAccuracy()) accuracy else null, if (hasBearing()) bearing else null)
}
