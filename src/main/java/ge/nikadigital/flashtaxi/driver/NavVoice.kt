package ge.nikadigital.flashtaxi.driver

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

internal val KA_GE: Locale = Locale.forLanguageTag("ka-GE")

/** Georgian-first turn-by-turn voice. Uses the Android TTS engine
 *  (ka-GE if the system has the Georgian voice; otherwise device default). */
class NavVoice(context: Context) {
    private var tts: TextToSpeech? = null
    // Stays false until TTS init succeeds. Earlier speak() calls are dropped, not queued.
    private var ready = false
    private var lastSpoken: String? = null
    private var enabled = true

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Prefer Georgian if the engine actually has that voice; else fall back
                // to the device language so the voice still works without ka-GE.
                val r = try { tts?.setLanguage(KA_GE) } catch (_: Exception) { null }
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    try { tts?.setLanguage(Locale.getDefault()) } catch (_: Exception) {}
                }
                ready = true
            }
        }
    }

    fun speak(instruction: String?) {
        if (!enabled || !ready) return
        val text = instruction?.trim().orEmpty()
        // Only the exact same trimmed text is skipped. reset() clears it so the step can be spoken
        // again.
        if (text.isEmpty() || text == lastSpoken) return // don't repeat the same step
        lastSpoken = text
        // QUEUE_FLUSH cuts off whatever is still being spoken.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nav")
    }

    fun reset() { lastSpoken = null; tts?.stop() }

    // Disabling also clears lastSpoken, so the current step is spoken again after re-enabling.
    fun setEnabled(on: Boolean) { enabled = on; if (!on) reset() }

    // With tts null, later speak() calls do nothing.
    fun shutdown() { tts?.stop(); tts?.shutdown(); tts = null }
}
