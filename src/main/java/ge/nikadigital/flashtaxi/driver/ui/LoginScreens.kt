/*
 * Renders the two driver sign-in steps in Jetpack Compose: a phone-number entry screen and a
 * six-cell verification-code screen. Neither screen holds input state of its own; each draws from
 * the passed UiState (phone, code, error, busy) and reports every edit, submit, register or back
 * action through callbacks, so the caller owns the data and decides which screen is shown. Both
 * stack a weighted content column above a bottom Sheet, so the content takes the leftover height
 * while the action area stays at the bottom and rises with the keyboard through imePadding.
 */
package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.nikadigital.flashtaxi.driver.R
import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

// ბრენდული ლოგო — FlashTaxi.
@Composable private fun BoltLogo() = Image(painterResource(R.drawable.app_logo), null, Modifier.size(96.dp))

/**
 * The phone-number step; onRegister defaults to a no-op, so callers that omit it get a register
 * link that does nothing when tapped.
 */
@Composable
fun PhoneScreen(state: UiState, onPhoneChange: (String) -> Unit, onSubmit: () -> Unit, onRegister: () -> Unit = {}) {
    // Unlike CodeScreen, this column applies only imePadding and not safeDrawingPadding, so the
    // header may draw under system bars.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // კომპაქტური header — ლოგო + სათაური
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header column has weight(1f), so it absorbs all height not used by the Sheet and
            // centres the logo and title in it.
            BoltLogo()
            Spacer(Modifier.height(20.dp))
            Text("FlashTaxi", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("მძღოლის აპი", color = muted, style = MaterialTheme.typography.bodyMedium)
        }

        Sheet {
            Text("ტელეფონის ნომერი", color = muted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(14.dp))
                    .background(card2).border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp))
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // The +995 prefix is static text outside the field, so state.phone holds only the
                // local part; CodeScreen prepends the same prefix when echoing the number.
                Text("+995", color = Color.White, style = MaterialTheme.typography.titleMedium)
                Box(Modifier.padding(horizontal = 10.dp).size(width = 1.dp, height = 22.dp).background(MaterialTheme.colorScheme.outline))
                BasicTextField(
                    value = state.phone, onValueChange = onPhoneChange, modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Color.White, fontSize = 16.sp), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), cursorBrush = SolidColor(taxiYellow),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn only while state.phone is empty and sits
                            // under inner(), so the first typed character replaces it.
                            if (state.phone.isEmpty()) Text("555000000", color = muted, fontSize = 16.sp)
                            inner()
                        }
                    },
                )
            }
            // The error line and its spacer appear only when error is non-null, so the layout
            // shifts down by one line when an error arrives.
            if (state.error != null) {
                Spacer(Modifier.height(10.dp))
                Text(state.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(14.dp))
            // While busy the label becomes "..." and the button is disabled, so onSubmit cannot
            // fire again until the caller clears busy.
            PrimaryButton(if (state.busy) "..." else "კოდის მიღება", enabled = !state.busy, onClick = onSubmit)
            Spacer(Modifier.height(14.dp))
            // The clip is applied before clickable, so the ripple is bounded to the 8.dp rounded
            // shape, and the trailing padding enlarges the tap area inside it.
            Text(
                "ანგარიში არ გაქვს?  რეგისტრაცია", modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onRegister).padding(6.dp),
                color = taxiYellow, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The verification-code step; onBack serves both the round back button and the "change number"
 * link.
 */
@Composable
fun CodeScreen(state: UiState, onCodeChange: (String) -> Unit, onSubmit: () -> Unit, onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.padding(start = 18.dp, top = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The ‹ glyph is passed as the icon, and tapping it calls onBack.
            RoundIconButton("‹", onBack)
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
        ) {
            Text("შეიყვანე კოდი", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text("SMS გავაგზავნეთ ნომერზე +995 ${state.phone}", color = muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(18.dp))
            // remember keeps one FocusRequester across recompositions, so the LaunchedEffect and
            // the cell-row click target the same field.
            val requester = remember { FocusRequester() }
            // Keyed on Unit, this runs once when the screen enters composition, focusing the
            // hidden field so the numeric keyboard opens without a tap.
            LaunchedEffect(Unit) { requester.requestFocus() }
            // The real text field is made invisible: transparent 1.sp text, a transparent cursor,
            // and inner() inside a zero-size box. It still receives keystrokes and forwards the
            // raw text to onCodeChange, while the six cells below draw state.code.
            BasicTextField(
                value = state.code, onValueChange = onCodeChange, singleLine = false,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
                cursorBrush = SolidColor(Color.Transparent), modifier = Modifier.focusRequester(requester),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // inner() must still be composed for the field to take input; the 0.dp box
                        // only hides it.
                        Box(Modifier.size(0.dp)) { inner() }
                        // Tapping any cell re-requests focus, which brings the keyboard back after
                        // it has been dismissed.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                            modifier = Modifier.clickable { requester.requestFocus() }) {
                            // For code "123": cells 0–2 are done and show 1, 2, 3; cell 3 is
                            // active with a yellow border; cells 4–5 stay empty. With six or more
                            // characters no cell is active, and characters past index 5 are not
                            // drawn.
                            repeat(6) { index ->
                                val done = index < state.code.length; val active = index == state.code.length
                                // state.code[index] is read only when done holds, which guarantees
                                // index < length.
                                Box(
                                    Modifier.size(width = 44.dp, height = 54.dp).clip(RoundedCornerShape(12.dp))
                                        .background(card2).border(1.dp, if (active) taxiYellow else MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp)),
                                    contentAlignment = Alignment.Center,
                                ) { if (done) Text(state.code[index].toString(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }
                },
            )
            // Shown only for a non-null error, below the cells and inside the weighted column, so
            // it does not move the bottom Sheet.
            if (state.error != null) {
                Spacer(Modifier.height(14.dp))
                Text(state.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // The same busy rule as PhoneScreen: "..." and disabled while a request is in flight.
        Sheet {
            PrimaryButton(if (state.busy) "..." else "შესვლა", enabled = !state.busy, onClick = onSubmit)
            Spacer(Modifier.height(14.dp))
            // Calls the same onBack as the top-left button, so both return to the phone step by
            // whatever route the caller chooses.
            Text(
                "ნომრის შეცვლა", modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(4.dp),
                color = muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
