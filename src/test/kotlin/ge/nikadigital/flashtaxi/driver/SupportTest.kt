/*
 * Walks the support chat against the harness backend. A first message opens a ticket and ending
 * closes it. A new request opens a second ticket with no order, and tapping a recent order opens a
 * ticket tied to that order. Each UI step is checked both in the app's state and in the backend's
 * own ticket list.
 */
package ge.nikadigital.flashtaxi.driver

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SupportTest : AppHarness() {
    @Test fun supportSendsEndsAndOpensNewTickets() {
        val id = backend.addOrder("ჭავჭავაძის 1", 41.7151, 44.8271, "ვაკის პარკი", priceTetri = 2_000)
        // The order is given to this driver so that it is listed among the driver's recent orders
        // on the support screen.
        backend.orders[id]!!.apply { status = "completed"; driverId = driver.id }
        launchSignedIn()
        click("☰")
        click("მხარდაჭერის ჩატი")
        waitText("დაგვიწერე")
        rule.onNode(hasSetTextAction()).performTextInput("სალამი")
        click("გაგზავნა")
        waitText("სალამი")
        assertEquals("სალამი", driver.tickets.single().messages.single().body)
        click("დასრულება")
        waitFor { state().supportStatus == "closed" }
        assertEquals("closed", driver.tickets.single().status)
        click("ახალი მიმართვა")
        waitFor { state().supportStatus == "open" }
        assertEquals(2, driver.tickets.size)
        // A ticket opened by the new-request button carries no order.
        assertNull(driver.tickets.last().orderId)
        click("დასრულება")
        waitFor { state().supportStatus == "closed" }
        // a ticket about a recent order
        click("ჭავჭავაძის 1")
        // The backend keys orders by Long, while the app's state and the ticket hold an Int, hence
        // toInt.
        waitFor { state().supportOrderId == id.toInt() }
        assertEquals(id.toInt(), driver.tickets.last().orderId)
    }
}
