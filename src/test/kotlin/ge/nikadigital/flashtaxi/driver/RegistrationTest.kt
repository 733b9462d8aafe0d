package ge.nikadigital.flashtaxi.driver

import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistrationTest : AppHarness() {
    private fun type(label: String, v: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(v)

    @Test fun registersInThreeStepsAndSendsTheApplication() {
        launch()
        click("რეგისტრაცია")
        type("სახელი", "ნიკა"); type("გვარი", "ლომიძე"); type("ტელეფონი", "599112233")
        type("მართვის მოწმობის ნომერი", "ab123"); type("რეფერალური კოდი (არასავალდ.)", "FRIEND")
        click("შემდეგი")
        type("მანქანის მოდელი", "Toyo")
        click("Toyota Camry") // a match offered from Api.carModels
        type("სახელმწიფო ნომერი", "aa-111-bb")
        click("მინივენი")
        click("შემდეგი")
        pickPhoto("მოწმობის წინა მხარე")
        waitFor { state().reg?.frontUri != null }
        click("ვეთანხმები")
        click("გაგზავნა")
        waitFor { state().screen == Screen.Phone }
        waitText("განაცხადი გაიგზავნა")
        val a = backend.applications.single()
        assertEquals("+995599112233", a.fields["phone"])
        assertEquals("Toyota Camry", a.fields["car_model"])
        assertEquals("AA-111-BB", a.fields["car_plate"])
        assertEquals("AB123", a.fields["license_number"])
        assertEquals("minivan", a.fields["car_class"])
        assertEquals("FRIEND", a.fields["referral_code"])
        assertTrue(a.files["license_front"]!! > 0)
    }

    @Test fun formFiltersAndEachCheckStopsOnItsStep() {
        launch()
        waitFor { state().screen == Screen.Phone }
        val vm = vm
        fun reg() = state().reg!!
        fun next(err: String?) { vm.regNext(); assertEquals(err, reg().error) }
        vm.startRegister()
        next("შეავსე სახელი და გვარი")
        vm.onRegText("first_name", "ნ".repeat(70)); vm.onRegText("last_name", "ლომიძე")
        vm.onRegText("phone", "555 12-34")
        next("შეიყვანე 9-ნიშნა ნომერი")
        vm.onRegText("phone", "+555-123-456-78")
        next("შეიყვანე მოწმობის ნომერი")
        val before = reg()
        vm.onRegText("nope", "x") // unknown key: only the error goes
        assertEquals(before.copy(error = null), reg())
        vm.onRegText("license_number", "ab12")
        assertEquals(listOf(1, 60, "555123456", "AB12"), listOf(reg().step, reg().firstName.length, reg().phone, reg().licenseNumber))
        next(null)
        next("შეიყვანე მანქანის მოდელი")
        vm.onRegText("car_model", "Kia Rio")
        next("შეიყვანე მანქანის ნომერი")
        assertEquals(2, reg().step)
        vm.onRegText("car_plate", "ab-1"); vm.onRegText("car_year", "y2o0l24x9")
        assertEquals("AB-1" to "2024", reg().carPlate to reg().carYear)
        next(null)
        vm.submitRegister()
        assertEquals("ატვირთეთ მოწმობის წინა მხარე", reg().error)
        vm.setRegPhoto(true, Uri.parse("file:///nowhere.jpg"))
        vm.submitRegister()
        assertEquals("დაეთანხმე პირობებს", reg().error)
        assertEquals(3, reg().step)
        assertTrue(backend.applications.isEmpty())
    }
}
