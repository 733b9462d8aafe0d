// The start (README): the host's part that a device does elsewhere. Starts the stand-in backend,
// points the app at it, launches MainActivity under Robolectric, signs in with the seeded driver's
// dev code, and prints each screen's texts and writes a PNG of it to target/start-*.png.
package ge.nikadigital.flashtaxi.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ge.nikadigital.flashtaxi.driver.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = StubBackend().start()
        System.setProperty("flashtaxi.api", backend.baseUrl)
        println("stand-in backend: ${backend.baseUrl}")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        show(scenario, "phone")
        rule.onNode(hasSetTextAction()).performTextInput(backend.seeded.phone.removePrefix("+995"))
        rule.onNodeWithText("კოდის მიღება").performClick()
        rule.waitUntil(10_000) { texts().any { it.startsWith("SMS") } }
        show(scenario, "code")
        rule.onNodeWithText("შესვლა").performClick()
        rule.waitUntil(10_000) { texts().any { it == "ხაზზე გასვლა" } }
        show(scenario, "home")
        backend.stop()
    }

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        rule.waitForIdle()
        println("── $name: " + texts().joinToString(" | "))
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/start-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
