package ge.nikadigital.flashtaxi.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.ink
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

/** Rider chat of the active order: header with call, messages, input. */
@Composable
fun ChatScreen(state: UiState, onBack: () -> Unit, onCall: (String) -> Unit, onSend: (String) -> Unit) {
    val o = state.active
    val msgs = state.chatMessages

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIconButton("‹", onBack)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(o?.passenger_name ?: "მგზავრი", color = Color.White, style = MaterialTheme.typography.titleLarge, maxLines = 1)
                Text("ჩატი მგზავრთან", color = muted, style = MaterialTheme.typography.labelSmall)
            }
            o?.passenger_phone?.let { p -> RoundIconButton("✆") { onCall(p) } }
        }

        MessageList(msgs, state.chatLoading, "შეტყობინებები ჯერ არ არის") { m -> Bubble(m.body, m.mine) }

        MessageInput(state.chatBusy, onSend)
    }
}

/** The thread, newest kept in view; a spinner or a hint while it is empty. */
@Composable
internal fun <T> ColumnScope.MessageList(msgs: List<T>, loading: Boolean, emptyText: String, bubble: @Composable (T) -> Unit) {
    val list = rememberLazyListState()
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) list.animateScrollToItem(msgs.lastIndex) }
    Box(Modifier.weight(1f).fillMaxWidth()) {
        if (msgs.isEmpty()) {
            if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = taxiYellow)
            else Text(emptyText, color = muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.align(Alignment.Center))
        }
        LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)) {
            items(msgs) { bubble(it) }
        }
    }
}

/** Message bubble: mine on the right in yellow, theirs on the left (with the sender's name if given). */
@Composable
internal fun Bubble(body: String, mine: Boolean, name: String? = null) {
    Box(Modifier.fillMaxWidth().padding(vertical = 3.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(14.dp))
                .background(if (mine) taxiYellow else card2).padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            if (!mine && !name.isNullOrBlank()) Text(name, color = taxiYellow, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = if (mine) ink else Color.White, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Text field + send button; the field is cleared once the text is handed to onSend. */
@Composable
internal fun MessageInput(busy: Boolean, onSend: (String) -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f), maxLines = 4,
            placeholder = { Text("შეტყობინება…", color = muted) },
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = taxiYellow, focusedBorderColor = taxiYellow, unfocusedBorderColor = MaterialTheme.colorScheme.outline),
        )
        PrimaryButton(if (busy) "..." else "გაგზავნა", Modifier.width(116.dp), enabled = !busy && text.isNotBlank()) {
            onSend(text.trim()); text = ""
        }
    }
}
