package ge.nikadigital.flashtaxi.driver.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ბრენდის ფერები — მუქი თემა ყვითელი აქცენტით.
val taxiYellow = Color(0xFFFFCC00)   // primary accent
val ink = Color(0xFF0B0D10)          // near-black: text on yellow, scrims
val BgApp = Color(0xFF0E1114)        // app background
val card2 = Color(0xFF242A31)        // raised card / disabled fill
val muted = Color(0xFF9BA3AD)        // secondary text
val mapBg = Color(0xFF0F1A24)        // map backdrop (below the 0xFF16212C blocks)

private val surfaceDark = Color(0xFF161A1F)
private val outlineDark = Color(0xFF3A424C)
private val errorRed = Color(0xFFFF5A4F)

private val FlashColors = darkColorScheme(
    primary = taxiYellow,
    onPrimary = ink,
    secondary = taxiYellow,
    onSecondary = ink,
    background = BgApp,
    onBackground = Color.White,
    surface = surfaceDark,
    onSurface = Color.White,
    surfaceVariant = card2,
    onSurfaceVariant = muted,
    outline = outlineDark,
    error = errorRed,
    onError = ink,
)

/** აპის მუქი Material3 თემა. */
@Composable
fun FlashTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FlashColors, content = content)
}
