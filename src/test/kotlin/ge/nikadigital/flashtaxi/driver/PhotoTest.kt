package ge.nikadigital.flashtaxi.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import ge.nikadigital.flashtaxi.stub.StubBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Clicks a photo button and answers the picker it starts with a small real JPEG. */
internal fun AppHarness.pickPhoto(label: String) {
    click(label)
    val f = File(app.cacheDir, "p${System.nanoTime()}.jpg")
    f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    scenario!!.onActivity {
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }
}

class PhotoTest : AppHarness() {
    // a phone-sized screen: the default one is too short for the sheet with the four rows and its button
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun sendsTheFourCarPhotosAndShowsThePendingCheck() {
        driver.photoCheck = StubBackend.PhotoCheck(required = true)
        launchSignedIn()
        listOf("წინა ხედი", "მარცხენა გვერდი", "მარჯვენა გვერდი", "უკანა ხედი").forEach { pickPhoto(it) }
        waitFor { state().checkPhotos.size == 4 }
        click("გაგზავნა")
        waitText("ფოტო-კონტროლი მოწმდება")
        // the stand-in turns pending only when all four car_* parts carry bytes
        assertEquals("pending", driver.photoCheck.status)
        assertEquals("ფოტოები გაიგზავნა — დაელოდე ადმინის დადასტურებას", state().notice)
    }

    @Test fun uploadsTheLicenceAndClearsTheDemand() {
        driver.needsLicense = true
        launchSignedIn()
        pickPhoto("მოწმობის წინა მხარე")
        pickPhoto("მოწმობის უკანა მხარე")
        waitFor { state().licenseBack != null }
        click("გაგზავნა")
        waitText("მოწმობის ფოტო აიტვირთა")
        assertFalse(driver.needsLicense)
        assertFalse(state().needsLicense)
    }
}
