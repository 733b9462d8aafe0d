/*
 * Draws the driver's home screen from one UiState snapshot: a map area with overlays on top and a
 * bottom panel below, and passes every user action back through the callback parameters. Whether
 * an offer is open decides most branches. When one is open, the map drops its surge zones and gets
 * dimmed, the surge toggle and status pill are hidden, and the bottom panel becomes OfferSheet.
 * When none is open, the panel shows today's stats, a wallet warning and a single action section.
 * The screen holds no state of its own, so each change in UiState recomposes the layout from
 * scratch.
 */
package ge.nikadigital.flashtaxi.driver.ui

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.LatLng
import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.data.Order
import ge.nikadigital.flashtaxi.driver.data.classKa
import ge.nikadigital.flashtaxi.driver.data.formatDistance
import ge.nikadigital.flashtaxi.driver.data.formatGel
import ge.nikadigital.flashtaxi.driver.data.formatRating
import ge.nikadigital.flashtaxi.driver.data.payLabelKa
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.ink
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

/** Online map + bottom panel; switches to the offer sheet while an offer is open. */
@Composable
fun HomeScreen(
    state: UiState,
    onMenu: () -> Unit,
    onToggleOnline: () -> Unit,
    onClaim: () -> Unit,
    onRefuse: () -> Unit,
    onCheckPick: (String, Uri) -> Unit = { _, _ -> },
    onCheckSubmit: () -> Unit = {},
    onLicensePick: (Boolean, Uri) -> Unit = { _, _ -> },
    onLicenseSubmit: () -> Unit = {},
    onToggleSurge: () -> Unit = {},
) {
    // Both values are read once so every branch below sees the same offer and online flag during
    // this composition.
    val offer = state.offer
    val online = state.online
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // ── Map area ─────────────────────────────────────────────
        Box(Modifier.weight(1f)) {
            // The pickup marker exists only while an offer is open, and surge zones are passed
            // only when the driver has them switched on and no offer is open; otherwise an empty
            // list clears them.
            DriverMap(
                me = state.myFix?.let { LatLng(it.lat, it.lng) },
                pickup = offer?.let { LatLng(it.pickup_lat, it.pickup_lng) },
                null,
                modifier = Modifier.fillMaxSize(),
                heading = state.myFix?.heading,
                surgeZones = if (state.showSurge && offer == null) state.surgeZones else emptyList(),
            )
            // The overlay is drawn after the map inside the same Box, so it sits on top of the map
            // but below the controls declared after it.
            if (!online || offer != null) {
                Box(Modifier.fillMaxSize().background(ink.copy(alpha = 0.35f))) // dimmed off-shift or behind an offer
            }

            // Surge toggle — hidden while an offer is open
            if (offer == null) {
                Box(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(end = 16.dp, top = 52.dp)) {
                    // The glyph reflects the current showSurge value; the callback only asks the
                    // owner to flip it, so the icon changes only after UiState comes back changed.
                    RoundIconButton(if (state.showSurge) "⚡" else "◌", onToggleSurge)
                }
            }
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoundIconButton("☰", onMenu)
                Spacer(Modifier.weight(1f))
                TopChip("${formatGel(state.balanceTetri)} ₾")   // wallet balance
                Spacer(Modifier.width(8.dp))
                // When there is no driver yet, the chip formats a fallback of 500 instead of
                // showing nothing.
                TopChip("★ ${formatRating(state.driver?.rating_x100 ?: 500)}", star = true)
            }

            // Online/offline status pill — only when there's no offer sheet
            if (offer == null) {
                // Aligned to the bottom of the map Box, so the pill floats over the map rather
                // than taking space in the bottom panel.
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 16.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(ink.copy(alpha = 0.86f))
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(if (online) taxiYellow else muted))
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (online) "ხაზზე ხარ" else "ხაზგარეთ ხარ",
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        if (online) "ელოდები შეკვეთას" else "შეკვეთები არ ჩანს",
                        color = muted, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // ── Bottom sheet (yellow ring + claim while offering; passive otherwise)
        if (offer != null) {
            // The countdown values come straight from state; OfferSheet only draws them and does
            // not tick the timer itself.
            OfferSheet(offer, state.offerSecondsLeft, state.config.offer_timer_s,
                state.busy, onClaim, onRefuse)
        } else Sheet {
            // Stats strip
            Row(verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    Text("დღეს გამომუშავებული", color = muted, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(formatGel(state.today.earned_tetri), color = Color.White,
                            fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
                        Text(" ₾", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
                InfoChip("${state.today.orders} შეკვეთა")
            }
            // Wallet warning when the balance is near or below the cash floor.
            val bal = state.balanceTetri
            val floor = state.config.cash_floor_tetri
            // The warning appears once the balance is at or within 2000 of the floor, in the same
            // units as both values. With a floor of 0, a balance of 2000 shows it and a balance of
            // 2001 does not.
            if (bal <= floor + 2000) {
                Spacer(Modifier.height(14.dp))
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(taxiYellow.copy(alpha = 0.08f))
                        .border(1.dp, taxiYellow.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                ) {
                    // room decides which message is shown. With a floor of 0, a balance of 1500
                    // gives room 1500 and shows the remaining amount. A balance of -300 gives room
                    // -300, which is not above zero, so the exhausted message is shown instead.
                    val room = bal - floor
                    val lineText = if (room > 0) {
                        "ბალანსი უახლოვდება ლიმიტს — დარჩა ${formatGel(room)} ₾"
                    } else {
                        "ბალანსი ამოწურულია — მხოლოდ ბარათიანი შეკვეთები"
                    }
                    Text(lineText, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "ლიმიტის ქვემოთ ნაღდ შეკვეთებს ვეღარ მიიღებ",
                        color = muted, style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
            Spacer(Modifier.height(14.dp))
            // Only the first matching branch is shown. The licence step outranks everything else.
            // The photo check applies only while offline, so an online driver with a pending check
            // still sees the go-offline button.
            if (state.needsLicense) {
                // Licence photos are needed before anything else
                LicenseSection(state, onLicensePick, onLicenseSubmit)
            } else if (!online && state.photoCheck.required) {
                // Off-shift + spot check required → photo verification replaces the button
                PhotoCheckSection(state, onCheckPick, onCheckSubmit)
            } else if (online) {
                SecondaryButton("ხაზიდან გასვლა", Modifier.fillMaxWidth(), onClick = { onToggleOnline() })
            } else {
                // While busy, the button shows a placeholder label and is disabled, so a second
                // tap cannot send another toggle before the first one finishes.
                PrimaryButton(if (state.busy) "..." else "ხაზზე გასვლა", enabled = !state.busy, onClick = onToggleOnline)
            }
        }
    }
}

/**
 * Uses a fixed 44dp height with a 22dp corner radius, which rounds the ends into a pill; star
 * switches the text from white to yellow.
 */
@Composable
private fun TopChip(text: String, star: Boolean = false) {
    Row(
        Modifier.height(44.dp).clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(22.dp))
            .padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, color = if (star) taxiYellow else Color.White,
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Shows the open offer: a countdown ring, price, class and payment chips, an optional pickup
 * distance, both addresses, and the refuse and claim buttons. It is stateless: secondsLeft and
 * busy must be updated by the caller for the ring and the claim button to change.
 */
@Composable
private fun OfferSheet(
    offer: Order, secondsLeft: Int, totalSeconds: Int, busy: Boolean,
    onClaim: () -> Unit, onRefuse: () -> Unit,
) {
    Sheet {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Yellow ring countdown
            Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // The stroke is 6dp wide and centred on the arc's path, so insetting the arc
                    // bounds by 6dp on each side keeps the whole stroke inside the 72dp canvas.
                    val stroke = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round)
                    // A full 360° track in card2 is drawn first, so the yellow progress arc drawn
                    // next covers it.
                    drawArc(card2, 0f, 360f, false,
                        topLeft = Offset(6.dp.toPx(), 6.dp.toPx()),
                        size = Size(size.width - 12.dp.toPx(), size.height - 12.dp.toPx()), style = stroke)
                    // A zero total gives a fraction of 0 instead of dividing by zero. For example,
                    // 9 seconds left of 15 gives 0.6.
                    val frac = if (totalSeconds > 0) secondsLeft.toFloat() / totalSeconds else 0f
                    // Starting at -90° puts the arc's start at twelve o'clock, and it sweeps
                    // clockwise by 360 × frac. At 0.6 that is 216°, so the yellow arc shrinks back
                    // toward the top as seconds run out.
                    drawArc(taxiYellow, -90f, 360f * frac, false,
                        topLeft = Offset(6.dp.toPx(), 6.dp.toPx()),
                        size = Size(size.width - 12.dp.toPx(), size.height - 12.dp.toPx()), style = stroke)
                }
                // The number is centred over the ring by the Box's contentAlignment.
                Text("$secondsLeft", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("ახალი შეკვეთა", color = muted, fontSize = 11.sp)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(formatGel(offer.price_tetri), color = Color.White,
                        fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp)
                    Text(" ₾", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
            // End alignment right-aligns the chips so that chips of different widths line up
            // against the sheet's edge.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
                InfoChip(classKa(offer.car_class), ink, bg = taxiYellow)
                InfoChip(payLabelKa(offer.payment))
            }
        }
        // Distance to the customer's pickup, when known
        offer.pickup_distance_m?.let { d ->
            Spacer(Modifier.height(14.dp))
            // This row is built only when pickup_distance_m is not null, so an offer with an
            // unknown distance skips the row and its spacer together.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(card2)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Column { Text("შენამდე", color = muted, fontSize = 11.sp)
                    Text(formatDistance(d), color = Color.White, style = MaterialTheme.typography.titleMedium) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The pickup row uses the yellow accent and the destination row uses white, which tells
        // the two apart at a glance.
        AddressRow("აღება", offer.pickup_address, taxiYellow)
        Spacer(Modifier.height(10.dp))
        AddressRow("დანიშნულება", offer.dest_address, Color.White)
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The refuse button has a fixed 120dp width, and the claim button's weight(1f) gives
            // it all the remaining width of the row.
            OutlineButton("უარი", Modifier.width(120.dp), onClick = onRefuse)
            // While busy, claim shows a placeholder label and is disabled, so a second claim
            // cannot be sent while the first one is still pending.
            PrimaryButton(if (busy) "..." else "მიღება", Modifier.weight(1f), enabled = !busy, onClick = onClaim)
        }
    }
}
