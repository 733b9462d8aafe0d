/*
 * Renders FinishScreen for a completed card order and then for a discounted cash order, and checks
 * the amounts shown. The order is swapped through Compose state, so the same composition
 * recomposes. The numbers fix the rounding rule: commission is price times percent, rounded half
 * up to whole tetri, and the driver's share is the price less that commission. For the second
 * order, 1230 − 185 gives 10.45.
 */
package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import ge.nikadigital.flashtaxi.driver.data.Order
import ge.nikadigital.flashtaxi.driver.ui.theme.FlashTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinishScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Each text must match a node's text exactly; a missing one fails the test.
     */
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    @Test fun showsCommissionAndShareRoundedHalfUpAndCashToCollect() {
        var order by mutableStateOf(Order(1, "completed", "", 0.0, 0.0, price_tetri = 1255, commission_pct = 15, payment = "card"))
        rule.setContent { FlashTheme { FinishScreen(order) {} } }
        // 188.25 tetri → 1.88, the share is the rest
        shows("12.55", "\u22121.88 ₾", "10.67 ₾")
        // 184.5 tetri rounds up to 1.85; the discounted cash order shows what to collect
        order = Order(2, "completed", "", 0.0, 0.0, price_tetri = 1230, discount_tetri = 300, collect_tetri = 930, commission_pct = 15)
        // Lets the recomposition triggered by the new order run before the assertions.
        rule.waitForIdle()
        shows("ნაღდი — აიღე მგზავრისგან 9.30 ₾", "9.30 ₾", "+3.00 ₾", "\u22121.85 ₾", "10.45 ₾")
    }
}
