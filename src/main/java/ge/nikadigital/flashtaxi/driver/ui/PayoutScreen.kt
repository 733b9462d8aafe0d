/*
 * Renders the driver's payout screen as one scrolling column built from the optional payout record
 * in UiState. It shows the balance, any error, a pending-request banner, the editable bank
 * details, a request form and the past withdrawals. Input is filtered and validated locally, then
 * handed upward through onSaveDetails and onRequest; the screen never changes the payout record
 * itself. The section-specific rules come from the payout record: min_tetri defaults to 1000 and
 * fee_tetri defaults to 0 when the record is missing, and history defaults to an empty list. The
 * private Card and Field helpers give every section the same frame and text-field styling.
 */
package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.data.formatGel
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.ink
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

import kotlin.math.roundToInt

/** Payout screen: balance, IBAN and personal id, a payout request and the
 *  withdrawal history. */
@Composable
fun PayoutScreen(
    state: UiState,
    onBack: () -> Unit,
    onSaveDetails: (String, String) -> Unit,
    onRequest: (Int) -> Unit,
) {
    // The payout record may be null, for example before it has loaded, so every read below goes
    // through a safe call with a fallback.
    val p = state.payout
    // hasIban reflects the saved IBAN, not the text being typed, so the request section and button
    // label follow what the record holds.
    val hasIban = !p?.iban.isNullOrBlank()
    // Keyed on the saved value, so when the record returns a new IBAN (e.g. after a save) the
    // field resets to it and any unsaved typing is dropped.
    var iban by remember(p?.iban) { mutableStateOf(p?.iban ?: "") }
    var pid by remember(p?.personal_id) { mutableStateOf(p?.personal_id ?: "") }

    // safeDrawingPadding comes before verticalScroll, so the system-bar insets shrink the viewport
    // rather than scrolling away with the content.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIconButton("‹", onBack); Spacer(Modifier.width(12.dp))
            Text("თანხის გამოტანა", color = Color.White, style = MaterialTheme.typography.titleLarge)
        }

        // Balance
        Card {
            Text("ხელმისაწვდომი ბალანსი", color = muted, style = MaterialTheme.typography.labelSmall)
            // Uses the payout record's balance when present, otherwise the general balance held in
            // UiState.
            Text("${formatGel(p?.balance_tetri ?: state.balanceTetri)} ₾", color = taxiYellow, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }

        // The error text is shown whenever UiState holds one; this screen never clears it.
        state.payoutError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
        }

        // Active withdrawal banner: shows the pending request.
        p?.active?.let { w ->
            Card {
                Text("მიმდინარე მოთხოვნა", color = muted, style = MaterialTheme.typography.labelSmall)
                Text("${formatGel(w.amount_tetri)} ₾ — მოლოდინში", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text("ადმინი დაადასტურებს მალე.", color = muted, style = MaterialTheme.typography.labelSmall)
            }
        }

        // Payout details: IBAN and personal id.
        Card {
            Text("საბანკო ანგარიში (IBAN)", color = muted, style = MaterialTheme.typography.labelSmall)
            // Uppercased on every keystroke, so the value passed to onSaveDetails is always upper
            // case.
            Field(value = iban, onChange = { iban = it.uppercase() }, placeholder = "GE00XX0000000000000000")
            Spacer(Modifier.padding(top = 4.dp))
            // Non-digits are stripped and the value is capped at 11 characters; the save button
            // below enables only at exactly 11 digits.
            Field(value = pid, onChange = { pid = it.filter(Char::isDigit).take(11) }, placeholder = "პირადი ნომერი (11 ციფრი)", number = true)
            Button(
                onClick = { onSaveDetails(iban, pid) },
                enabled = !state.payoutBusy && iban.isNotBlank() && pid.length == 11,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = card2, contentColor = Color.White),
            ) { Text(if (hasIban) "დეტალების განახლება" else "დეტალების შენახვა", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 2.dp)) }
        }

        // Request section, only with saved details and no pending request
        if (hasIban && p?.active == null) {
            // Remembered without a key inside the conditional block, so the amount is discarded
            // whenever the section leaves the screen, e.g. once a pending request appears.
            var amount by remember { mutableStateOf("") }
            // Integer division drops tetri for the hint: a min_tetri of 1050 shows as 10, and the
            // default 1000 shows as 10.
            val minGel = (p?.min_tetri ?: 1000) / 100
            val feeTetri = p?.fee_tetri ?: 0
            Card {
                Text("გამოსატანი თანხა (₾)", color = muted, style = MaterialTheme.typography.labelSmall)
                // Only digits and dots survive, but the text can still hold several dots; such
                // text fails to parse below and counts as 0.
                Field(value = amount, onChange = { amount = it.filter { c -> c.isDigit() || c == '.' } }, placeholder = "მინ. $minGel ₾", number = true)
                // Converts the typed lari amount to whole tetri with rounding, e.g. "25.5" becomes
                // 2550 and "12.345" becomes 1235; empty or unparsable text gives 0.
                val tetri = ((amount.toDoubleOrNull() ?: 0.0) * 100).roundToInt()
                if (feeTetri > 0) {
                    // Clamped at zero so the shown net never goes negative. With 2550 tetri and a
                    // fee of 200, the net is 2350. The net is only shown once the amount reaches
                    // the minimum.
                    val net = maxOf(tetri - feeTetri, 0)
                    Text(
                        "საკომისიო ${formatGel(feeTetri)} ₾" + if (tetri >= (p?.min_tetri ?: 1000)) " · ხელზე მიიღებ ${formatGel(net)} ₾" else "",
                        style = MaterialTheme.typography.labelSmall,
                        color = muted,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                // Sends the rounded tetri value. The button is enabled only when the amount
                // reaches the minimum and exceeds the fee, and it is disabled while payoutBusy is
                // set, which blocks repeat taps during a request.
                Button(
                    onClick = { onRequest(tetri) },
                    enabled = !state.payoutBusy && tetri >= (p?.min_tetri ?: 1000) && tetri > feeTetri,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = taxiYellow, contentColor = ink),
                ) { Text("მოთხოვნის გაგზავნა", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 2.dp)) }
            }
        }

        // History
        val hist = p?.history ?: emptyList()
        if (hist.isNotEmpty()) {
            Text("ისტორია", color = muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 18.dp, top = 16.dp, end = 0.dp, bottom = 4.dp))
            // Any status other than "paid" or "rejected", including unknown ones, is shown with
            // the muted pending label.
            hist.forEach { h ->
                val (label, color) = when (h.status) {
                    "paid" -> "გადახდილი" to taxiYellow
                    "rejected" -> "უარყოფილი" to MaterialTheme.colorScheme.error
                    else -> "მოლოდინში" to muted
                }
                Row(
                    Modifier.padding(horizontal = 18.dp, vertical = 4.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("${formatGel(h.amount_tetri)} ₾", color = Color.White, fontWeight = FontWeight.SemiBold)
                        // The note is shown only on rejected entries, and only when it has visible
                        // text.
                        if (h.status == "rejected" && !h.note.isNullOrBlank()) {
                            Text(h.note, color = muted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Text(label, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Adds space after the last section so the final row is not flush against the bottom edge
        // while scrolling.
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

/**
 * Wraps a section in a rounded, bordered surface. The outer padding is applied before clip, so it
 * becomes a margin outside the shape; the last padding spaces the content inside the border.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 0.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp)).padding(14.dp)
    ) { content() }
}

/**
 * Single-line outlined text field with the screen's colours. The number flag only picks the
 * keyboard hint, so callers must still filter the typed text, as the onChange lambdas above do.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, placeholder: String, number: Boolean = false) {
    val kb = if (number) KeyboardType.Number else KeyboardType.Ascii
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true,
        modifier = Modifier.fillMaxWidth(), placeholder = { Text(placeholder, color = muted) },
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = taxiYellow, focusedBorderColor = taxiYellow, unfocusedBorderColor = MaterialTheme.colorScheme.outline),
        keyboardOptions = KeyboardOptions(keyboardType = kb),
    )
}
