/*
 * Runs the driver app in one activity, which draws every screen from a single state flow held by
 * the view model. onCreate calls bootstrap and then builds a Compose tree whose root, App,
 * collects that state and chooses a screen from state.screen. Side effects such as permission
 * prompts, starting or stopping GPS watching and clearing the notice run in LaunchedEffect blocks.
 * Each block is keyed on the field it watches, so it reruns only when that field changes. User
 * actions go back to the view model as method references passed into the screen composables, and
 * the two intent helpers at the end handle map navigation and the dialer.
 */
package ge.nikadigital.flashtaxi.driver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ge.nikadigital.flashtaxi.driver.data.Geo
import ge.nikadigital.flashtaxi.driver.ui.ChatScreen
import ge.nikadigital.flashtaxi.driver.ui.EarningsScreen
import ge.nikadigital.flashtaxi.driver.ui.FinishScreen
import ge.nikadigital.flashtaxi.driver.ui.HomeScreen
import ge.nikadigital.flashtaxi.driver.ui.CodeScreen
import ge.nikadigital.flashtaxi.driver.ui.PhoneScreen
import ge.nikadigital.flashtaxi.driver.ui.MenuScreen
import ge.nikadigital.flashtaxi.driver.ui.PayoutScreen
import ge.nikadigital.flashtaxi.driver.ui.RegisterScreen
import ge.nikadigital.flashtaxi.driver.ui.RideScreen
import ge.nikadigital.flashtaxi.driver.ui.SupportScreen
import ge.nikadigital.flashtaxi.driver.ui.theme.BgApp
import ge.nikadigital.flashtaxi.driver.ui.theme.FlashTheme
import ge.nikadigital.flashtaxi.driver.ui.theme.card2
import kotlinx.coroutines.delay

/**
 * Driver app host activity.
 *
 * The whole UI — every screen of the flow — is in [App] below: a single
 * `when(state.screen)` over plain Composables.
 */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels() delegate scopes this to the activity, so the same instance and its state
     * survive configuration changes; the first access is the bootstrap call.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including recreation after a rotation. The view model from
        // viewModels() survives that, so bootstrap returns early once the state is past Loading.
        vm.bootstrap()
        setContent {
            FlashTheme {
                Surface(Modifier.fillMaxSize(), color = BgApp) {
                    App(vm)
                }
            }
        }
    }

    // DriveService and FlashMessagingService stay quiet while the app is visible.
    override fun onStart() { super.onStart(); AppState.inForeground = true }
    /**
     * The flag is cleared before super.onStop(), mirroring onStart, which sets it after
     * super.onStart().
     */
    override fun onStop() { AppState.inForeground = false; super.onStop() }
}

// ── Root ────────────────────────────────────────────────────────────

@Composable
private fun App(vm: AppViewModel) {
    // Collection pauses while the lifecycle is below STARTED, so s can lag behind the flow in the
    // background; each recomposition reads the current snapshot.
    val s by vm.state.collectAsStateWithLifecycle()
    // This is the activity context, captured by the permission callbacks and passed to the intent
    // helpers.
    val ctx = LocalContext.current

    // "While the app is open" location permission — first light on Home.
    val askLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean -> if (granted) { vm.pushLocationOnce(); if (vm.state.value.online) DriveService.start(ctx) } }

    // Android 13+ requires a notification runtime permission; the result is ignored.
    val askNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Ask for the notification permission once the driver goes online.
    LaunchedEffect(s.online) {
        // The key is s.online, so this reruns only when online flips; going offline does nothing,
        // and each return to online repeats the check.
        if (s.online) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The permission is checked first so that an already granted permission never
                // brings up the system dialog again.
                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                if (!granted) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Prompt the instant the map opens (or is back on screen) without a location
    // permission. The permission result above starts the fix + heartbeat service.
    LaunchedEffect(s.screen) {
        // Keyed on s.screen, so after a denial the prompt does not repeat until the screen leaves
        // Home and returns. The result callback above reads vm.state.value.online, the latest
        // value at the moment the result arrives, to decide whether to start DriveService.
        if (s.screen == Screen.Home && !Geo.hasPermission(ctx)) {
            askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // GPS watching runs while the map or the chat is on screen.
    LaunchedEffect(s.screen) { if (s.screen == Screen.Home || s.screen == Screen.Chat) vm.startWatching() else vm.stopWatching() }

    // Auto-clear the toast notice after 5 seconds.
    LaunchedEffect(s.notice) { if (s.notice != null) { delay(5000); vm.clearNotice() } }

    // The Box lets the notice drawn after the when block sit on top of whichever screen is shown,
    // because later children draw above earlier ones.
    Box(Modifier.fillMaxSize()) {
        when (s.screen) {
            Screen.Loading -> Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            Screen.Phone -> PhoneScreen(s, vm::onPhone, vm::submitPhone, vm::startRegister)
            Screen.Code -> CodeScreen(s, vm::onCode, vm::submitCode, vm::backToPhone)
            Screen.Register -> {
                // Copying to a local lets the compiler smart-cast reg to non-null, which it cannot
                // do through the delegated s.
                val reg = s.reg
                if (reg == null) {
                    // no registration state: fall back to the phone screen
                    PhoneScreen(s, vm::onPhone, vm::submitPhone, vm::startRegister)
                } else {
                    RegisterScreen(
                        reg,
                        onText = vm::onRegText,
                        onPhoto = vm::setRegPhoto,
                        onAgree = vm::toggleRegAgree,
                        onBack = vm::regBack,
                        onNext = vm::regNext,
                        onSubmit = vm::submitRegister,
                        onClass = vm::setRegClass,
                    )
                }
            }
            Screen.Home -> {
                // The order sets priority: a finished ride hides an active one, and an active ride
                // hides the idle map. RideScreen and HomeScreen appear only after finished is
                // cleared, through nextAfterFinish. The null check in the same condition guards
                // the !!.
                if (s.finished != null) FinishScreen(s.finished!!, vm::nextAfterFinish)
                else if (s.active != null) RideScreen(
                    state = s,
                    onNavigate = { lat, lng, label -> navigateTo(ctx, lat, lng, label) },
                    onCall = { p -> dial(ctx, p) },
                    onChat = vm::openChat,
                    onArrive = vm::arrive,
                    onPickup = vm::pickup,
                    onComplete = vm::complete,
                    onAskCancel = vm::askCancel,
                    onCancelWith = vm::cancelWith,
                    onDismissCancel = vm::dismissCancel,
                )
                else HomeScreen(
                    state = s,
                    onMenu = vm::openMenu,
                    onToggleOnline = vm::toggleOnline,
                    onClaim = vm::claimOffer,
                    onRefuse = { vm.refuseOffer() },
                    onCheckPick = vm::setCheckPhoto,
                    onCheckSubmit = vm::submitCarPhotos,
                    onLicensePick = vm::setLicensePhoto,
                    onLicenseSubmit = vm::submitLicense,
                    onToggleSurge = vm::toggleSurge,
                )
            }
            // The chat's call action uses the same dial helper as the ride and menu screens.
            Screen.Chat -> ChatScreen(s, vm::closeChat, { p -> dial(ctx, p) }, vm::sendChat)
            Screen.Menu -> MenuScreen(
                state = s,
                onBack = vm::closeMenu,
                onEarnings = vm::openEarnings,
                onPayout = vm::openPayout,
                onSupport = vm::openSupport,
                onCall = { p -> dial(ctx, p) },
                onClass = vm::toggleClass,
                onLogout = vm::logout,
            )
            Screen.Earnings -> EarningsScreen(s, vm::closeMenu)
            // Back from Payout calls openMenu, while back from Earnings calls closeMenu.
            Screen.Payout -> PayoutScreen(s, vm::openMenu, vm::savePayoutDetails, vm::requestPayout)
            // The lambda passes the order id chosen on SupportScreen straight to newSupport.
            Screen.Support -> SupportScreen(s, vm::closeSupport, vm::sendSupport, { orderId -> vm.newSupport(orderId) }, vm::endSupportChat)
        }

        // Small transient toast at the top.
        s.notice?.let { msg ->
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(start = 24.dp, top = 60.dp, end = 24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(card2)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                // The timer LaunchedEffect clears this after 5 seconds. A different notice string
                // changes the key and restarts the timer, but setting the identical string again
                // does not restart it.
                Text(msg, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// ── Intent helpers ────────────────────────────────────────────────────

private fun navigateTo(ctx: Context, lat: Double, lng: Double, label: String) {
    // Prefer Google Maps navigation; fall back to any geo handler.
    val gmaps = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng"))
    // Uri.encode stops spaces or parentheses in the label from breaking the query. The coordinates
    // are Double.toString values, so lat 1.5 and lng 2.25 give geo:1.5,2.25?q=1.5,2.25(label).
    val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})"))
    // startActivity throws when no app handles the scheme. The first failure falls through to the
    // geo intent, and if that also fails the tap does nothing.
    try { ctx.startActivity(gmaps) } catch (t: Throwable) { try { ctx.startActivity(geo) } catch (t2: Throwable) { /* no maps app */ } }
}

/**
 * ACTION_DIAL opens the dialer with the number filled in and does not place the call. The phone
 * string is placed in the tel URI without encoding, and a missing dialer is swallowed like a
 * missing maps app.
 */
private fun dial(ctx: Context, phone: String) {
    try { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) } catch (t: Throwable) { /* no dialer */ }
}
