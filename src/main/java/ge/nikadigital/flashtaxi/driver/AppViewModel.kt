/*
 * Keeps the driver app's whole UI state in one StateFlow of UiState and changes it only through
 * copy-based updates, which the screens observe. Most actions follow one pattern: read the token,
 * set a busy flag, launch a coroutine in viewModelScope, call Api, then map Result.Ok or
 * Result.Err back into state. startWatching runs four loops in parallel over the shared state:
 * order polling, location and navigation, a one-second offer countdown, and surge zones. logout
 * and stopWatching cancel those loops. The chat and support screens each run their own polling
 * job, which ends once the screen changes.
 */
package ge.nikadigital.flashtaxi.driver

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ge.nikadigital.flashtaxi.driver.data.Api
import ge.nikadigital.flashtaxi.driver.data.Geo
import ge.nikadigital.flashtaxi.driver.data.NavStep
import ge.nikadigital.flashtaxi.driver.data.Order
import ge.nikadigital.flashtaxi.driver.data.SupportThread
import ge.nikadigital.flashtaxi.driver.data.TokenStore
import ge.nikadigital.flashtaxi.driver.data.formatDistance
import ge.nikadigital.flashtaxi.driver.ui.offRouteMeters
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** მძღოლის აპის მთავარი ViewModel. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Persists the token and the surge-layer preference, so the initial state below takes
     * showSurge from storage and the preference survives a restart.
     */
    internal val store = TokenStore(app)
    /**
     * Single source of truth for the UI; methods change it through update, logout replaces it
     * outright, and state exposes it read-only.
     */
    internal val _state = MutableStateFlow(UiState(showSurge = store.showSurge))
    val state: StateFlow<UiState> = _state

    /**
     * Speaks navigation instructions; it is reset by logout and stopWatching and shut down in
     * onCleared.
     */
    private val navVoice = NavVoice(app)

    fun bootstrap() {
        // Activity recreation calls this again; a state past Loading is already restored.
        if (_state.value.screen != Screen.Loading) return
        // A missing token sends the user to phone entry; a stored one starts a session restore.
        val token = store.token
        if (token == null) {
            _state.update { it.copy(screen = Screen.Phone) }
        } else {
            // შენახული სესიის აღდგენა
            viewModelScope.launch {
                // A stored token is checked against the server; only an "unauthorized" error clears
                // it, any other error still opens Home with the token kept.
                loadMe(token, getApplication())
            }
        }
    }

    /**
     * Reads the token fresh on every call, so once logout clears the store, every action that
     * starts with `t() ?: return` does nothing.
     */
    private fun t(): String? = store.token

    // ── Auth ────────────────────────────────────────────────────────────────
    fun onPhone(v: String) = _state.update { it.copy(phone = v.filter(Char::isDigit).take(9), error = null) }
    /**
     * Like onPhone above (digits only, at most 9), this keeps only digits and at most 6 of them,
     * e.g. "12 34-567" becomes "123456"; every edit clears the current error.
     */
    fun onCode(v: String) = _state.update { it.copy(code = v.filter(Char::isDigit).take(6), error = null) }

    /**
     * Because onPhone caps input at 9 digits, the length check means exactly 9 are required; the
     * +995 prefix is added before handing off to the suspend overload.
     */
    fun submitPhone() {
        val phone = _state.value.phone
        if (phone.length < 9) { _state.update { it.copy(error = "შეიყვანე 9-ნიშნა ნომერი") }; return }
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch { submitPhone("+995$phone") }
    }

    /**
     * Accepts 4 to 6 digits; the state snapshot is taken before launching, so later keystrokes
     * cannot change what is sent.
     */
    fun submitCode() {
        val s = _state.value
        if (s.code.length < 4) { _state.update { it.copy(error = "შეიყვანე კოდი") }; return }
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch { submitCode(s) }
    }

    /**
     * Clears the code so that the next visit to the code screen starts empty.
     */
    fun backToPhone() = _state.update { it.copy(screen = Screen.Phone, code = "", error = null) }

    // ── რეგისტრაცია ──
    fun startRegister() = _state.update { it.copy(screen = Screen.Register, reg = RegState()) }
    /**
     * Drops the whole RegState, so any data entered in the form is lost; startRegister always
     * begins from a fresh RegState.
     */
    fun cancelRegister() = _state.update { it.copy(screen = Screen.Phone, reg = null, error = null) }

    /**
     * Does nothing when reg is null, so edits arriving after a cancel or a successful submit are
     * ignored rather than recreating the form.
     */
    private fun editReg(block: (RegState) -> RegState) = _state.update { s ->
        s.reg?.let { s.copy(reg = block(it)) } ?: s
    }
    /**
     * Each key maps to one field with its own length cap. License number and plate are uppercased;
     * phone and year keep digits only, e.g. "20a19x" becomes "2019". An unknown key changes no
     * field but still clears the error.
     */
    fun onRegText(key: String, v: String) = editReg { r ->
        when (key) {
            "first_name" -> r.copy(firstName = v.take(60))
            "last_name" -> r.copy(lastName = v.take(60))
            "phone" -> r.copy(phone = v.filter(Char::isDigit).take(9))
            "license_number" -> r.copy(licenseNumber = v.uppercase().take(40))
            "license_issue" -> r.copy(licenseIssue = v.take(10))
            "license_expiry" -> r.copy(licenseExpiry = v.take(10))
            "birth_date" -> r.copy(birthDate = v.take(10))
            "referral" -> r.copy(referral = v.take(40))
            "car_model" -> r.copy(carModel = v.take(60))
            "car_plate" -> r.copy(carPlate = v.uppercase().take(16))
            "car_year" -> r.copy(carYear = v.filter(Char::isDigit).take(4))
            "car_color" -> r.copy(carColor = v.take(30))
            else -> r
        }.copy(error = null)
    }
    fun setRegClass(slug: String) = editReg { it.copy(carClass = slug) }
    fun toggleRegAgree() = editReg { it.copy(agree = !it.agree) }
    /**
     * front = true fills the license front slot; false fills the back slot.
     */
    fun setRegPhoto(front: Boolean, uri: Uri) = editReg {
        if (front) it.copy(frontUri = uri) else it.copy(backUri = uri)
    }

    /**
     * At step 1 or below, going back leaves registration entirely through cancelRegister and
     * discards the form.
     */
    fun regBack() {
        val r = _state.value.reg ?: return
        if (r.step <= 1) cancelRegister() else editReg { it.copy(step = it.step - 1) }
    }

    /** ფრონტ-ვალიდაცია ბიჯ-ბიჯ — შეცდომაზე აფიქსირდება იმსვე ბიჯზე, ფორმა არ იკარგება. */
    fun regNext() {
        // Only steps 1 and 2 have checks. They run in order and only the first failing message is
        // shown; any other step advances without validation.
        val r = _state.value.reg ?: return
        val err = when (r.step) {
            1 -> when {
                r.firstName.isBlank() || r.lastName.isBlank() -> "შეავსე სახელი და გვარი"
                r.phone.length < 9 -> "შეიყვანე 9-ნიშნა ნომერი"
                r.licenseNumber.isBlank() -> "შეიყვანე მოწმობის ნომერი"
                else -> null
            }
            2 -> when {
                r.carModel.isBlank() -> "შეიყვანე მანქანის მოდელი"
                r.carPlate.isBlank() -> "შეიყვანე მანქანის ნომერი"
                else -> null
            }
            else -> null
        }
        // On error the step is unchanged, so the user stays on the same page with the form intact.
        if (err != null) { editReg { it.copy(error = err) }; return }
        editReg { it.copy(step = it.step + 1) }
    }

    fun submitRegister() {
        val r = _state.value.reg ?: return
        // Only the front license photo and agreement are mandatory here; the back photo is
        // optional.
        if (r.frontUri == null) { editReg { it.copy(error = "ატვირთეთ მოწმობის წინა მხარე") }; return }
        if (!r.agree) { editReg { it.copy(error = "დაეთანხმე პირობებს") }; return }
        editReg { it.copy(busy = true) }
        viewModelScope.launch {
            val cr = getApplication<Application>().contentResolver
            // listOfNotNull drops photos that are missing or that downscaleJpeg cannot read, so
            // the request goes out with whatever decoded.
            val photos = listOfNotNull(
                registerPhoto(cr, "license_front", r.frontUri),
                registerPhoto(cr, "license_back", r.backUri),
            )
            // Blank optional fields are omitted instead of sent empty. The phone gets the +995
            // prefix. car_year is not trimmed because it holds only digits.
            val fields = buildMap {
                put("first_name", r.firstName.trim()); put("last_name", r.lastName.trim())
                put("phone", "+995${r.phone}"); put("license_number", r.licenseNumber.trim())
                if (r.licenseIssue.isNotBlank()) put("license_issue", r.licenseIssue.trim())
                if (r.licenseExpiry.isNotBlank()) put("license_expiry", r.licenseExpiry.trim())
                if (r.birthDate.isNotBlank()) put("birth_date", r.birthDate.trim())
                if (r.referral.isNotBlank()) put("referral_code", r.referral.trim())
                put("car_model", r.carModel.trim()); put("car_plate", r.carPlate.trim())
                if (r.carYear.isNotBlank()) put("car_year", r.carYear)
                if (r.carColor.isNotBlank()) put("car_color", r.carColor.trim())
                put("car_class", r.carClass)
            }
            // Success leaves registration, returning to phone entry with a notice; an error keeps
            // the form and clears busy so the user can retry.
            when (val res = Api.register(fields, photos)) {
                is Api.Result.Ok -> _state.update {
                    it.copy(screen = Screen.Phone, reg = null,
                        notice = "განაცხადი გაიგზავნა — დაელოდე დამტკიცებას")
                }
                is Api.Result.Err -> editReg { it.copy(busy = false, error = res.message) }
            }
        }
    }

    /** ფოტოს დაპატარავება — ვერ წაიკითხა → გამოტოვე. */
    private fun registerPhoto(cr: ContentResolver, part: String, uri: Uri?): Api.Photo? {
        if (uri == null) return null
        val bytes = downscaleJpeg(cr, uri) ?: return null
        // The part name doubles as the file name, e.g. "license_back" becomes "license_back.jpg".
        return Api.Photo(part, "$part.jpg", "image/jpeg", bytes)
    }
    fun logout() {
        // The token is taken before store.clear, so push unregistering and the server logout still
        // receive the old value, which may be null.
        val tok = t()
        tok?.let(Push::unregister)
        viewModelScope.launch { logout(tok) }
        store.clear()
        stopWatching()
        OfferSound.stop()
        navVoice.reset()
        DriveService.stop(getApplication())
        // The state is replaced rather than updated, so no field from the previous session
        // survives.
        _state.value = UiState(screen = Screen.Phone)
    }

    override fun onCleared() {
        navVoice.shutdown()
        super.onCleared()
    }

    /**
     * Errors are ignored; an empty class list from the server keeps the current one rather than
     * wiping the selection.
     */
    fun refreshMe() {
        val tok = t() ?: return
        viewModelScope.launch {
            when (val r = Api.me(tok)) {
                is Api.Result.Ok -> _state.update {
                    it.copy(balanceTetri = r.data.driver.balance_tetri, classes = r.data.classes.ifEmpty { it.classes },
                            online = r.data.driver.is_online,
                            photoCheck = r.data.photo_check, today = r.data.today, config = r.data.config,
                            needsLicense = r.data.needs_license)
                }
                else -> Unit
            }
        }
    }

    /**
     * Photos are keyed by side, so picking the same side again replaces the earlier URI.
     */
    fun setCheckPhoto(side: String, uri: Uri) = _state.update { it.copy(checkPhotos = it.checkPhotos + (side to uri)) }

    fun setLicensePhoto(front: Boolean, uri: Uri) = _state.update {
        if (front) it.copy(licenseFront = uri) else it.copy(licenseBack = uri)
    }

    /**
     * Front photo required, back optional; the snapshot s fixes which URIs are uploaded even if
     * the user picks again meanwhile.
     */
    fun submitLicense() {
        val tok = t() ?: return
        val s = _state.value
        val front = s.licenseFront
        if (front == null) { _state.update { it.copy(notice = "ატვირთეთ მოწმობის წინა მხარე") }; return }
        _state.update { it.copy(licenseBusy = true) }
        viewModelScope.launch {
            val cr = getApplication<Application>().contentResolver
            val photos = buildList {
                downscaleJpeg(cr, front)?.let { add(Api.Photo("license_front", "front.jpg", "image/jpeg", it)) }
                s.licenseBack?.let { uri -> downscaleJpeg(cr, uri)?.let { add(Api.Photo("license_back", "back.jpg", "image/jpeg", it)) } }
            }
            // Reached when no picked photo could be decoded; the upload is skipped and busy is
            // cleared with a retry notice.
            if (photos.isEmpty()) {
                _state.update { it.copy(licenseBusy = false, notice = "ფოტო ვერ წაიკითხა, სცადე ხელახლა") }
                return@launch
            }
            when (val r = Api.uploadLicense(tok, photos)) {
                is Api.Result.Ok -> _state.update {
                    // Success clears needsLicense and both picked URIs, so the prompt disappears.
                    it.copy(needsLicense = false, licenseBusy = false, licenseFront = null, licenseBack = null,
                        notice = "მოწმობის ფოტო აიტვირთა")
                }
                is Api.Result.Err -> _state.update { it.copy(licenseBusy = false, notice = r.message) }
            }
        }
    }

    fun submitCarPhotos() {
        val tok = t() ?: return
        val photos = _state.value.checkPhotos
        val sides = listOf("front", "left", "right", "back")
        // All four sides must be picked before anything is decoded or sent.
        if (sides.any { photos[it] == null }) {
            _state.update { it.copy(notice = "ატვირთეთ ოთხივე ფოტო") }
            return
        }
        _state.update { it.copy(checkBusy = true) }
        viewModelScope.launch {
            val cr = getApplication<Application>().contentResolver
            // mapNotNull keeps the front, left, right, back order; if any side fails to decode,
            // the size check below aborts the whole upload.
            val parts = sides.mapNotNull { side ->
                photos[side]?.let { uri -> downscaleJpeg(cr, uri)?.let { Api.Photo("car_$side", "$side.jpg", "image/jpeg", it) } }
            }
            if (parts.size < 4) {
                _state.update { it.copy(checkBusy = false, notice = "ფოტო ვერ წაიკითხა, სცადე ხელახლა") }
                return@launch
            }
            when (val r = Api.submitPhotoCheck(tok, parts)) {
                is Api.Result.Ok -> _state.update {
                    it.copy(checkBusy = false, photoCheck = r.data.photo_check, checkPhotos = emptyMap(),
                            notice = "ფოტოები გაიგზავნა — დაელოდე ადმინის დადასტურებას")
                }
                is Api.Result.Err -> _state.update { it.copy(checkBusy = false, notice = r.message) }
            }
        }
    }

    fun toggleOnline() {
        val tok = t() ?: return
        // The target comes from current state, but the stored value afterwards is whatever the
        // server reports in r.data.online.
        val target = !_state.value.online
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            when (val r = Api.setOnline(tok, target)) {
                is Api.Result.Ok -> {
                    _state.update { it.copy(busy = false, online = r.data.online) }
                    // Going offline needs nothing here: the service stops itself.
                    if (r.data.online) DriveService.start(getApplication())
                }
                is Api.Result.Err -> _state.update { it.copy(busy = false, error = r.message) }
            }
        }
    }

    /** მდებარეობის ერთჯერადი გაგზავნა. */
    fun pushLocationOnce() {
        val tok = t() ?: return
        viewModelScope.launch {
            // Falls back to Geo.live when Geo.quick returns nothing, and gives up quietly if both
            // return null.
            val fix = Geo.quick(getApplication()) ?: Geo.live(getApplication(), 10_000) ?: return@launch
            _state.update { it.copy(myFix = fix) }
            Api.sendLocation(tok, fix.lat, fix.lng, fix.heading)
        }
    }

    // ── ფონური ციკლები: შეკვეთები, GPS/ნავიგაცია, შეთავაზების ტაიმერი, ზონები ──
    private var watchJob: Job? = null
    /**
     * Each loop's Job is kept so stopWatching can cancel it; only watchJob is checked to detect an
     * existing start.
     */
    private var locationJob: Job? = null
    private var timerJob: Job? = null
    private var surgeJob: Job? = null

    fun startWatching() {
        if (watchJob?.isActive == true) return
        watchJob = viewModelScope.launch {
            // Polls immediately, then every 7 s; while a photo check is required, the profile is
            // refreshed on each cycle too.
            pollOnce()
            while (true) {
                // ფოტო-შემოწმების მოლოდინში პროფილიც განახლდეს
                if (_state.value.photoCheck.required) refreshMe()
                delay(7_000)
                pollOnce()
            }
        }
        // GPS ცალკე ციკლში: აქტიური შეკვეთისას ყოველ 5წ, სხვა დროს ყოველ 12წ; ხაზზე არყოფნისას არაფერი იგზავნება.
        locationJob = viewModelScope.launch {
            while (true) {
                // While offline, no fix is taken and nothing is sent, but the loop keeps ticking
                // so it resumes once online.
                if (_state.value.online) {
                    val fix = Geo.quick(getApplication()) ?: Geo.live(getApplication(), 8_000)
                    if (fix != null) {
                        _state.update { it.copy(myFix = fix) }
                        val tok = t()
                        if (tok != null) Api.sendLocation(tok, fix.lat, fix.lng, fix.heading)
                        val a = _state.value.active
                        // Navigation is requested only with both an active order and a token.
                        if (a != null && tok != null) {
                            // მარშრუტიდან 60მ-ზე მეტად გადახვევა → ხელახალი მარშრუტი
                            val poly = _state.value.navPolyline
                            // A deviation over 60 m only sets the rerouting flag; the nav request
                            // runs on every tick anyway. The flag clears only after a successful
                            // nav response.
                            if (poly != null && !_state.value.rerouting && offRouteMeters(fix.lat, fix.lng, poly) > 60.0) {
                                _state.update { it.copy(rerouting = true) }
                            }
                            // The target is the destination when status is "riding" and both
                            // destination coordinates exist; any other case steers to pickup.
                            val toDest = a.status == "riding" && a.dest_lat != null && a.dest_lng != null
                            val tLat = if (toDest) a.dest_lat!! else a.pickup_lat
                            val tLng = if (toDest) a.dest_lng!! else a.pickup_lng
                            when (val nr = Api.nav(tok, fix.lat, fix.lng, tLat, tLng)) {
                                is Api.Result.Ok -> {
                                    // If the response has no polyline, the previous one is kept so
                                    // the map line does not vanish.
                                    _state.update {
                                        it.copy(navHint = navHintOf(nr.data.steps),
                                                navPolyline = nr.data.polyline ?: it.navPolyline, rerouting = false)
                                    }
                                    navVoice.speak(navSpeakOf(nr.data.steps))
                                }
                                is Api.Result.Err -> Unit
                            }
                        } else if (a == null && (_state.value.navHint != null || _state.value.navPolyline != null)) {
                            // The condition makes this clean-up run once after an order ends
                            // instead of on every tick.
                            _state.update { it.copy(navHint = null, navPolyline = null, rerouting = false) }
                            navVoice.reset()
                        }
                    }
                }
                // The interval is chosen after the work, using the active order as it stands then:
                // 5 s with an order, otherwise 12 s.
                val delayMs = if (_state.value.active != null) 5_000L else 12_000L
                delay(delayMs)
            }
        }
        // Counts down only while an offer is shown without an active order. From 1 the next value
        // is 0, which triggers an auto refuse. pollOnce also overwrites the counter from
        // OfferClock every cycle.
        timerJob = viewModelScope.launch {
            while (true) {
                delay(1_000)
                val s = _state.value
                if (s.offer != null && s.active == null) {
                    val next = s.offerSecondsLeft - 1
                    if (next <= 0) refuseOffer(auto = true) else _state.update { it.copy(offerSecondsLeft = next) }
                }
            }
        }
        // ზონების განახლება ყოველ 30წ
        surgeJob = viewModelScope.launch {
            while (true) {
                // The loop keeps running while the layer is hidden; it only skips the request.
                if (_state.value.showSurge) pollSurge()
                delay(30_000)
            }
        }
    }

    private suspend fun pollSurge() {
        val tok = t() ?: return
        when (val r = Api.surgeZones(tok)) {
            is Api.Result.Ok -> _state.update {
                // A server-side disabled flag empties the zone list even when the user has the
                // layer on.
                it.copy(surgeZones = if (r.data.enabled) r.data.zones else emptyList())
            }
            else -> Unit // ზონური ფენა არაკრიტიკულია — 30წ-ში ისევ ეცდები
        }
    }

    /**
     * The preference is persisted first. Turning the layer off drops the zones at once; turning it
     * on keeps the old ones until the fetch returns.
     */
    fun toggleSurge() {
        val next = !_state.value.showSurge
        store.showSurge = next
        _state.update { it.copy(showSurge = next, surgeZones = if (next) it.surgeZones else emptyList()) }
        // ჩართვისას ზონები მაშინვე ჩაიტვირთოს
        if (next) viewModelScope.launch { pollSurge() }
    }

    /**
     * Nulls each job after cancelling so a later startWatching can start all four again; chat and
     * support jobs are not touched.
     */
    fun stopWatching() { watchJob?.cancel(); watchJob = null; locationJob?.cancel(); locationJob = null; timerJob?.cancel(); timerJob = null; surgeJob?.cancel(); surgeJob = null; navVoice.reset() }

    private suspend fun pollOnce() {
        val tok = t() ?: return
        when (val r = Api.cityOrders(tok)) {
            is Api.Result.Ok -> {
                val active: Order? = r.data.active
                val s0 = _state.value
                val current = s0.offer
                // If the shown offer is still listed, it stays so its countdown continues;
                // otherwise the first listed item is offered.
                val stillThere = current != null && r.data.items.any { it.id == current.id }
                // No offer is shown while a ride is active or the server reports the driver
                // offline.
                val offer = if (active == null && r.data.online) (if (stillThere) current else r.data.items.firstOrNull()) else null
                var secs = 0
                var shown = offer
                if (offer != null) {
                    // Remaining time comes from OfferClock per offer id, with the
                    // server-configured timer length, so it survives polling cycles.
                    secs = OfferClock.secondsLeft(getApplication(), offer.id, s0.config.offer_timer_s)
                    // დრო ამოწურულია — სერვერს ვატყობინებთ და შეთავაზებას ვხსნით
                    if (secs <= 0) {
                        // The expire call runs in its own coroutine, so this poll does not wait
                        // for it.
                        viewModelScope.launch { Api.orderAction(tok, offer.id, "expire") }
                        OfferClock.clear(getApplication(), offer.id)
                        shown = null
                    }
                }
                _state.update {
                    it.copy(online = r.data.online, canTakeCash = r.data.can_take_cash,
                            balanceTetri = r.data.balance_tetri, active = active, offer = shown,
                            offerSecondsLeft = if (shown == null) 0 else secs)
                }
                // Pruned after every successful poll.
                OfferClock.prune(getApplication())
            }
            is Api.Result.Err -> { if (r.code == "unauthorized") logout() }
        }
        // Runs after both success and error, so sound always matches the latest state.
        syncOfferSound()
    }

    /** შეთავაზების ხმა მხოლოდ მაშინ, როცა შეთავაზება არის და აქტიური შეკვეთა არა;
     *  შეთავაზების გარეშე მისი შეტყობინებაც იშლება. */
    internal fun syncOfferSound() {
        val s = _state.value
        // The sound plays only while an offer is shown and no ride is active.
        if (s.offer != null && s.active == null) OfferSound.start(getApplication())
        else OfferSound.stop()
        // The alert is cancelled only when there is no offer; with an offer and an active ride,
        // the sound stops but the alert stays.
        if (s.offer == null) {
            OfferAlert.cancel(getApplication())
        }
    }

    fun claimOffer() {
        val tok = t() ?: return
        val offer = _state.value.offer ?: return
        // The offer clock is cleared before the claim request; the offer is dropped whatever the
        // claim result.
        OfferClock.clear(getApplication(), offer.id)
        _state.update { it.copy(busy = true) }
        viewModelScope.launch { claimOffer(tok, offer) }
    }

    fun refuseOffer(auto: Boolean = false) {
        val tok = t() ?: return
        val offer = _state.value.offer ?: return
        OfferClock.clear(getApplication(), offer.id)
        // The offer is cleared locally and the sound synced before the refuse request; the
        // request's result is not checked.
        _state.update { it.copy(offer = null, offerSecondsLeft = 0) }
        syncOfferSound()
        viewModelScope.launch { Api.orderAction(tok, offer.id, "refuse") }
        // Only timer-driven refusals show a notice.
        if (auto) _state.update { it.copy(notice = "დრო ამოიწურა — შეთავაზება გადავიდა") }
    }

    fun arrive() = rideAction("arrive")
    fun pickup() = rideAction("pickup")
    /**
     * Shared by arrive and pickup; on success the server's returned order replaces active, so
     * status and UI advance together.
     */
    private fun rideAction(action: String) {
        val tok = t() ?: return
        val active = _state.value.active ?: return
        viewModelScope.launch {
            when (val r = Api.orderAction(tok, active.id, action)) {
                is Api.Result.Ok -> _state.update { it.copy(active = r.data.order, error = null) }
                is Api.Result.Err -> _state.update { it.copy(error = r.message) }
            }
        }
    }

    fun complete() {
        val tok = t() ?: return
        val active = _state.value.active ?: return
        // busy is set before handing off to the suspend overload that finishes the ride.
        _state.update { it.copy(busy = true) }
        viewModelScope.launch { complete(tok, active) }
    }

    fun askCancel() = _state.update { it.copy(showCancelSheet = true) }
    fun dismissCancel() = _state.update { it.copy(showCancelSheet = false) }
    /**
     * Like complete, this needs an active order and a token and sets busy before launching.
     */
    fun cancelWith(reason: String) {
        val tok = t() ?: return
        val active = _state.value.active ?: return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch { cancelWith(tok, active, reason) }
    }

    fun nextAfterFinish() = _state.update { it.copy(finished = null) }

    // ── ჩატი აქტიურ შეკვეთაზე ──
    private var chatJob: Job? = null
    /**
     * Message cursor for incremental chat loads; a reset sets it back to 0.
     */
    internal var lastMsgId = 0

    fun openChat() {
        // Chat exists only for an active order.
        if (_state.value.active == null) return
        _state.update { it.copy(screen = Screen.Chat, error = null) }
        loadChat(reset = true)
        startChatPolling()
    }

    fun closeChat() {
        chatJob?.cancel(); chatJob = null
        _state.update { it.copy(screen = Screen.Home, error = null) }
    }

    /**
     * The first poll waits 3 s because openChat already loaded once. Polling stops on leaving the
     * Chat screen or when the order ends.
     */
    private fun startChatPolling() {
        chatJob?.cancel()
        chatJob = viewModelScope.launch {
            while (true) {
                delay(3_000)
                if (_state.value.screen != Screen.Chat || _state.value.active == null) break
                loadChat(reset = false)
            }
        }
    }

    /** ახალი შეტყობინებები lastMsgId-ის შემდეგ. */
    fun loadChat(reset: Boolean = false) {
        val tok = t() ?: return
        val order = _state.value.active ?: return
        // A reset empties the list and the cursor together, so the next load fetches the whole
        // thread.
        if (reset) { lastMsgId = 0; _state.update { it.copy(chatMessages = emptyList(), chatLoading = true) } }
        viewModelScope.launch { loadChat(tok, order.id) }
    }

    fun sendChat(text: String) {
        val msg = text.trim()
        val tok = t() ?: return
        val order = _state.value.active ?: return
        // Trimmed blank text is ignored, and chatBusy blocks a second send while one is in flight.
        if (msg.isBlank() || _state.value.chatBusy) return
        _state.update { it.copy(chatBusy = true) }
        viewModelScope.launch { sendChat(tok, order.id, msg) }
    }

    // ── მხარდაჭერის ჩატი ──
    private var supportJob: Job? = null

    fun openSupport() {
        _state.update { it.copy(screen = Screen.Support, error = null) }
        loadSupport(reset = true)
        startSupportPolling()
    }

    fun closeSupport() {
        supportJob?.cancel(); supportJob = null
        // Support is reached from the menu, so closing it returns there.
        _state.update { it.copy(screen = Screen.Menu, error = null) }
    }

    /** ნავიგაციის მინიშნება: შემდეგი მანევრი და მანძილი მიმდინარე ბიჯის ბოლომდე. */
    private fun navHintOf(steps: List<NavStep>): String? = when {
        // Shows the next maneuver with the distance left on the current step, e.g. steps [current
        // 350 m, "Turn left"] give "Turn left · " plus formatDistance(350). A single step shows
        // its own text.
        steps.size >= 2 -> steps[1].text + " \u00b7 " + formatDistance(steps[0].distance_m)
        steps.size == 1 -> steps[0].text
        else -> null
    }

    /**
     * Uses the same step choice as navHintOf but leaves out the distance.
     */
    private fun navSpeakOf(steps: List<NavStep>): String? = when {
        steps.size >= 2 -> steps[1].text
        steps.size == 1 -> steps[0].text
        else -> null
    }

    private fun startSupportPolling() {
        supportJob?.cancel()
        supportJob = viewModelScope.launch {
            while (true) {
                delay(4_000)
                // Polls every 4 s and stops on leaving Support or once the token is gone.
                if (_state.value.screen != Screen.Support || t() == null) break
                loadSupport(reset = false)
            }
        }
    }

    /**
     * Copies the thread's messages, status, linked order id and recent orders into state.
     */
    internal fun withSupport(s: UiState, t: SupportThread): UiState =
        s.copy(supportMessages = t.messages, supportStatus = t.status, supportOrderId = t.order_id, supportOrders = t.recent_orders)

    fun loadSupport(reset: Boolean = false) {
        val tok = t() ?: return
        if (reset) _state.update { it.copy(supportLoading = true) }
        viewModelScope.launch { loadSupport(tok) }
    }

    fun sendSupport(text: String) {
        val msg = text.trim()
        val tok = t() ?: return
        // Same guard as sendChat: blank text or a pending support call is ignored.
        if (msg.isBlank() || _state.value.supportBusy) return
        _state.update { it.copy(supportBusy = true) }
        viewModelScope.launch { sendSupport(tok, msg) }
    }

    fun endSupportChat() {
        val tok = t() ?: return
        if (_state.value.supportBusy) return
        _state.update { it.copy(supportBusy = true) }
        viewModelScope.launch { endSupportChat(tok) }
    }

    /** ახალი მიმართვის გახსნა, სურვილისამებრ შეკვეთაზე მიბმული. */
    fun newSupport(orderId: Int? = null) {
        // supportBusy keeps this from overlapping with a send or end request.
        val tok = t() ?: return
        if (_state.value.supportBusy) return
        _state.update { it.copy(supportBusy = true) }
        viewModelScope.launch { newSupport(tok, orderId) }
    }

    /** ოპტიმისტური ცვლილება: ჯერ ეკრანზე, მერე სერვერზე; შეცდომისას ძველი სია ბრუნდება. */
    fun toggleClass(slug: String) {
        val tok = t() ?: return
        val current = _state.value.classes
        // Example: with A on and B off, toggling A leaves none enabled, so it is rejected with a
        // notice. current is kept so a failure can restore it.
        val wanted = current.map { if (it.slug == slug) it.copy(enabled = !it.enabled) else it }
        if (wanted.none { it.enabled }) { _state.update { it.copy(notice = "მინიმუმ ერთი კატეგორია უნდა იყოს ჩართული") }; return }
        _state.update { it.copy(classes = wanted) }
        viewModelScope.launch { toggleClass(tok, wanted, current) }
    }

    fun openMenu() { _state.update { it.copy(screen = Screen.Menu) }; refreshMe() }
    fun closeMenu() = _state.update { it.copy(screen = Screen.Home) }
    /**
     * The screen opens even without a token; ledger and summary load in parallel and the summary's
     * errors are ignored.
     */
    fun openEarnings() {
        // The screen switches even without a token. The ledger and the summary load in separate
        // coroutines, and a profile refresh follows.
        _state.update { it.copy(screen = Screen.Earnings) }
        val tok = t() ?: return
        viewModelScope.launch { openEarnings(tok) }
        viewModelScope.launch {
            when (val r = Api.earnings(tok)) {
                is Api.Result.Ok -> _state.update { it.copy(earnings = r.data) }
                is Api.Result.Err -> Unit
            }
        }
        refreshMe()
    }

    /**
     * Clears the old payout error before loading.
     */
    fun openPayout() { _state.update { it.copy(screen = Screen.Payout, payoutError = null) }; loadPayout() }

    fun loadPayout() {
        val tok = t() ?: return
        viewModelScope.launch { loadPayout(tok) }
    }

    /**
     * On success, busy is cleared and the payout data reloaded so the screen shows the saved
     * details.
     */
    fun savePayoutDetails(iban: String, personalId: String) {
        val tok = t() ?: return
        _state.update { it.copy(payoutBusy = true, payoutError = null) }
        viewModelScope.launch {
            when (val r = Api.savePayoutDetails(tok, iban, personalId)) {
                is Api.Result.Ok -> {
                    _state.update { it.copy(payoutBusy = false) }
                    loadPayout()
                }
                is Api.Result.Err -> _state.update { it.copy(payoutBusy = false, payoutError = r.message) }
            }
        }
    }

    /**
     * The amount is in tetri and is sent unchanged; success reloads payout data just like saving
     * details.
     */
    fun requestPayout(amountTetri: Int) {
        val tok = t() ?: return
        _state.update { it.copy(payoutBusy = true, payoutError = null) }
        viewModelScope.launch {
            when (val r = Api.requestPayout(tok, amountTetri)) {
                is Api.Result.Ok -> {
                    _state.update { it.copy(payoutBusy = false) }
                    loadPayout()
                }
                is Api.Result.Err -> _state.update { it.copy(payoutBusy = false, payoutError = r.message) }
            }
        }
    }

    fun clearNotice() = _state.update { it.copy(notice = null) }
}
