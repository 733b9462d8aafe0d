/*
 * Covers the route helpers a ride uses: navHintOf (a private AppViewModel method reached by
 * reflection), decodePolyline, offRouteMeters and snapToPolyline. route and line describe the same
 * two-point segment, one encoded and one as LatLng, so distance and snapping are checked against a
 * single geometry.
 */
package ge.nikadigital.flashtaxi.driver.ui

import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import ge.nikadigital.flashtaxi.driver.AppViewModel
import ge.nikadigital.flashtaxi.driver.data.NavStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideRulesTest {
    // 41.7151,44.8271 → 41.7251,44.8271: about 1.1 km due north in Tbilisi
    private val route = "knr}FkhrpGo}@?"
    private val line = listOf(LatLng(41.7151, 44.8271), LatLng(41.7251, 44.8271))

    @Test fun navHintJoinsNextTurnWithDistanceLeftOnThisStep() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        // navHintOf is private, so it is called by reflection. The parameter is looked up by the
        // erased List type.
        val m = AppViewModel::class.java.getDeclaredMethod("navHintOf", List::class.java).apply { isAccessible = true }
        val a = NavStep("გააგრძელე პირდაპირ", 1200); val b = NavStep("მოუხვიე მარჯვნივ", 300)
        // The hint is the next step's text plus the current step's distance: 1200 m gives 1.2 km.
        // A single step gives its own text with no distance, and no steps give null.
        assertEquals("მოუხვიე მარჯვნივ · 1.2 კმ", m.invoke(vm, listOf(a, b)))
        assertEquals("გააგრძელე პირდაპირ", m.invoke(vm, listOf(a)))
        assertNull(m.invoke(vm, emptyList<NavStep>()))
    }

    @Test fun decodesGooglesDocumentedPolyline() {
        val pts = decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@").map { listOf(it.latitude, it.longitude) }
        assertEquals(listOf(listOf(38.5, -120.2), listOf(40.7, -120.95), listOf(43.252, -126.453)), pts)
        assertTrue(decodePolyline(null).isEmpty() && decodePolyline("").isEmpty())
    }

    @Test fun measuresDistanceFromRouteAndSnapsOnlyNearPoints() {
        // This point lies on the meridian between the two ends, so its distance to the route is
        // about zero.
        assertEquals(0.0, offRouteMeters(41.72, 44.8271, route), 0.5)
        // 0.002° of longitude at 41.7° ≈ 166 m; past the end, the endpoint counts
        assertEquals(166.3, offRouteMeters(41.72, 44.8291, route), 1.0)
        // 41.7301 is 0.005° north of the end at 41.7251, and 0.005° of latitude is about 556 m.
        assertEquals(556.6, offRouteMeters(41.7301, 44.8271, route), 1.0)
        // Both a missing route and the shorter string below give the -1 marker instead of a
        // distance.
        assertEquals(-1.0, offRouteMeters(41.72, 44.8271, null), 0.0)
        assertEquals(-1.0, offRouteMeters(41.72, 44.8271, "knr}FkhrpG"), 0.0)
        // 0.0002° east is about 17 m off the line. It snaps onto the line at the same latitude,
        // while a point 0.001° east (about 83 m) comes back as the very same instance.
        val snapped = snapToPolyline(LatLng(41.72, 44.8273), line)
        assertEquals(41.72, snapped.latitude, 1e-9)
        assertEquals(44.8271, snapped.longitude, 1e-9)
        val far = LatLng(41.72, 44.8281)
        assertSame(far, snapToPolyline(far, line))
    }
}
