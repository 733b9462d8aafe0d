package ge.nikadigital.flashtaxi.driver

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import ge.nikadigital.flashtaxi.driver.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyTest : AppHarness() {
    @Test fun earningsShowTodayAndTheLedger() {
        val tok = token()
        val id = backend.addOrder("ჭავჭავაძის 1", 41.7151, 44.8271, "ვაკის პარკი", priceTetri = 2_000)
        runBlocking { for (a in listOf("claim", "arrive", "pickup", "complete")) Api.orderAction(tok, id, a) }
        launchSignedIn()
        click("☰")
        click("შემოსავალი")
        // 20.00 fare less 10% commission
        waitText("18.00")
        waitText("1 შეკვეთა")
        waitFor { state().transactions.isNotEmpty() }   // the ledger loads apart from the summary
        val list = rule.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("ჭავჭავაძის 1"))
        waitText("საკომისიო · → ვაკის პარკი")
        waitText("-2.00 ₾")
        list.performScrollToNode(hasText("ბალანსის შევსება"))
        waitText("+25.00 ₾")
    }

    @Test fun payoutSavesDetailsAndSendsARequest() {
        launchSignedIn()
        click("☰")
        click("თანხის გამოტანა")
        waitText("დეტალების შენახვა")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("GE29NB0000000101904917")
        fields[1].performTextInput("01001012345")
        click("დეტალების შენახვა")
        waitText("მოთხოვნის გაგზავნა")
        assertEquals("GE29NB0000000101904917", driver.iban)
        assertEquals("01001012345", driver.personalId)
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("12.5")
        click("მოთხოვნის გაგზავნა")
        waitText("12.50 ₾ — მოლოდინში")
        assertEquals(1_250, driver.withdrawals.single().amountTetri)
    }
}
