package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.data.classKa
import ge.nikadigital.flashtaxi.driver.data.formatGel
import ge.nikadigital.flashtaxi.driver.data.formatRating
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.ink
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

// Placeholder support line: the backend sends no support number yet.
private const val SUPPORT_PHONE = "+995322000000"

/** Driver menu: profile, balance, class switches, links and logout. */
@Composable
fun MenuScreen(
    state: UiState,
    onBack: () -> Unit,
    onEarnings: () -> Unit,
    onPayout: () -> Unit,
    onSupport: () -> Unit,
    onCall: (String) -> Unit,
    onClass: (String) -> Unit,
    onLogout: () -> Unit,
) {
    val d = state.driver
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIconButton("‹", onBack); Spacer(Modifier.width(12.dp))
            Text("მენიუ", color = Color.White, style = MaterialTheme.typography.titleLarge)
        }

        // Driver card
        Block {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(48.dp).clip(CircleShape).background(card2), contentAlignment = Alignment.Center) {
                    Text((d?.name ?: "მ").take(1), color = taxiYellow, style = MaterialTheme.typography.titleMedium)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(d?.name ?: "მძღოლი", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Text(d?.phone ?: "", color = muted, style = MaterialTheme.typography.labelSmall)
                }
                InfoChip("★ ${formatRating(d?.rating_x100 ?: 500)}", taxiYellow)
            }
            if (d != null && (d.car_model.isNotBlank() || d.car_plate.isNotBlank())) {
                Spacer(Modifier.height(10.dp))
                Text(listOf(d.car_model, d.car_plate).filter { it.isNotBlank() }.joinToString(" · "), color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Balance
        Block {
            Text("ბალანსი", color = muted, style = MaterialTheme.typography.labelSmall)
            Text("${formatGel(state.balanceTetri)} ₾", color = taxiYellow, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }

        // Order classes: one switch each; the whole row toggles.
        if (state.classes.isNotEmpty()) Block {
            Text("შეკვეთების კატეგორიები", color = muted, style = MaterialTheme.typography.labelSmall)
            state.classes.forEach { c ->
                val label = classKa(c.slug).let { if (it == c.slug) c.name else it }
                Row(
                    Modifier.fillMaxWidth().toggleable(value = c.enabled, role = Role.Switch) { onClass(c.slug) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = Color.White, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Switch(
                        checked = c.enabled, onCheckedChange = null,
                        colors = SwitchDefaults.colors(checkedThumbColor = ink, checkedTrackColor = taxiYellow,
                            uncheckedThumbColor = muted, uncheckedTrackColor = card2, uncheckedBorderColor = MaterialTheme.colorScheme.outline),
                    )
                }
            }
        }

        Block {
            MenuRow("შემოსავალი", onEarnings)
            MenuRow("თანხის გამოტანა", onPayout)
            MenuRow("მხარდაჭერის ჩატი", onSupport)
            MenuRow("დარეკვა მხარდაჭერაში") { onCall(SUPPORT_PHONE) }
        }

        OutlineButton("გასვლა", Modifier.padding(start = 18.dp, top = 16.dp, end = 18.dp).fillMaxWidth(), onClick = onLogout)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Block(content: @Composable () -> Unit) {
    Column(
        Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp)).padding(14.dp)
    ) { content() }
}

@Composable
private fun MenuRow(label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color.White, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text("›", color = muted, fontSize = 20.sp)
    }
}
