/*
 * Tests PayoutScreen's input rules, with its last two callbacks captured: saving details and
 * asking for a payout. The amount is typed in lari and handed on in tetri. Sending needs at least
 * min_tetri and more than fee_tetri. Saving needs an IBAN and an eleven-digit personal id, and the
 * IBAN is saved uppercased.
 */
package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.data.PayoutResponse
import ge.nikadigital.flashtaxi.driver.ui.theme.FlashTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayoutScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun requestNeedsTheMinimumAndMoreThanTheFee() {
        var p by mutableStateOf(PayoutResponse(iban = "GE29NB0000000101904917", personal_id = "01001012345",
            min_tetri = 1_000, fee_tetri = 150, balance_tetri = 5_000))
        var asked: Int? = null
        rule.setContent { FlashTheme { PayoutScreen(UiState(payout = p), {}, { _, _ -> }, { asked = it }) } }
        // The third text field is the amount; the first two are the IBAN and the personal id, as
        // the second test indexes them.
        val amount = rule.onAllNodes(hasSetTextAction())[2]
        val send = rule.onNodeWithText("მოთხოვნის გაგზავნა")
        // 9.99 ₾ is 999 tetri, one short of min_tetri 1000.
        amount.performTextInput("9.99")
        send.assertIsNotEnabled()
        amount.performTextReplacement("10")
        send.assertIsEnabled()
        // 12.5 ₾ is 1250 tetri; less the 150 fee that leaves 1100, shown as 11.00.
        amount.performTextReplacement("12.5")
        rule.onNodeWithText("ხელზე მიიღებ 11.00 ₾", substring = true).assertExists()
        // The button may sit below the visible part of the screen, so it is scrolled into view
        // before the click.
        send.performScrollTo().performClick()
        assertEquals(1_250, asked)
        // an amount not above the fee
        p = p.copy(fee_tetri = 1_300)
        send.assertIsNotEnabled()
    }

    @Test fun saveDetailsNeedsAnElevenDigitPersonalId() {
        var saved: Pair<String, String>? = null
        rule.setContent { FlashTheme { PayoutScreen(UiState(), {}, { i, id -> saved = i to id }, {}) } }
        val f = rule.onAllNodes(hasSetTextAction())
        // Typed in lower case; the assertion below expects the saved IBAN in upper case.
        f[0].performTextInput("ge29nb0000000101904917")
        // The field keeps digits only, so the x is dropped and ten digits remain, too few to save.
        // Appending 56 adds the 5, and the 6 falls beyond the eleven-digit limit, which gives the
        // id asserted below.
        f[1].performTextInput("0100101234x")
        val save = rule.onNodeWithText("დეტალების შენახვა")
        save.assertIsNotEnabled()
        f[1].performTextInput("56")
        save.performClick()
        assertEquals("GE29NB0000000101904917" to "01001012345", saved)
    }
}
