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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

import ge.nikadigital.flashtaxi.driver.RegState
import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.classKa
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import ge.nikadigital.flashtaxi.driver.ui.theme.ink
import ge.nikadigital.flashtaxi.driver.ui.theme.muted
import ge.nikadigital.flashtaxi.driver.ui.theme.taxiYellow

private val CLASSES = listOf("economy", "comfort", "comfort_plus", "minivan")

/** Driver sign-up in three steps: person + licence, car + class, licence photos + consent. */
@Composable
fun RegisterScreen(
    reg: RegState,
    onText: (String, String) -> Unit,
    onPhoto: (Boolean, Uri) -> Unit,
    onAgree: () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onSubmit: () -> Unit,
    onClass: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().imePadding()) {
        Row(Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIconButton("‹", onBack); Spacer(Modifier.width(12.dp))
            Column {
                Text("რეგისტრაცია", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text("ნაბიჯი ${reg.step} / 3", color = muted, style = MaterialTheme.typography.labelSmall)
            }
        }

        // Only the fields scroll; the buttons below stay on screen.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (reg.step) {
                1 -> {
                    RegField("სახელი", reg.firstName) { onText("first_name", it) }
                    RegField("გვარი", reg.lastName) { onText("last_name", it) }
                    // Like the phone screen: +995 is fixed, the field keeps the 9 local digits.
                    RegField("ტელეფონი", reg.phone, KeyboardType.Phone, prefix = "+995") { onText("phone", it) }
                    RegField("მართვის მოწმობის ნომერი", reg.licenseNumber) { onText("license_number", it) }
                    RegField("მოწმობის გაცემის თარიღი (წწწწ-თთ-დდ)", reg.licenseIssue) { onText("license_issue", it) }
                    RegField("მოწმობის ვადა (წწწწ-თთ-დდ)", reg.licenseExpiry) { onText("license_expiry", it) }
                    RegField("დაბადების თარიღი (წწწწ-თთ-დდ)", reg.birthDate) { onText("birth_date", it) }
                    RegField("რეფერალური კოდი (არასავალდ.)", reg.referral) { onText("referral", it) }
                }
                2 -> {
                    // Model suggestions for what is typed, fetched after a short pause.
                    var models by remember { mutableStateOf(emptyList<String>()) }
                    LaunchedEffect(reg.carModel) {
                        val q = reg.carModel.trim()
                        if (q.isBlank()) { models = emptyList(); return@LaunchedEffect }
                        delay(300)
                        models = Api.carModels(q).filter { !it.equals(q, ignoreCase = true) }.take(6)
                    }
                    RegField("მანქანის მოდელი", reg.carModel) { onText("car_model", it) }
                    if (models.isNotEmpty()) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(card2)) {
                        models.forEach { name ->
                            Text(
                                name, color = Color.White, style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.fillMaxWidth().clickable { models = emptyList(); onText("car_model", name) }.padding(horizontal = 14.dp, vertical = 10.dp),
                            )
                        }
                    }
                    RegField("სახელმწიფო ნომერი", reg.carPlate) { onText("car_plate", it) }
                    RegField("გამოშვების წელი", reg.carYear, KeyboardType.Number) { onText("car_year", it) }
                    RegField("ფერი", reg.carColor) { onText("car_color", it) }
                    Text("კატეგორია", color = muted, style = MaterialTheme.typography.labelSmall)
                    CLASSES.chunked(2).forEach { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { slug ->
                                val sel = reg.carClass == slug
                                Box(
                                    Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(12.dp))
                                        .background(if (sel) taxiYellow.copy(alpha = 0.12f) else card2)
                                        .border(1.dp, if (sel) taxiYellow else MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                                        .selectable(selected = sel, role = Role.RadioButton) { onClass(slug) },
                                    contentAlignment = Alignment.Center,
                                ) { Text(classKa(slug), color = if (sel) taxiYellow else Color.White, style = MaterialTheme.typography.bodyMedium) }
                            }
                        }
                    }
                }
                else -> {
                    // One picker per side, so each result knows which side it is.
                    val front = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> if (uri != null) onPhoto(true, uri) }
                    val back = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> if (uri != null) onPhoto(false, uri) }
                    val imageReq = PickVisualMediaRequest(PickVisualMedia.ImageOnly)
                    Text("ატვირთე მართვის მოწმობის ფოტოები — ნომერი კარგად უნდა ჩანდეს.", color = muted, style = MaterialTheme.typography.bodyMedium)
                    SidePhotoButton("მოწმობის წინა მხარე", reg.frontUri != null) { front.launch(imageReq) }
                    SidePhotoButton("მოწმობის უკანა მხარე", reg.backUri != null) { back.launch(imageReq) }
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .toggleable(value = reg.agree, role = Role.Checkbox) { onAgree() }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = reg.agree, onCheckedChange = null,
                            colors = CheckboxDefaults.colors(checkedColor = taxiYellow, checkmarkColor = ink, uncheckedColor = muted))
                        Spacer(Modifier.width(10.dp))
                        Text("ვეთანხმები წესებს და პერსონალური მონაცემების დამუშავებას", color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Sheet {
            reg.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SecondaryButton("უკან", Modifier.width(110.dp), onClick = onBack)
                if (reg.step < 3) PrimaryButton("შემდეგი", Modifier.weight(1f), onClick = onNext)
                else PrimaryButton(if (reg.busy) "..." else "გაგზავნა", Modifier.weight(1f), enabled = !reg.busy, onClick = onSubmit)
            }
        }
    }
}

@Composable
private fun RegField(label: String, value: String, kb: KeyboardType = KeyboardType.Text, prefix: String? = null, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = prefix?.let { p -> { Text(p, color = Color.White, style = MaterialTheme.typography.titleMedium) } },
        keyboardOptions = KeyboardOptions(keyboardType = kb),
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = taxiYellow,
            focusedBorderColor = taxiYellow, unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            focusedLabelColor = taxiYellow, unfocusedLabelColor = muted),
    )
}
