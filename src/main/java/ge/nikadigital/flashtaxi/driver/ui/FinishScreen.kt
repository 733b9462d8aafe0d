/*
 * Shows the end-of-ride summary for one Order: a check-mark badge, a payment instruction line, the
 * total fare in large type, and a bottom sheet that breaks the fare into the cash to collect and
 * the discount credited (cash orders with a discount only), then the park commission, and finally
 * the driver's share. The commission and share are computed once at the top from price_tetri and
 * commission_pct, and both the headline and the sheet read from them. The only outward action is
 * onNext, passed straight to the bottom button.
 */
package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import ge.nikadigital.flashtaxi.driver.data.Order
import ge.nikadigital.flashtaxi.driver.data.formatGel
import ge.nikadigital.flashtaxi.driver.data.payLabelKa
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

@Composable
fun FinishScreen(order: Order, onNext: () -> Unit) {
    // Percentage of the fare in tetri, rounded to a whole tetri; for example, 1250 × 15 / 100 =
    // 187.5, which roundToInt turns into 188.
    val commission = (order.price_tetri * order.commission_pct / 100.0).roundToInt()
    // The share is the fare minus the rounded commission, so the two always add back to
    // price_tetri (1250 − 188 = 1062). The discount does not enter this sum.
    val share = order.price_tetri - commission

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this upper block all the height the Sheet below does not use, which
        // keeps the sheet at the bottom and centres the headline content in the space above it.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(68.dp).clip(CircleShape).background(card2),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(32.dp)) { // check mark, yellow
                    // The path is written in a 24×24 grid, and s scales that grid to the canvas's
                    // actual pixel width.
                    val s = size.width / 24f
                    val path = Path().apply {
                        // Two segments: a short stroke down to the corner, then a longer stroke up
                        // to the right.
                        moveTo(5f * s, 13f * s); lineTo(9.5f * s, 17.5f * s); lineTo(19f * s, 7f * s)
                    }
                    // The stroke width is scaled by s too, so the line thickness stays in
                    // proportion at any canvas size.
                    drawPath(path, taxiYellow, style = Stroke(width = 2.4f * s, cap = StrokeCap.Round))
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("მგზავრობა დასრულდა", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(
                when {
                    // The discount case must come before the plain cash case, because the plain
                    // cash condition would also match it.
                    order.payment == "cash" && order.discount_tetri > 0 ->
                        "ნაღდი — აიღე მგზავრისგან ${formatGel(order.collect_tetri)} ₾"
                    order.payment == "cash" -> "ნაღდი — აიღე მგზავრისგან"
                    else -> "${payLabelKa(order.payment)} — ჩაგერიცხება ბალანსზე"
                },
                color = muted, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            // Bottom alignment lines the smaller currency sign up with the foot of the 52sp
            // amount.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(formatGel(order.price_tetri), color = Color.White, fontSize = 52.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 56.sp)
                Text(" ₾", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
        }

        Sheet {
            BreakdownRow("მგზავრობა", "${formatGel(order.price_tetri)} ₾")
            // This uses the same condition as the subtitle, so the collect and discount rows
            // appear only when the subtitle also names the amount to collect.
            if (order.payment == "cash" && order.discount_tetri > 0) {
                Spacer(Modifier.height(10.dp))
                BreakdownRow("ნაღდად აიღე", "${formatGel(order.collect_tetri)} ₾")
                Spacer(Modifier.height(10.dp))
                BreakdownRow("ფასდაკლება — ბალანსზე", "+${formatGel(order.discount_tetri)} ₾")
            }
            Spacer(Modifier.height(10.dp))
            BreakdownRow("პარკის საკომისიო ${order.commission_pct}%", "\u2212${formatGel(commission)} ₾")
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text("შენი წილი", Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.bodyLarge)
                Text("${formatGel(share)} ₾", color = taxiYellow, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(14.dp))
            PrimaryButton("შემდეგი შეკვეთა", onClick = onNext)
        }
    }
}

@Composable
private fun BreakdownRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(1f), color = muted, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = Color.White, style = MaterialTheme.typography.bodyMedium)
    }
}
