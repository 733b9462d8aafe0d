package ge.nikadigital.flashtaxi.driver

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

private const val MAX_SIDE = 1600

/** A picked image as JPEG bytes, its longer side at most MAX_SIDE px; null when it cannot be read. */
fun downscaleJpeg(cr: ContentResolver, uri: Uri): ByteArray? = try {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val longer = maxOf(bounds.outWidth, bounds.outHeight)
    var sample = 1
    while (longer / (sample * 2) >= MAX_SIDE) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val bmp = if (longer <= 0) null else cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    bmp?.let { b ->
        // Sampling halves only; the rest is an exact scale.
        val k = MAX_SIDE.toFloat() / maxOf(b.width, b.height)
        val out = if (k < 1f) Bitmap.createScaledBitmap(b, (b.width * k).roundToInt().coerceAtLeast(1),
            (b.height * k).roundToInt().coerceAtLeast(1), true) else b
        ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }
} catch (_: Exception) {
    null
}
