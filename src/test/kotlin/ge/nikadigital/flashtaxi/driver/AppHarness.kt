package ge.nikadigital.flashtaxi.driver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.TokenStore
import ge.nikadigital.flashtaxi.stub.StubBackend
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs the app as MainActivity joins it, against a fresh stand-in backend per test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var backend: StubBackend
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val driver get() = backend.seeded

    @Before fun startBackend() {
        // A device has one Application per process; here each test has its own, so drop the one
        // that lifecycle's static AndroidViewModelFactory kept from the test before.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        backend = StubBackend().start()
        System.setProperty("flashtaxi.api", backend.baseUrl)
    }

    @After fun stopBackend() {
        scenario?.close()
        OfferSound.stop()
        backend.stop()
    }

    /** A session token for the seeded driver, got through the app's own Api. */
    fun token(phone: String = driver.phone): String = runBlocking {
        Api.requestCode(phone)
        (Api.login(phone, backend.lastCode(phone)!!) as Api.Result.Ok).data.token
    }

    /** Starts the app with a stored session (the restore path) and waits for Home. */
    fun launchSignedIn(online: Boolean = false): AppViewModel {
        TokenStore(app).token = token()
        driver.isOnline = online
        launch()
        waitFor { state().screen == Screen.Home }
        return vm
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    val vm: AppViewModel get() {
        var v: AppViewModel? = null
        scenario!!.onActivity { v = ViewModelProvider(it)[AppViewModel::class.java] }
        return v!!
    }

    fun state() = vm.state.value

    /** Waits, running the main looper, so answers that came back from the network are handled. */
    fun waitFor(cond: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }

    fun waitText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitText(text)
        val node = rule.onNodeWithText(text, substring = true)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Moves the fake clock on, running the app's delayed loops (polls, countdown). */
    fun advance(seconds: Long) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)
        rule.waitForIdle()
    }

    fun grantLocation(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; bearing = 90f; time = System.currentTimeMillis()
        })
    }
}
