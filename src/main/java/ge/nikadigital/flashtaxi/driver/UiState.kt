/*
 * Holds, in one immutable value, everything the driver app's screens show: sign-in input, the
 * driver profile and settings, the current offer and trip, rider and support chats, navigation,
 * balance and earnings, payouts, registration, photo and license checks, and surge zones. Every
 * field has a default, so UiState() is the starting point: the Loading screen, offline, with no
 * driver, order or messages. Nullable fields stay null while their item is absent or not yet
 * loaded. Besides the general busy flag, chat, support, payout, photo check and license each have
 * their own busy flag.
 */
package ge.nikadigital.flashtaxi.driver

import android.net.Uri
import ge.nikadigital.flashtaxi.driver.data.ChatMessage
import ge.nikadigital.flashtaxi.driver.data.Config
import ge.nikadigital.flashtaxi.driver.data.Driver
import ge.nikadigital.flashtaxi.driver.data.DriverClass
import ge.nikadigital.flashtaxi.driver.data.EarningsResponse
import ge.nikadigital.flashtaxi.driver.data.Fix
import ge.nikadigital.flashtaxi.driver.data.LedgerItem
import ge.nikadigital.flashtaxi.driver.data.Order
import ge.nikadigital.flashtaxi.driver.data.PayoutResponse
import ge.nikadigital.flashtaxi.driver.data.PhotoCheck
import ge.nikadigital.flashtaxi.driver.data.SupportMessage
import ge.nikadigital.flashtaxi.driver.data.SupportOrder
import ge.nikadigital.flashtaxi.driver.data.SurgeZone
import ge.nikadigital.flashtaxi.driver.data.Today

/**
 * As a data class it gets equals and copy, so a change means copying with only the changed fields,
 * and states with equal fields compare equal. Only canTakeCash and showSurge default to true. The
 * other flags start false. balanceTetri counts whole tetri, so a balance of 1250 is 12.50 lari.
 */
data class UiState(
    val screen: Screen = Screen.Loading,
    val phone: String = "",
    val code: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val driver: Driver? = null,
    val classes: List<DriverClass> = emptyList(),
    val config: Config = Config(),
    val today: Today = Today(),
    val online: Boolean = false,
    val canTakeCash: Boolean = true,
    val myFix: Fix? = null,
    val offer: Order? = null,
    val offerSecondsLeft: Int = 0,
    val active: Order? = null,
    val finished: Order? = null,
    val showCancelSheet: Boolean = false,
    // Rider chat.
    val chatMessages: List<ChatMessage> = emptyList(),
    val chatLoading: Boolean = false,
    val chatBusy: Boolean = false,
    // Support chat.
    val supportMessages: List<SupportMessage> = emptyList(),
    val supportStatus: String? = null,
    val supportOrderId: Int? = null,
    val supportOrders: List<SupportOrder> = emptyList(),
    val supportLoading: Boolean = false,
    val supportBusy: Boolean = false,
    // Navigation: next-turn hint and the route line.
    val navHint: String? = null,
    val navPolyline: String? = null,
    val rerouting: Boolean = false,
    val balanceTetri: Int = 0,
    val transactions: List<LedgerItem> = emptyList(),
    // null until earnings have been loaded.
    val earnings: EarningsResponse? = null,
    val reg: RegState? = null,
    val payout: PayoutResponse? = null,
    val payoutBusy: Boolean = false,
    val payoutError: String? = null,
    val photoCheck: PhotoCheck = PhotoCheck(),
    // Photos captured for the current photo check.
    val checkPhotos: Map<String, Uri> = emptyMap(),
    val checkBusy: Boolean = false,
    val needsLicense: Boolean = false,
    val licenseFront: Uri? = null,
    val licenseBack: Uri? = null,
    val licenseBusy: Boolean = false,
    val notice: String? = null,
    val surgeZones: List<SurgeZone> = emptyList(),
    val showSurge: Boolean = true
)
