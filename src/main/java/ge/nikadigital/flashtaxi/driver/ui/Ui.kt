/*
 * Shared Compose building blocks for the driver screens: three button styles, a bottom sheet, a
 * chip, a round icon button, an address row and an illustrative map drawn on a canvas. The three
 * buttons share a 54dp height and a 14dp rounded shape, so they line up when placed side by side.
 * Colours come from the theme values imported above and from MaterialTheme. None of these
 * composables hold state: each draws only from its parameters, and callers pass in the click
 * handlers.
 */
package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.ink
import ge.nikadigital.flashtaxi.driver.ui.theme.mapBg
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

/** თანამიმდევრული ყვითელი "დადასტურების" ღილაკი. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = taxiYellow,
    textColor: Color = ink,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Only this button forces full width. SecondaryButton and OutlineButton leave width to the
    // caller's modifier. Clip comes before background and clickable, so both the fill and the
    // press ripple stay inside the rounded shape. When disabled, the fill switches to card2 and
    // clicks are switched off.
    Box(
        modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) color else card2)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The text is muted when disabled, so a disabled button looks greyed out and not just
        // inert.
        Text(text, color = if (enabled) textColor else muted, style = MaterialTheme.typography.titleMedium)
    }
}

/** მეორეული ნეიტრალური ღილაკი. */
@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = Color.White,
    onClick: () -> Unit,
) {
    // Same shape and order as PrimaryButton but with no enabled flag, so this button always reacts
    // to taps.
    Box(
        modifier
            .height(54.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(card2)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textColor, style = MaterialTheme.typography.titleMedium)
    }
}

/** მოხაზული ღილაკი. */
@Composable
fun OutlineButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = MaterialTheme.colorScheme.error,
    onClick: () -> Unit,
) {
    // This button has no background, so whatever lies behind shows through. The border is drawn
    // with the same 14dp shape as the clip, which keeps the outline and the clipped ripple
    // matched.
    Box(
        modifier
            .height(54.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The text defaults to the theme's error colour, passed in through the textColor parameter
        // above.
        Text(text, color = textColor, style = MaterialTheme.typography.titleMedium)
    }
}

/** ფურცლის კონტეინერი (მრგვალი ზედა კუთხეებით). */
@Composable
fun Sheet(content: @Composable ColumnScope.() -> Unit) {
    // Only the top corners are rounded, which suits a panel resting on the bottom edge. Bottom
    // padding is 28dp against 18dp on the other sides. There is no modifier parameter, so a Sheet
    // always fills the width.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(PaddingValues(18.dp, 18.dp, 18.dp, 28.dp)),
        content = content,
    )
}

/** ინფორმაციული ჩიპი. */
@Composable
fun InfoChip(text: String, color: Color = muted, bg: Color = card2) {
    // Padding comes after background, so the chip colour also covers the 10dp by 5dp padding
    // around the text.
    Box(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** მრგვალი ღილაკი ტექსტური ხატულით. */
@Composable
fun RoundIconButton(text: String, onClick: () -> Unit) {
    // The size is fixed at 44dp and clipped to a circle. The text acts as the icon and is centred
    // at 18sp.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 18.sp)
    }
}

/** მისამართის ხაზი ფურცელში (წერტილი + ლეიბლი + მისამართი). */
@Composable
fun AddressRow(label: String, address: String, dotColor: Color) {
    // Top alignment, together with the dot's 6dp top padding, keeps the dot near the label line
    // even when the address wraps onto several lines.
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(9.dp)
                .clip(CircleShape)
                .background(dotColor),
        )
        // The 10dp start padding spaces the text column from the 9dp dot.
        Column(Modifier.padding(start = 10.dp)) {
            Text(label, color = muted, fontSize = 11.sp)
            Text(address, style = MaterialTheme.typography.bodyMedium, lineHeight = 19.sp)
        }
    }
}

/**
 * ილუსტრაციული რუქის ფონი.
 * ნაცვლად რეალური რუქისა, ციფრად იხატება ქუჩები/ბლოკები/პინი.
 */
@Composable
fun MapPlaceholder(
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
    dotColor: Color = taxiYellow,
) {
    Canvas(modifier.fillMaxSize()) {
        // Every design coordinate is multiplied by s. For example, on a 780px-wide canvas s is 2,
        // so the first block is drawn at (36, 80) with a size of 240 by 180.
        val s = size.width / 390f // დიზაინი 390px სივრცეზე
        // Shapes are drawn in paint order: background, blocks, roads, lane lines, pin, then the
        // optional dim layer. Each later layer paints over the earlier ones, which is why roads
        // cut across blocks.
        drawRect(mapBg)
        val card = Color(0xFF16212C)
        val road = Color(0xFF1E2A36)
        val lane = Color(0xFF182430)

        // შენობების ბლოკები
        val blocks = listOf(
            floatArrayOf(18f, 40f, 120f, 90f), floatArrayOf(158f, 26f, 150f, 70f),
            floatArrayOf(30f, 165f, 88f, 118f), floatArrayOf(140f, 125f, 108f, 148f),
            floatArrayOf(272f, 125f, 105f, 108f), floatArrayOf(24f, 305f, 128f, 88f),
            floatArrayOf(178f, 305f, 88f, 118f), floatArrayOf(286f, 258f, 92f, 58f),
            floatArrayOf(60f, 425f, 138f, 78f), floatArrayOf(232f, 405f, 146f, 106f),
            floatArrayOf(20f, 545f, 148f, 88f), floatArrayOf(200f, 548f, 168f, 70f),
        )
        // Each array holds x, y, width and height in design units. The corner radius is scaled
        // too.
        blocks.forEach { b ->
            drawRoundRect(
                color = card,
                topLeft = Offset(b[0] * s, b[1] * s),
                size = Size(b[2] * s, b[3] * s),
                cornerRadius = CornerRadius(4f * s),
            )
        }
        // ქუჩები (ჰორიზონტალური + ვერტიკალური)
        listOf(110f, 243f, 393f, 523f).forEach { y ->
            drawRect(road, Offset(0f, y * s), Size(size.width, 14f * s))
        }
        // Vertical roads span the canvas's full pixel height, and horizontal ones its full width.
        // Blocks are placed only down to design y 636, so any area below that shows only
        // background, roads and the inner lane lines.
        listOf(126f, 256f).forEach { x ->
            drawRect(road, Offset(x * s, 0f), Size(12f * s, size.height))
        }
        // ზოლის ხაზები
        listOf(62f, 178f, 322f, 462f).forEach { y ->
            drawRect(lane, Offset(0f, y * s), Size(size.width, 4f * s))
        }

        // ცენტრალური პინი
        val c = Offset(size.width / 2f, size.height * 0.55f)
        // The pin's centre is not scaled: it stays at half the width and 55% of the height. The
        // circles are drawn from largest to smallest radius (17, 11, 8), leaving a faint 6-unit
        // halo, a 3-unit dark ring and a solid dot.
        drawCircle(dotColor.copy(alpha = 0.16f), 17f * s, c)
        drawCircle(ink, 11f * s, c)
        drawCircle(dotColor, 8f * s, c)

        // The dim layer is drawn last, so it darkens the whole canvas, pin included, at 45% ink
        // opacity.
        if (dimmed) {
            drawRect(ink.copy(alpha = 0.45f))
        }
    }
}
