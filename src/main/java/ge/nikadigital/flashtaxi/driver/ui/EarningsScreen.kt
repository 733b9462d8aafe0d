/*
 * Renders the driver's earnings screen from a UiState: a header with a back button, a "today"
 * total, period cards and a per-day bar chart when earnings are loaded, and the list of ledger
 * transactions. EarningsScreen lays everything out in one LazyColumn and hands each record to a
 * private composable: PeriodCard for an EarnPeriod, DayBar for an EarnDay scaled against the best
 * day, and LedgerRow for a LedgerItem. Money values in tetri go through formatGel before the lari
 * sign is appended. The screen keeps no state of its own, and navigation back is left to the
 * onBack callback.
 */
package ge.nikadigital.flashtaxi.driver.ui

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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.data.EarnDay
import ge.nikadigital.flashtaxi.driver.data.EarnPeriod
import ge.nikadigital.flashtaxi.driver.data.LedgerItem
import ge.nikadigital.flashtaxi.driver.data.formatGel
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

import kotlin.ranges.coerceIn
import kotlin.text.substringAfter
import kotlin.text.take

/**
 * The screen reads only from state. When state.earnings is null, only the today card and the
 * transactions section appear.
 */
@Composable
internal fun EarningsScreen(state: UiState, onBack: () -> Unit) {
    val e = state.earnings
    // Always show a "Today" card; without loaded earnings, fall back to the state's today stats.
    val today = e?.today ?: EarnPeriod(state.today.orders, state.today.earned_tetri)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        Row(Modifier.padding(start = 18.dp, end = 18.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIconButton("‹", onBack)
            Spacer(Modifier.width(12.dp))
            Text("შემოსავალი", style = MaterialTheme.typography.titleLarge, color = Color.White)
        }

        // One scrolling list for all sections; periods sit in a 2x2 grid.
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
            item {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp)).padding(18.dp)
                ) {
                    Text("დღეს", style = MaterialTheme.typography.labelSmall, color = muted)
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(formatGel(today.earned_tetri), fontSize = 34.sp, fontWeight = FontWeight.Bold, color = taxiYellow)
                        Text(" ₾", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = taxiYellow)
                    }
                    Text("${today.rides} შეკვეთა", style = MaterialTheme.typography.labelSmall, color = muted)
                }
            }

            if (e != null) {
                item {
                    Spacer(Modifier.height(10.dp))
                    // 2x2 grid: week/month on the first row, averages on the second.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PeriodCard("კვირა", e.week, Modifier.weight(1f))
                        PeriodCard("თვე", e.month, Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PeriodCard("საშუალოდ დღეში", e.avg_day, Modifier.weight(1f))
                        PeriodCard("საშუალოდ კვირაში", e.avg_week, Modifier.weight(1f))
                    }
                }
                item {
                    // Largest daily earning, or 0 when there are no days, raised to at least 1 so
                    // DayBar never divides by zero. For example, two days earning 0 give maxEarn
                    // 1, so both bars get a fraction of 0.
                    val maxEarn = (e.days.maxOfOrNull { it.earned_tetri } ?: 0).coerceAtLeast(1)
                    Text("ბოლო 14 დღე", style = MaterialTheme.typography.labelSmall, color = muted,
                        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp))
                    // Every day is composed eagerly inside this single item, in the order the list
                    // holds them, rather than as separate lazy items.
                    e.days.forEach { DayBar(it, maxEarn) }
                }
            }

            item {
                Text("გატანები", style = MaterialTheme.typography.labelSmall, color = muted,
                    modifier = Modifier.padding(top = 18.dp, bottom = 6.dp))
                // Only the section heading and the empty placeholder live in this item. The
                // transaction rows themselves come from the items call below, so nothing else
                // renders here when the list is non-empty.
                if (state.transactions.isEmpty()) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        Text("ჯერ არაფერია", color = muted, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            item {
                Spacer(Modifier.height(4.dp))
            }
            // Keying by id keeps each row's identity when the list changes. Ids must be unique
            // within the list, because LazyColumn rejects a repeated key.
            items(state.transactions, key = { it.id }) { LedgerRow(it) }
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Shows a label, the formatted period earnings and the ride count. The caller passes a weight
 * modifier so the two cards in a row split its width equally.
 */
@Composable
private fun PeriodCard(label: String, p: EarnPeriod, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp)).padding(14.dp)
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = muted)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(formatGel(p.earned_tetri), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = taxiYellow)
            Text(" ₾", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = taxiYellow)
        }
        Text("${p.rides} შეკვეთა", style = MaterialTheme.typography.labelSmall, color = muted)
    }
}

@Composable
private fun DayBar(d: EarnDay, maxEarn: Int) {
    // Fraction of the track to fill. For example, 2500 out of a maxEarn of 5000 gives 0.5, and a
    // negative day clamps to 0. Because maxEarn is the maximum of these same days, the upper clamp
    // only matters if a smaller maximum is passed in.
    val frac = (d.earned_tetri.toFloat() / maxEarn).coerceIn(0f, 1f)
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Drops everything up to the first hyphen, so a "YYYY-MM-DD" string shows as "MM-DD".
        Text(d.date.substringAfter("-"), fontSize = 12.sp, color = muted, modifier = Modifier.width(46.dp))
        Box(Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(5.dp)).background(card2)) {
            // The yellow fill is omitted at zero, leaving only the grey track. fillMaxWidth(frac)
            // sizes the fill relative to the track, not the whole row.
            if (frac > 0f) Box(
                Modifier.fillMaxWidth(frac).height(10.dp).clip(RoundedCornerShape(5.dp)).background(taxiYellow),
            )
        }
        // Fixed-width money column, single line with ellipsis.
        Text(
            "${formatGel(d.earned_tetri)} ₾",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (d.earned_tetri > 0) Color.White else muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.width(70.dp),
        )
    }
}


@Composable
private fun LedgerRow(t: LedgerItem) {
    // The ledger type picks the label. Ride entries prefer the pickup address and fall back to a
    // fixed text. Unrecognised types use the note, then a generic adjustment label.
    val title = when (t.type) {
        "topup" -> "ბალანსის შევსება"
        "ride_commission" -> t.pickup_address ?: "მგზავრობის საკომისიო"
        "ride_card" -> t.pickup_address ?: "ბარათიანი მგზავრობა"
        "payout" -> "გატანა"
        else -> t.note ?: "შესწორება"
    }
    // Ride entries add " · → destination" only when dest_address is present. For every other type
    // the subtitle is the note, and when that is null the second line is not drawn.
    val subtitle = when (t.type) {
        "ride_commission" -> "საკომისიო" + (t.dest_address?.let { " · → $it" } ?: "")
        "ride_card" -> "ბარათი, შენი წილი" + (t.dest_address?.let { " · → $it" } ?: "")
        else -> t.note
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Time of day taken from the timestamp: the text after the first "T", cut to five
        // characters. For example, "…T14:32:10Z" shows "14:32". With no "T", substringAfter
        // returns the whole string, so its first five characters appear instead.
        Text(t.created_at.substringAfter("T").take(5), fontSize = 12.sp, color = muted, modifier = Modifier.width(46.dp))
        Column(Modifier.weight(1f)) {
            // Single line + ellipsis so a long address doesn't wrap.
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = Color.White)
            if (subtitle != null) Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall, color = muted)
        }
        // Zero counts as positive for colour, but the "+" prefix needs a strictly positive amount.
        // So 0 shows yellow without a sign, and 1500 shows yellow with "+".
        val positive = t.amount_tetri >= 0
        Text("${if (t.amount_tetri > 0) "+" else ""}${formatGel(t.amount_tetri)} ₾",
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
            color = if (positive) taxiYellow else Color.White)
    }
}
