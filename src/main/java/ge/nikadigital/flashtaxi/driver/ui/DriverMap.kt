package ge.nikadigital.flashtaxi.driver.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Polyline
import ge.nikadigital.flashtaxi.driver.R
import ge.nikadigital.flashtaxi.driver.data.SurgeZone
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

private val BATUMI = LatLng(41.646, 41.6392)

/**
 * Shared driver map. Shows the driver + pickup/destination markers, the route polyline and, when
 * surge zones are present, translucent concentric zone Circles + x-multiplier pill markers.
 */
@Composable
fun DriverMap(
    me: LatLng?,
    pickup: LatLng?,
    dest: LatLng?,
    modifier: Modifier = Modifier,
    heading: Float? = null,
    polyline: String? = null,
    surgeZones: List<SurgeZone> = emptyList(),
    /** Turn-by-turn / navigation ("Waze-style") mode during an active trip. */
    navMode: Boolean = false
) {
    val route = remember(polyline) { decodePolyline(polyline) }
    val cam = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState().apply {
            position = CameraPosition.fromLatLngZoom(me ?: pickup ?: BATUMI, if (navMode) 17f else 14f)
        }
    }

    // ── One-shot “fit all points” (GPS + pickup + dest) ──
    // Frames every point together once, then STOPS — so it doesn't follow the driver’s GPS around.
    // `key` re-fires only when the point set or navMode changes. Beside pickup/dest the driver's
    // fix counts by its presence alone; on its own it is still re-centred on each fix.
    val points = listOfNotNull(me, pickup, dest)
    val framed = if (pickup == null && dest == null) points else listOfNotNull(pickup, dest)
    val focusKey = framed.joinToString { "${it.latitude},${it.longitude}" }.ifEmpty { "none" }
    LaunchedEffect(focusKey, me != null, navMode) {
        if (navMode) return@LaunchedEffect          // navigation mode handles its own camera
        runCatching {
            // Two or more points are framed by bounds, one point gets a fixed zoom, and none
            // leaves the camera alone.
            if (points.size >= 2) {
                val b = LatLngBounds.builder()
                points.forEach { b.include(it) }
                // Padding is 160 px around the bounds. Any animation failure is dropped and the
                // camera stays put.
                cam.animate(CameraUpdateFactory.newLatLngBounds(b.build(), 160))
            } else if (points.size == 1) {
                cam.animate(CameraUpdateFactory.newLatLngZoom(points[0], 15f))
            }
        }
    }

    // ── Navigation-mode follow ──
    // Whether the camera keeps following the car.
    val following = remember { mutableStateOf(true) }
    // Stop following when the user pans the map in navigation mode.
    LaunchedEffect(cam.isMoving) {
        // Only gesture-started moves stop following. The code's own cam.position writes never turn
        // it off.
        if (navMode && cam.isMoving && cam.cameraMoveStartedReason == CameraMoveStartedReason.GESTURE) following.value = false
    }
    // The DISPLAYED position/bearing — a frame-eased chase AIMED AT THE ROUTE TANGENT. We snap the
    // raw GPS point onto the route polyline and take the bearing from the matched route segment,
    // so the icon stays on the road.
    val carPosState = remember { mutableStateOf<LatLng?>(null) }
    val carBrgState = remember { mutableStateOf(0f) }
    if (navMode) {
        // Keyed on the coordinates, so a new fix cancels the running ease. The next one starts
        // from the partly eased displayed position, not the previous target.
        LaunchedEffect(me?.latitude, me?.longitude) {
            val meNav = me ?: return@LaunchedEffect
            val start = carPosState.value
            val target = snapToPolyline(meNav, route)
            val startBrg = carBrgState.value
            // Bearing falls back from route tangent to device heading, then to the last shown
            // bearing, so the car never snaps to 0.
            val targetBrg = routeHeadingDeg(target, route) ?: heading ?: startBrg
            val durMs = 1700f                         // ease duration
            val t0 = System.currentTimeMillis(); var t = 0f
            while (t < 1f) {
                // Progress is wall-clock based, so slow frames skip ahead instead of stretching
                // the ease. After 1700 ms t is exactly 1 and the car lands on target.
                t = ((System.currentTimeMillis() - t0) / durMs).coerceIn(0f, 1f)
                // Ease-in-out quadratic: t=0.25 gives 0.125 and t=0.75 gives 0.875, so the motion
                // starts and ends slowly and passes the midpoint at half the distance.
                val e = if (t < 0.5f) 2f * t * t else 1f - (-2f * t + 2f).let { it * it / 2f }
                // On the very first fix there is nothing to ease from, so it jumps straight to the
                // target.
                val cp = if (start == null) target else LatLng(
                    start.latitude + e * (target.latitude - start.latitude),
                    start.longitude + e * (target.longitude - start.longitude)
                )
                carPosState.value = cp
                carBrgState.value = lerpAngle(startBrg, targetBrg, e)
                if (following.value) runCatching {
                    // Camera bearing equals the car's, so the road ahead points up the screen.
                    cam.position = CameraPosition.Builder().target(cp).zoom(18f).tilt(50f).bearing(carBrgState.value).build()
                }
                // About 30 frames per second. No wait after the final frame, so the loop exits
                // right away.
                if (t < 1f) delay(33)
            }
        }
    }
    val carIcon = rememberCarIcon()

    BoxWithConstraints(modifier.fillMaxSize()) {
    // In navigation mode pad the map top by 42% of the height so the car sits lower in the view.
    val navTopPad = if (navMode) maxHeight * 0.42f else 0.dp
    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = cam,
        properties = MapProperties(mapType = MapType.NORMAL),
        uiSettings = MapUiSettings(zoomControlsEnabled = false, mapToolbarEnabled = false, compassEnabled = false),
        contentPadding = PaddingValues(top = navTopPad)
    ) {
        // ── Surge heatmap — stylised concentric rings ──
        // Several concentric same-center Circles with hard radius steps + per-ring alpha read as
        // discrete contour bands instead of one soft gradient.
        if (surgeZones.isNotEmpty()) {
            // Concentric rings, outer→inner, each more opaque than the last.
            surgeZones.forEach { z ->
                val center = LatLng(z.lat, z.lng)
                // Rings share one centre, so the core is covered by all four fills and its visible
                // opacity is their combined alpha.
                SURGE_RINGS.forEach { (r, c) ->
                    Circle(center = center, radius = r, strokeWidth = 0f, strokeColor = Color.Transparent,
                        fillColor = c, clickable = false, zIndex = 0.5f)
                }
            }
            // The multiplier pill markers.
            val ctx = LocalContext.current
            surgeZones.forEach { z ->
                val icon = remember(z.multiplier) { surgePillIcon(ctx, z.multiplier) }
                Marker(state = MarkerState(LatLng(z.lat, z.lng)), icon = icon,
                    anchor = Offset(0.5f, 0.5f), zIndex = 2f)     // centre the pill ON the zone centre, not its left edge
            }
        }

        // Road route from the encoded polyline.
        if (route.size >= 2) {
            Polyline(points = route, color = Color(0xFF1A73E8), width = 18f)   // Google-navigation blue
        }
        pickup?.let { Marker(MarkerState(it), title = "აღება", icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)) }
        dest?.let { Marker(MarkerState(it), title = "დანიშნულება") }   // default Google red pin
        me?.let {
            // Drive the car from the EASED displayed position/bearing; before the first animation
            // frame fall back to snapping the raw GPS point onto the route.
            val carPt = carPosState.value ?: snapToPolyline(it, route)
            // flat = moves/turns with the map.
            val mk = remember { MarkerState(carPt) }
            mk.position = carPt
            // Custom car icon; default azure marker if it could not be loaded.
            Marker(mk, title = "შენ", icon = carIcon ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE),
                rotation = if (navMode) carBrgState.value else heading ?: 0f,
                anchor = Offset(0.5f, 0.5f), flat = true, zIndex = 1f)
        }
    }

    // "You left the route" recenter pill.
    if (navMode && !following.value) {
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).size(48.dp)
                .clip(CircleShape).background(Color.White)
                .clickable {
                    following.value = true
                    // Recentres at once instead of waiting for the next fix. With no eased
                    // position yet, only following is switched back on.
                    carPosState.value?.let { carPos -> runCatching {
                        cam.position = CameraPosition.Builder().target(carPos).zoom(18f)
                            .tilt(50f).bearing(carBrgState.value).build()
                    } }
                },
            contentAlignment = Alignment.Center
        ) { Text("➤", color = Color(0xFF1A73E8), fontSize = 20.sp, fontWeight = FontWeight.Bold) }
    }
    }   // /BoxWithConstraints
}

/** Bitmap descriptor for the surge multiplier pill — a white rounded badge with a dark-red
 *  `1.5x` label. Sized to its text. */
private fun surgePillIcon(context: Context, mult: Double): BitmapDescriptor {
    // BitmapDescriptorFactory requires MapsInitializer; a failure here is ignored.
    runCatching { MapsInitializer.initialize(context) }
    val density = context.resources.displayMetrics.density
    // Locale.US keeps a dot decimal separator: 1.5 gives "1.5x".
    val text = String.format(Locale.US, "%.1fx", mult)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#7c2d12")   // dark warm red
        textSize = 13f * density; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.LEFT
    }
    val padH = 9f * density; val padV = 5f * density
    val tw = textPaint.measureText(text)
    val fm = textPaint.fontMetrics
    val th = fm.descent - fm.ascent
    // Example at density 2: padH=18 and padV=10 px. The text width plus 36 is truncated to whole
    // pixels.
    val w = (tw + padH * 2).toInt(); val h = (th + padV * 2).toInt()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
    // A corner radius of half the height gives fully round ends.
    canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), h / 2f, h / 2f, bg)
    // Ascent is negative, so the baseline sits padV plus the ascent height below the top.
    canvas.drawText(text, padH, padV - fm.ascent, textPaint)
    return BitmapDescriptorFactory.fromBitmap(bmp)
}

/** Custom car marker (the car_nav drawable scaled to a bitmap). Null → caller falls back to a default marker. */
@Composable
private fun rememberCarIcon(): BitmapDescriptor? {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    return remember {
        // MapsInitializer is required by BitmapDescriptorFactory; any failure yields null.
        runCatching {
            MapsInitializer.initialize(context)
            // A resource that cannot be decoded yields null, and the caller uses the azure
            // default.
            val src = BitmapFactory.decodeResource(context.resources, R.drawable.car_nav) ?: return@runCatching null
            // Scale to 44dp wide, keeping the aspect ratio.
            val w = (44f * density).toInt().coerceAtLeast(1)
            // Height follows the source aspect ratio. Example: w=132 (density 3) with a 200×400
            // source gives h=264.
            val h = (w * src.height.toLong() / src.width.toLong()).toInt().coerceAtLeast(1)
            BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(src, w, h, true))
        }.getOrNull()
    }
}

/** Bearing (0–360°, clockwise from north) of the route segment nearest [p], or null if no route. */
fun routeHeadingDeg(p: LatLng, route: List<LatLng>): Float? {
    if (route.size < 2) return null
    var best = Double.MAX_VALUE; var bi = 0
    for (i in 0 until route.size - 1) {
        // Strict < keeps the earlier segment on ties.
        val d = metersBetween(p, projectOnSegment(p, route[i], route[i + 1]))
        if (d < best) { best = d; bi = i }
    }
    val a = route[bi]; val b = route[bi + 1]
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val la1 = Math.toRadians(a.latitude); val la2 = Math.toRadians(b.latitude)
    val y = sin(dLon) * cos(la2)
    val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLon)
    // atan2 returns -180..180; adding 360 and taking % 360 maps it to 0..360, so -90 becomes 270.
    return ((Math.toDegrees(atan2(y, x)) + 360) % 360).toFloat()
}

/** Shortest-path angle lerp in degrees (handles the 0/360 wrap). */
fun lerpAngle(a: Float, b: Float, t: Float): Float {
    // Signed shortest difference in -180..180; the +540 and the final +360 are there because
    // Kotlin % keeps the sign of the dividend. Example: a=350, b=10 gives d=+20, so the turn
    // crosses north instead of sweeping 340° the other way.
    val d = ((b - a) % 360f + 540f) % 360f - 180f
    return ((a + d * t) % 360f + 360f) % 360f
}

/** Snap [p] to the nearest segment of [route] within [maxMeters]; else return [p] unchanged. */
fun snapToPolyline(p: LatLng, route: List<LatLng>, maxMeters: Double = 30.0): LatLng {
    if (route.size < 2) return p
    var best = p; var bestDist = Double.MAX_VALUE
    for (i in 0 until route.size - 1) {
        val c = projectOnSegment(p, route[i], route[i + 1])
        val d = metersBetween(p, c)
        if (d < bestDist) { bestDist = d; best = c }
    }
    // Fixes farther than maxMeters are left raw, so an off-route car is not pulled back onto the
    // line.
    return if (bestDist <= maxMeters) best else p
}

/** Meters from (lat,lng) to the nearest segment of the route encoded in [encoded]; -1 if no route. */
fun offRouteMeters(lat: Double, lng: Double, encoded: String?): Double {
    val route = decodePolyline(encoded)
    // -1 means no route, so callers must check for it before comparing distances.
    if (route.size < 2) return -1.0
    val p = LatLng(lat, lng)
    var best = Double.MAX_VALUE
    for (i in 0 until route.size - 1) {
        val c = projectOnSegment(p, route[i], route[i + 1])
        val d = metersBetween(p, c)
        if (d < best) best = d
    }
    return best
}

// Local-planar (equirectangular) projection — exact enough over city-scale segments.
private fun projectOnSegment(p: LatLng, a: LatLng, b: LatLng): LatLng {
    val mPerDegLat = 111_320.0
    // A degree of longitude shrinks with cos(latitude). Near 41.6° that is about 83,200 m instead
    // of 111,320 m.
    val mPerDegLon = 111_320.0 * cos(Math.toRadians(a.latitude))
    val bx = (b.longitude - a.longitude) * mPerDegLon; val by = (b.latitude - a.latitude) * mPerDegLat
    val px = (p.longitude - a.longitude) * mPerDegLon; val py = (p.latitude - a.latitude) * mPerDegLat
    val len2 = bx * bx + by * by
    val t = if (len2 == 0.0) 0.0 else ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
    return LatLng(a.latitude + t * by / mPerDegLat, a.longitude + t * bx / mPerDegLon)
}

/**
 * Same flat approximation as projectOnSegment, so snap distances and off-route distances agree.
 */
private fun metersBetween(a: LatLng, b: LatLng): Double {
    val mPerDegLat = 111_320.0
    val mPerDegLon = 111_320.0 * cos(Math.toRadians(a.latitude))
    val dx = (b.longitude - a.longitude) * mPerDegLon
    val dy = (b.latitude - a.latitude) * mPerDegLat
    return Math.sqrt(dx * dx + dy * dy)
}

/** Decode an OSRM/Google-encoded polyline string into LatLng points (precision 1e5). */
fun decodePolyline(encoded: String?): List<LatLng> {
    if (encoded.isNullOrEmpty()) return emptyList()
    val poly = ArrayList<LatLng>()
    var index = 0; var lat = 0; var lng = 0
    while (index < encoded.length) {
        var shift = 0; var result = 0
        var b: Int
        // Each value is 5-bit chunks offset by 63, least significant first; 0x20 marks that
        // another chunk follows. A string ending mid-value reads past the end and throws.
        do { b = encoded[index++].code - 63; result = result or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
        // The lowest bit is the sign. Odd means negative via inv(), so result 3 gives -2 and
        // result 4 gives 2. Values are deltas added onto the running lat/lng.
        lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1
        shift = 0; result = 0
        do { b = encoded[index++].code - 63; result = result or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
        lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1
        // Integers are degrees times 100,000, so 4164600 becomes 41.646.
        poly.add(LatLng(lat / 100_000.0, lng / 100_000.0))
    }
    return poly
}

// Surge ring stops used by the heatmap Circles: [radiusM → fill colour], outer to inner.
// Outer ring = the noticeable surge boundary.
private val SURGE_RINGS = listOf(
    700.0 to Color(0x1F6366F1),   // outer — faint indigo boundary
    480.0 to Color(0x33818CF8),
    300.0 to Color(0x59A855F7),
    170.0 to Color(0x8CEC4899)    // core — most opaque pink
)
