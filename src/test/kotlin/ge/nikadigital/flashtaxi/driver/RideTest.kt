package ge.nikadigital.flashtaxi.driver

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ge.nikadigital.flashtaxi.driver.ui.decodePolyline
import org.junit.Assert.assertEquals
import org.junit.Test

class RideTest : AppHarness() {
    /** An order claimed for the seeded driver before launch; the app restores it as active. */
    private fun ride(price: Int = 1500): Long {
        val id = backend.addOrder("რუსთაველის 12", 41.7251, 44.8271, "ვაკე", 41.7091, 44.7651, priceTetri = price)
        backend.orders[id]!!.apply { status = "claimed"; driverId = driver.id }
        launchSignedIn(online = true)
        waitText("მივედი")
        return id
    }

    private fun status(id: Long) = backend.orders[id]!!.status

    @Test fun rideGoesArrivedRidingToFinishThenNext() {
        val id = ride()
        click("მივედი")
        waitFor { status(id) == "arrived" }
        click("მგზავრი ჩაჯდა")
        waitFor { status(id) == "riding" }
        click("მგზავრობის დასრულება")
        waitText("მგზავრობა დასრულდა")
        listOf("15.00", "\u22121.50 ₾", "შენი წილი", "13.50 ₾").forEach(::waitText)
        val booked = driver.ledger.last()
        assertEquals(listOf("ride_commission", -150, id), listOf(booked.type, booked.amountTetri, booked.orderId))
        click("შემდეგი შეკვეთა")
        waitText("ხაზიდან გასვლა")
        // Home's today strip counts the ride just finished
        waitText("1 შეკვეთა")
        assertEquals(null, state().finished)
    }

    @Test fun cancelSendsTheChosenReasonAndReturnsHome() {
        val id = ride()
        click("გაუქმება")
        waitText("რატომ აუქმებ?")
        // not the preselected first reason, so the choice itself is checked
        click("არასწორი მისამართი")
        click("შეკვეთის გაუქმება")
        waitFor { status(id) == "cancelled" }
        assertEquals("არასწორი მისამართი", backend.orders[id]!!.cancelReason)
        waitText("შეკვეთა გაუქმდა")
        waitText("ხაზიდან გასვლა")
        assertEquals(null, state().active)
    }

    @Test fun chatLoadsSendsAndPollsRiderMessages() {
        val id = ride()
        backend.riderMessage(id, "სად ხარ?")
        rule.onNodeWithContentDescription("ჩატი").performClick()
        waitText("სად ხარ?")
        // written after the last poll, before the driver's send: it has the lower id
        backend.riderMessage(id, "კარგი, გელოდები")
        rule.onNode(hasSetTextAction()).performTextInput("მოვედი")
        click("გაგზავნა")
        waitFor { backend.orders[id]!!.messages.any { it.sender == "driver" && it.body == "მოვედი" } }
        // one node left: the bubble, the field is cleared
        waitFor { state().chatMessages.size == 3 && rule.onAllNodes(hasText("მოვედი")).fetchSemanticsNodes().size == 1 }
        waitText("კარგი, გელოდები")
        backend.riderMessage(id, "აქ ვარ")
        advance(3)
        waitText("აქ ვარ")
    }

    @Test fun reportsLocationAndShowsTheRouteToPickup() {
        grantLocation(41.7151, 44.8271)
        ride()
        waitFor { driver.lat == 41.7151 && driver.lng == 44.8271 }
        advance(12)
        waitFor { state().navPolyline != null }
        val end = decodePolyline(state().navPolyline).last()
        assertEquals(listOf(41.7251, 44.8271), listOf(end.latitude, end.longitude))
        waitText("➤ გააგრძელე პირდაპირ")
    }
}
