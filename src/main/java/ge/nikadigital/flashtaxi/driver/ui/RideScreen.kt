/*
 * Renders the driver's current order from state.active and picks the map markers, the top
 * navigation bar and the bottom sheet from the order's status string and the driver's latest
 * location fix. Every action leaves through the callback parameters; the only local state is the
 * selected cancel reason inside CancelSheet. The distance to pickup is computed once per
 * composition from state.myFix and reused by the status text, the arrive button label and the
 * arrival-radius check. When state.showCancelSheet is true the map is dimmed and CancelSheet takes
 * the place of the ride sheet; its confirm button passes the chosen reason text to onCancelWith.
 */
package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.LatLng
import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.data.Geo
import ge.nikadigital.flashtaxi.driver.data.formatDistance
import ge.nikadigital.flashtaxi.driver.data.formatGel
import ge.nikadigital.flashtaxi.driver.data.payLabelKa
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.ink
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

/**
 * Active-ride screen, all switched from state.active.
 *  - claimed  → navigating to pickup: passenger card, call/chat, "მივედი" → arrive.
 *  - arrived  → driver waits at pickup: "მგზავრი ჩაჯდა" → pickup (→ riding).
 *  - riding   → driver drives to destination: "მგზავრობის დასრულება" → complete.
 * Plus a cancel sheet with a choice of reasons.
 */
@Composable
fun RideScreen(
    state: UiState,
    onNavigate: (lat: Double, lng: Double, label: String) -> Unit,
    onCall: (phone: String) -> Unit,
    onChat: () -> Unit,
    onArrive: () -> Unit,
    onPickup: () -> Unit,
    onComplete: () -> Unit,
    onAskCancel: () -> Unit,
    onCancelWith: (reason: String) -> Unit,
    onDismissCancel: () -> Unit,
) {
    // With no active order the composable returns before emitting anything, so the caller gets a
    // blank area rather than a partial screen.
    val o = state.active ?: return
    // Statuses are compared as plain strings. A status matching none of the three leaves every
    // flag false: the map still shows the pickup, the bar falls to the destination text, and the
    // sheet shows only the passenger row and divider with no buttons.
    val claimed = o.status == "claimed"
    val arrived = o.status == "arrived"
    val riding = o.status == "riding"

    val myFix = state.myFix
    // Null while there is no fix yet, which forces atPickup to false and drops every distance
    // suffix. Because the check uses <=, a distance exactly equal to arrival_radius_m counts as at
    // the pickup; with a radius of 50, a distance of 42.3 also does.
    val distToPickup = myFix?.let { Geo.distanceM(it.lat, it.lng, o.pickup_lat, o.pickup_lng) }
    val atPickup = distToPickup != null && distToPickup <= state.config.arrival_radius_m

    // The map box takes all height left over after the bottom sheet, which keeps its natural
    // height.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(Modifier.weight(1f)) {
            DriverMap(
                me = myFix?.let { LatLng(it.lat, it.lng) },
                // The pickup is shown until the passenger is on board.
                pickup = if (!riding) LatLng(o.pickup_lat, o.pickup_lng) else null,
                dest = if (o.dest_lat != null && o.dest_lng != null)
                    LatLng(o.dest_lat, o.dest_lng) else null,
                modifier = Modifier.fillMaxSize(),
                heading = myFix?.heading,
                // Prefer the live navigation route over the order's own polyline.
                polyline = state.navPolyline ?: o.polyline,
                navMode = false,
            )
            // The scrim is drawn after the map but before the status bar Row, so the bar stays
            // undimmed and clickable while the cancel sheet is open.
            if (state.showCancelSheet) {
                Box(Modifier.fillMaxSize().background(ink.copy(alpha = 0.5f)))
            }
            // top status bar — also the "navigate to next stop" shortcut.
            val (navLat, navLng, navLabel) = if (riding && o.dest_lat != null && o.dest_lng != null)
                // The destination is the target only while riding with both coordinates present; a
                // riding order lacking them falls back to the pickup point and pickup address.
                Triple(o.dest_lat, o.dest_lng, o.dest_address) else Triple(o.pickup_lat, o.pickup_lng, o.pickup_address)
            // Modifier order matters: the first padding is an outer margin outside the clipped
            // pill, and the last padding sits after clickable, so the inner area is part of the
            // touch target.
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(14.dp)).background(ink.copy(alpha = 0.9f))
                    .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp))
                    .clickable { onNavigate(navLat, navLng, navLabel) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // Turn-by-turn instruction while en route; the arrived state keeps the status text.
                    val hint = state.navHint
                    // In the claimed state at 850 m this becomes the heading plus " · " and
                    // formatDistance(850); with no fix the suffix is omitted.
                    val statusText = when {
                        claimed -> "მგზავრისკენ" + (distToPickup?.let { " · ${formatDistance(it)}" } ?: "")
                        arrived -> "ადგილზე ხარ"
                        else -> "დანიშნულებამდე"
                    }
                    // A non-null navHint is ignored in the arrived state; otherwise it takes the
                    // bold line and the status text moves to the small line below.
                    if (hint != null && !arrived) {
                        Text("➤ $hint",
                            color = Color.White,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                        // While rerouting, the small line shows the recalculation notice instead
                        // of the status text.
                        if (state.rerouting) {
                            Text("გადაანგარიშება…", color = taxiYellow, style = MaterialTheme.typography.labelSmall)
                        } else {
                            Text(statusText, color = muted, style = MaterialTheme.typography.labelSmall)
                        }
                    } else {
                        Text(
                            statusText,
                            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        )
                        // Without a hint the small line names the navigation target, or shows a
                        // waiting message when arrived.
                        Text(if (arrived) "დაელოდე მგზავრს" else navLabel,
                            color = muted, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // This label is decoration only; the whole Row carries the click.
                Text("ნავიგაცია", color = taxiYellow, style = MaterialTheme.typography.labelSmall)
            }
        }

        // The cancel sheet replaces the ride sheet rather than overlaying it, so the arrive,
        // pickup and complete buttons are unreachable while it is shown.
        if (state.showCancelSheet) {
            CancelSheet(state.busy, onCancelWith, onDismissCancel)
        } else {
            Sheet {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The avatar shows the first character of the passenger name, or a fallback
                    // letter when the name is null.
                    Box(
                        Modifier.size(44.dp).clip(CircleShape).background(card2),
                        contentAlignment = Alignment.Center,
                    ) { Text((o.passenger_name ?: "მ").take(1), color = taxiYellow, style = MaterialTheme.typography.titleMedium) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(o.passenger_name ?: "მგზავრი", color = Color.White, style = MaterialTheme.typography.titleMedium)
                        Text(
                            when { claimed -> "ელოდება"; arrived -> "ადგილზე ხარ"; else -> "გზაში ხართ" },
                            color = muted, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Chat is always offered; the call button and its spacer appear only when a
                    // phone number exists, so no gap is left without one.
                    ChatRoundButton(onChat)
                    if (o.passenger_phone != null) {
                        Spacer(Modifier.width(10.dp))
                        // The null check above lets passenger_phone be passed as a non-null
                        // String.
                        RoundIconButton("✆") { onCall(o.passenger_phone) }
                    }
                }

                Spacer(Modifier.height(14.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
                Spacer(Modifier.height(14.dp))

                // At most one of the three branches runs. In the claimed branch the arrive button
                // is never disabled by distance; atPickup only shortens its label. At 1200 m it
                // reads with the formatted 1200 m appended, and inside the radius it shows the
                // plain label.
                if (claimed) {
                    AddressRow("აღება", o.pickup_address, taxiYellow)
                    Spacer(Modifier.height(14.dp))
                    // The remaining distance is shown until the driver is within the arrival radius.
                    PrimaryButton("მივედი" + if (atPickup) "" else (distToPickup?.let { "  ·  ${formatDistance(it)}" } ?: ""),
                        onClick = onArrive)
                    Spacer(Modifier.height(10.dp))
                    // This only asks to cancel; the reason is picked and sent later from
                    // CancelSheet through onCancelWith.
                    OutlineButton("გაუქმება", Modifier.fillMaxWidth(), onClick = onAskCancel)
                } else if (arrived) {
                    // Driver waits at the pickup until the passenger boards.
                    AddressRow("აღება", o.pickup_address, taxiYellow)
                    Spacer(Modifier.height(14.dp))
                    // The cancel button keeps a fixed 120 dp and the boarding button takes the
                    // rest. Only the boarding button is disabled while busy.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OutlineButton("გაუქმება", Modifier.width(120.dp), onClick = onAskCancel)
                        PrimaryButton(
                            if (state.busy) "..." else "მგზავრი ჩაჯდა",
                            Modifier.weight(1f), enabled = !state.busy, onClick = onPickup,
                        )
                    }
                } else if (riding) {
                    // Fare, payment method and any cash discount.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Column(Modifier.weight(1f)) {
                            Text("მგზავრობის ღირებულება", color = muted, fontSize = 11.sp)
                            Row(verticalAlignment = Alignment.Bottom) {
                                // price_tetri is formatted by formatGel, and the currency sign is
                                // a separate smaller Text aligned to the bottom.
                                Text(formatGel(o.price_tetri), color = Color.White,
                                    fontSize = 28.sp, fontWeight = FontWeight.Bold)
                                Text(" ₾", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        InfoChip(payLabelKa(o.payment), taxiYellow)
                    }
                    // Shown only for cash orders with a positive discount. The amount to take is
                    // collect_tetri as given by the order; it is not computed here from price and
                    // discount.
                    if (o.payment == "cash" && o.discount_tetri > 0) {
                        Spacer(Modifier.height(10.dp))
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(card2).padding(12.dp),
                        ) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top) {
                                Text("მგზავრისგან აიღე", color = muted, fontSize = 13.sp)
                                Text(formatGel(o.collect_tetri) + " ₾", color = taxiYellow,
                                    fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(4.dp))
                            // The discount line repeats discount_tetri in the same formatGel
                            // format as the fare.
                            Text("ფასდაკლება ${formatGel(o.discount_tetri)} ₾ — პლატფორმა ბალანსზე გირიცხავს",
                                color = muted, fontSize = 11.sp)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    AddressRow("დანიშნულება", o.dest_address, Color.White)
                    Spacer(Modifier.height(14.dp))
                    // Completion is not tied to distance from the destination; the only gate is
                    // state.busy.
                    PrimaryButton(
                        if (state.busy) "..." else "მგზავრობის დასრულება",
                        enabled = !state.busy, onClick = onComplete,
                    )
                }
            }
        }
    }
}

/**
 * Same 44 dp circle as the passenger avatar so the header row stays even.
 */
@Composable
private fun ChatRoundButton(onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Filled.ChatBubbleOutline, contentDescription = "ჩატი", modifier = Modifier.size(20.dp), tint = taxiYellow) }
}

@Composable
private fun CancelSheet(busy: Boolean, onCancelWith: (String) -> Unit, onDismiss: () -> Unit) {
    // The confirm button sends these exact strings to onCancelWith, and sel indexes into this
    // list, so reordering it changes which text is sent.
    val reasons = listOf("მგზავრი არ გამოჩნდა", "მგზავრმა თავად გააუქმა", "არასწორი მისამართი", "სხვა მიზეზი")
    // sel is remembered inside CancelSheet, so it resets to the first reason each time the sheet
    // leaves and re-enters composition. Starting at 0 means confirm always has a reason.
    var sel by remember { mutableIntStateOf(0) }
    Sheet {
        Text("რატომ აუქმებ?", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        // sel is only ever set to an index produced here, so reasons[sel] in the confirm handler
        // stays in range.
        reasons.forEachIndexed { i, r ->
            Row(
                Modifier.fillMaxWidth().clickable { sel = i }.padding(vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Hand-drawn radio: the ring colour and the inner dot both follow i == sel.
                Box(
                    Modifier.size(22.dp).clip(CircleShape)
                        .border(2.dp, if (i == sel) taxiYellow else MaterialTheme.colorScheme.outline, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { if (i == sel) Box(Modifier.size(11.dp).clip(CircleShape).background(taxiYellow)) }
                Spacer(Modifier.width(12.dp))
                Text(r, fontSize = 15.sp,
                    fontWeight = if (i == sel) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (i == sel) Color.White else muted)
            }
            // Dividers go between rows only; none is drawn after the last reason.
            if (i < reasons.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The back button stays active while busy, so the sheet can be dismissed even during a
            // pending cancel.
            SecondaryButton("უკან", Modifier.width(120.dp), onClick = onDismiss)
            // The confirm button uses the error color to mark the destructive action.
            PrimaryButton(
                if (busy) "..." else "შეკვეთის გაუქმება",
                Modifier.weight(1f), color = MaterialTheme.colorScheme.error, textColor = ink,
                enabled = !busy, onClick = { onCancelWith(reasons[sel]) },
            )
        }
    }
}
