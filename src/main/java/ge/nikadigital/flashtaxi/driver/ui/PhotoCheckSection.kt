/*
 * Renders two photo-upload forms for the driver: a weekly vehicle photo check with four sides, and
 * a driver-license upload with a required front and an optional back. Each button starts the
 * system photo picker, limited to images, through an activity-result launcher. A picked Uri goes
 * up through onPick, and a cancelled pick sends nothing. The caller must store each pick in
 * UiState, because the sections only read that state (checkPhotos, licenseFront/licenseBack, busy
 * flags, photoCheck) to mark buttons as picked and to enable submit. Submitting is left entirely
 * to onSubmit.
 */
package ge.nikadigital.flashtaxi.driver.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.nikadigital.flashtaxi.driver.UiState
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

/**
 * Driver side self-photoing. Four scoped buttons, one per photo side. Each opens the
 * system photo picker (PickVisualMedia) and hands the Uri back through onPick(side, uri).
 */
private val SIDES = listOf(
    "front"  to "წინა ხედი",
    "left"   to "მარცხენა გვერდი",
    "right"  to "მარჯვენა გვერდი",
    "back"   to "უკანა ხედი"
)

/**
 * Shared clickable row used by both sections. The picked flag switches the border and the trailing
 * status text from the outline or muted colour to taxiYellow, and switches the status text itself.
 */
@Composable
internal fun SidePhotoButton(label: String, picked: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(card2)
            .border(1.dp, if (picked) taxiYellow else MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Giving the label weight(1f) makes it fill the spare width, which pushes the status
            // text to the right edge.
            Text(
                label,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            Text(
                if (picked) "✓ არჩეულია" else "ატვირთვა",
                color = if (picked) taxiYellow else muted,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Shows one of two layouts depending on photoCheck.status. A "pending" status shows a read-only
 * notice. Any other status shows the four picker buttons and a submit button.
 */
@Composable
fun PhotoCheckSection(state: UiState, onPick: (side: String, uri: Uri) -> Unit, onSubmit: () -> Unit) {
    val pc = state.photoCheck
    // While pending, the function returns right after the notice. No launchers are registered and
    // no buttons are shown, so nothing can be picked or resubmitted.
    if (pc.status == "pending") {
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(taxiYellow.copy(alpha = 0.08f))
                .border(1.dp, taxiYellow.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Text("ფოტო-კონტროლი მოწმდება", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            Text("ფოტოები გაიგზავნა — დაელოდე ადმინის დადასტურებას, მერე გახვალ ხაზზე.",
                color = muted, style = MaterialTheme.typography.labelSmall)
        }
        return
    }

    // Builds one launcher per side, keyed by the side key. Each result callback captures its own
    // key, so a photo picked from the "left" launcher arrives as onPick("left", uri). A null uri
    // means the picker was dismissed, and the earlier pick is kept.
    val launchers = SIDES.associate { (key, _) ->
        key to rememberLauncherForActivityResult(PickVisualMedia()) { uri -> if (uri != null) onPick(key, uri) }
    }
    // This single images-only request is reused by every launcher in the section.
    val imageReq = PickVisualMediaRequest(PickVisualMedia.ImageOnly)

    Text("კვირის ფოტო-კონტროლი", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    Spacer(Modifier.height(4.dp))
    Text(
        "ხაზზე გასასვლელად ატვირთე მანქანის 4 ფოტო. ადმინი დაამტკიცებს.",
        color = muted, style = MaterialTheme.typography.labelSmall
    )
    // The rejection message appears only when the status is "rejected" and a note exists. A
    // rejection with a null note shows the form with no message.
    if (pc.status == "rejected" && pc.note != null) {
        Spacer(Modifier.height(8.dp))
        Text("უარყოფილია: ${pc.note}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(12.dp))

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SIDES.forEach { (key, label) ->
            SidePhotoButton(label, picked = state.checkPhotos[key] != null) {
                // Every key in SIDES has a launcher because both come from the same list. The safe
                // call only satisfies the nullable map lookup.
                launchers[key]?.launch(imageReq)
            }
        }
    }

    Spacer(Modifier.height(14.dp))
    // Submit needs all four side keys present. For example, with front, left and right picked,
    // "back" is missing, so allPicked is false and the button stays disabled. Extra keys in
    // checkPhotos are ignored.
    val allPicked = SIDES.all { state.checkPhotos[it.first] != null }
    // While checkBusy is true, the button shows "..." and is disabled, so a second submit cannot
    // start during an upload.
    PrimaryButton(if (state.checkBusy) "..." else "გაგზავნა", enabled = allPicked && !state.checkBusy, onClick = onSubmit)
}

/**
 * Driver-license photo upload (front mandatory, back optional).
 */
@Composable
fun LicenseSection(
    state: UiState,
    onPick: (isFront: Boolean, uri: Uri) -> Unit,
    onSubmit: () -> Unit
) {
    // Two separate launchers handle the two sides, and the Boolean passed to onPick tells the
    // caller which side was picked: true for front, false for back.
    val front = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> if (uri != null) onPick(true, uri) }
    val back = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> if (uri != null) onPick(false, uri) }
    val imageReq = PickVisualMediaRequest(PickVisualMedia.ImageOnly)

    Text("მართვის მოწმობის ფოტო", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    Spacer(Modifier.height(4.dp))
    Text(
        "ატვირთე მართვის მოწმობა — ნომერი კარგად უნდა ჩანდეს. ერთხელ საჭიროა, ადმინი გადაამოწმებს.",
        color = muted, style = MaterialTheme.typography.labelSmall
    )
    Spacer(Modifier.height(12.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SidePhotoButton("მოწმობის წინა მხარე", picked = state.licenseFront != null) {
            front.launch(imageReq)
        }
        SidePhotoButton("მოწმობის უკანა მხარე (არასავალდ.)", picked = state.licenseBack != null) {
            back.launch(imageReq)
        }
    }
    Spacer(Modifier.height(14.dp))
    // Only licenseFront is required to enable submit. The back photo has no effect on the enabled
    // state.
    PrimaryButton(
        if (state.licenseBusy) "..." else "გაგზავნა",
        enabled = state.licenseFront != null && !state.licenseBusy,
        onClick = onSubmit
    )
}
