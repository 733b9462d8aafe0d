/*
 * Persists a token and a surge-visibility flag in private shared preferences, reading and writing
 * on each property access without caching.
 */
package ge.nikadigital.flashtaxi.driver.data

import android.content.Context
import android.content.SharedPreferences

class TokenStore(context: Context) {
    /**
     * Using the application context avoids holding an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext
            .getSharedPreferences("flashtaxi_driver", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            val editor = prefs.edit()
            // Null or blank removes the key, so the getter yields null either way.
            if (value.isNullOrBlank()) editor.remove(KEY_TOKEN) else editor.putString(KEY_TOKEN, value)
            // apply commits asynchronously, yet later reads see the new value at once.
            editor.apply()
        }

    /** Surge layer visibility; on by default. */
    var showSurge: Boolean
        get() = prefs.getBoolean(KEY_SHOW_SURGE, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_SURGE, value).apply() }

    /**
     * Goes through the token setter, so showSurge stays untouched.
     */
    fun clear() { token = null }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_SHOW_SURGE = "show_surge"
    }
}
