package ge.nikadigital.flashtaxi.driver

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

/** Looping alert sound while an offer is on screen; a failing media stack only leaves it silent. */
object OfferSound {
    private var player: MediaPlayer? = null

    fun start(ctx: Context) {
        if (player != null) return
        val mp = MediaPlayer()
        player = try {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            mp.setDataSource(ctx.applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            mp.isLooping = true
            mp.prepare()
            mp.start()
            mp
        } catch (_: Exception) {
            mp.release()
            null
        }
    }

    fun stop() {
        val mp = player ?: return
        player = null
        try { mp.stop() } catch (_: Exception) {}
        mp.release()
    }
}
