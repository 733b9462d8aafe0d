// Stand-in for the driver backend, which can't be had here: an in-memory server on the JDK's
// com.sun.net.httpserver that serves the app's /api/v1 on 127.0.0.1. Drivers, orders and rider
// messages enter through its own Kotlin calls (the rider side is outside this app); one driver is
// seeded. Used by the tests and the README start; `main` runs it by itself.
package ge.nikadigital.flashtaxi.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubBackend {
    class Driver(
        val id: Int, val phone: String, var name: String, var carModel: String, var carPlate: String,
        var carClass: String, var balanceTetri: Int,
    ) {
        var ratingX100 = 490
        var isOnline = false
        val enabled = mutableSetOf<String>()
        var photoCheck = PhotoCheck()
        var needsLicense = false
        var lat: Double? = null
        var lng: Double? = null
        var heading: Double? = null
        var iban: String? = null
        var personalId: String? = null
        val pushTokens = mutableSetOf<String>()
        val refused = mutableSetOf<Long>()
        val ledger = mutableListOf<Ledger>()
        val withdrawals = mutableListOf<Withdrawal>()
        val tickets = mutableListOf<Ticket>()
    }

    data class PhotoCheck(val required: Boolean = false, val status: String = "none", val note: String? = null)

    class Order(
        val id: Long, val pickupAddress: String, val lat: Double, val lng: Double, val destAddress: String,
        val destLat: Double?, val destLng: Double?, val priceTetri: Int, val carClass: String, val payment: String,
        val passengerName: String?, val passengerPhone: String?,
    ) {
        var status = "open"
        /** The driver who holds it; [OTHER_DRIVER] when a driver outside this stand-in took it. */
        var driverId: Int? = null
        var cancelReason: String? = null
        var createdAt: LocalDateTime = now()
        var completedAt: LocalDateTime? = null
        val messages = mutableListOf<Message>()
    }

    class Message(val id: Int, val sender: String, val body: String, val createdAt: LocalDateTime, var read: Boolean = false)
    class Ledger(val id: Long, val type: String, val amountTetri: Int, val balanceAfterTetri: Int, val orderId: Long?, val note: String?, val createdAt: LocalDateTime)
    class Withdrawal(val id: Long, val amountTetri: Int, var status: String, val requestedAt: LocalDateTime) {
        var note: String? = null
        var reviewedAt: LocalDateTime? = null
    }
    class Ticket(val id: Int, val orderId: Int?) {
        var status = "open"
        val messages = mutableListOf<SupportMsg>()
    }
    class SupportMsg(val id: Int, val senderType: String, val senderName: String, val body: String, val createdAt: LocalDateTime)
    class Application(val id: Int, val fields: Map<String, String>, val files: Map<String, Int>)

    // Settings the app reads through /me (config) and /payout.
    var offerTimerS = 20
    var arrivalRadiusM = 150
    var cashFloorTetri = -1_000
    var commissionPct = 10
    var payoutMinTetri = 1_000
    var payoutFeeTetri = 50

    val drivers = mutableListOf<Driver>()
    val orders = linkedMapOf<Long, Order>()
    val applications = mutableListOf<Application>()
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Driver>()
    private val random = SecureRandom()
    private var nextId = 1L
    private fun newId() = nextId++
    private var server: HttpServer? = null

    /** The seeded driver: signs in at "+995555123456" with the dev code. */
    val seeded: Driver = addDriver(
        "+995555123456", "გიორგი ბერიძე", "Toyota Prius", "AA-123-BB", "economy", 2_500,
        setOf("economy", "comfort"),
    )

    val port: Int get() = server?.address?.port ?: error("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1"

    fun start(port: Int = 0): StubBackend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/v1/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun addDriver(
        phone: String, name: String, carModel: String = "Toyota Prius", carPlate: String = "AA-000-AA",
        carClass: String = "economy", balanceTetri: Int = 0, classes: Set<String> = setOf(carClass),
    ): Driver {
        val d = Driver(drivers.size + 1, phone, name, carModel, carPlate, carClass, 0)
        d.enabled += classes
        drivers += d
        if (balanceTetri != 0) book(d, "topup", balanceTetri, null, "საწყისი ბალანსი")
        return d
    }

    @Synchronized
    fun addOrder(
        pickupAddress: String, lat: Double, lng: Double, destAddress: String = "", destLat: Double? = null,
        destLng: Double? = null, priceTetri: Int, carClass: String = "economy", payment: String = "cash",
        passengerName: String? = "მგზავრი", passengerPhone: String? = null,
    ): Long {
        val o = Order(orders.size + 1L, pickupAddress, lat, lng, destAddress, destLat, destLng, priceTetri, carClass, payment, passengerName, passengerPhone)
        orders[o.id] = o
        return o.id
    }

    /** A message from the rider of [orderId]; answers its id. */
    @Synchronized
    fun riderMessage(orderId: Long, body: String): Int {
        val o = orders[orderId] ?: error("no order $orderId")
        return Message(newId().toInt(), "passenger", body, now()).also { o.messages += it }.id
    }

    /** Another driver, outside this stand-in, took the order. */
    @Synchronized
    fun takeOrder(orderId: Long) {
        val o = orders[orderId] ?: error("no order $orderId")
        o.status = "claimed"; o.driverId = OTHER_DRIVER
    }

    /** An operator's answer in the driver's current support ticket. */
    @Synchronized
    fun operatorReply(driver: Driver, body: String) {
        val t = driver.tickets.lastOrNull() ?: error("no ticket")
        t.messages += SupportMsg(newId().toInt(), "operator", "ოპერატორი", body, now())
    }

    @Synchronized fun lastCode(phone: String): String? = codes[phone]
    @Synchronized fun driver(phone: String): Driver? = drivers.find { it.phone == phone }

    // ---- HTTP ----

    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Req(val ex: HttpExchange, val method: String, val path: List<String>, val query: Map<String, String>, val body: ByteArray) {
        val json: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)) as JsonObject }
                .getOrElse { throw HttpError(400, "არასწორი მოთხოვნა") }
        }
        fun str(k: String) = (json[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        fun num(k: String) = str(k)?.toDoubleOrNull()
    }

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val path = ex.requestURI.rawPath.removePrefix("/api/v1").split('/').filter { it.isNotEmpty() }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val req = Req(ex, ex.requestMethod, path, query, ex.requestBody.readBytes())
            200 to synchronized(this) { route(req) }
        } catch (e: HttpError) {
            e.code to buildJsonObject { put("error", e.message) }
        } catch (e: Exception) {
            500 to buildJsonObject { put("error", "სერვერის შეცდომა: $e") }
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Req): JsonElement {
        val p = r.path
        val key = r.method + " " + p.joinToString("/")
        when (key) {
            "POST auth/request-code" -> return requestCode(r)
            "POST auth/login" -> return login(r)
            "GET car-models" -> return carModels(r.query["q"].orEmpty())
            "POST register" -> return register(r)
        }
        val d = auth(r)
        if (p.size >= 2 && p[0] == "city-orders") {
            val o = orders[p[1].toLongOrNull()] ?: throw HttpError(404, "შეკვეთა ვერ მოიძებნა")
            return when {
                p.size == 2 && r.method == "POST" -> orderAction(d, o, r)
                p.size == 3 && p[2] == "messages" && r.method == "GET" -> chat(d, o, r.query["since"]?.toIntOrNull() ?: 0)
                p.size == 3 && p[2] == "messages" && r.method == "POST" -> sendChat(d, o, r)
                else -> throw HttpError(404, "ვერ მოიძებნა")
            }
        }
        return when (key) {
            "POST auth/logout" -> { tokens -= bearer(r).orEmpty(); ok() }
            "GET me" -> me(d)
            "POST online" -> {
                d.isOnline = r.json["online"].let { it is JsonPrimitive && it.content == "true" }
                buildJsonObject { put("online", d.isOnline) }
            }
            "POST location" -> {
                d.lat = r.num("lat") ?: throw HttpError(400, "არასწორი მოთხოვნა")
                d.lng = r.num("lng") ?: throw HttpError(400, "არასწორი მოთხოვნა")
                d.heading = r.num("heading")
                ok()
            }
            "POST classes" -> {
                val want = (r.json["enabled"] as? JsonArray ?: throw HttpError(400, "არასწორი მოთხოვნა"))
                    .mapNotNull { (it as? JsonPrimitive)?.content }
                d.enabled.clear(); d.enabled += want.filter { it in CLASSES }
                buildJsonObject { put("classes", classes(d)) }
            }
            "GET surge-zones" -> surge()
            "GET city-orders" -> cityOrders(d)
            "GET nav" -> nav(r)
            "GET support" -> support(d)
            "POST support" -> postSupport(d, r)
            "GET transactions" -> buildJsonObject {
                put("balance_tetri", d.balanceTetri)
                put("items", JsonArray(d.ledger.reversed().map { ledgerJson(it) }))
            }
            "GET earnings" -> earnings(d)
            "GET payout" -> payout(d)
            "POST payout/details" -> {
                val iban = r.str("iban")?.replace(" ", "")?.uppercase()
                val pid = r.str("personal_id")?.trim()
                if (iban.isNullOrEmpty() || pid.isNullOrEmpty()) throw HttpError(400, "შეავსე IBAN და პირადი ნომერი")
                d.iban = iban; d.personalId = pid
                ok()
            }
            "POST payout/request" -> requestPayout(d, r.num("amount_tetri")?.toInt() ?: throw HttpError(400, "არასწორი მოთხოვნა"))
            "POST push" -> { d.pushTokens += r.str("token") ?: throw HttpError(400, "არასწორი მოთხოვნა"); ok() }
            "DELETE push" -> { d.pushTokens -= r.query["token"].orEmpty(); ok() }
            "POST photo-check" -> photoCheck(d, r)
            "POST license" -> {
                val parts = multipart(r)
                if ((parts.files["license_front"] ?: 0) == 0) throw HttpError(400, "საჭიროა მართვის მოწმობის წინა მხარის ფოტო")
                d.needsLicense = false
                ok()
            }
            else -> throw HttpError(404, "ვერ მოიძებნა")
        }
    }

    private fun bearer(r: Req) = r.ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
    private fun auth(r: Req): Driver = bearer(r)?.let { tokens[it] } ?: throw HttpError(401, "ავტორიზაცია საჭიროა")

    private fun ok() = buildJsonObject { put("ok", true) }

    // ---- auth ----

    private fun requestCode(r: Req): JsonElement {
        val phone = r.str("phone")?.replace(" ", "")
        if (phone.isNullOrEmpty()) throw HttpError(400, "მიუთითე ტელეფონის ნომერი")
        val code = (100_000 + random.nextInt(900_000)).toString()
        codes[phone] = code
        return buildJsonObject { put("sent", true); put("dev_code", code) }
    }

    private fun login(r: Req): JsonElement {
        val phone = r.str("phone")?.replace(" ", "").orEmpty()
        val d = drivers.find { it.phone == phone } ?: throw HttpError(404, "ამ ნომრით მძღოლი ვერ მოიძებნა")
        if (codes[phone] == null || codes[phone] != r.str("code")?.trim()) throw HttpError(400, "კოდი არასწორია")
        codes -= phone
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = d
        return buildJsonObject { put("token", token); put("driver", driverJson(d)) }
    }

    // ---- driver ----

    private fun driverJson(d: Driver) = buildJsonObject {
        put("id", d.id); put("phone", d.phone); put("name", d.name)
        put("car_model", d.carModel); put("car_plate", d.carPlate); put("car_class", d.carClass)
        put("rating_x100", d.ratingX100); put("balance_tetri", d.balanceTetri); put("is_online", d.isOnline)
    }

    private fun classes(d: Driver) = JsonArray(CLASSES.map { (slug, name) ->
        buildJsonObject { put("slug", slug); put("name", name); put("enabled", slug in d.enabled) }
    })

    private fun photoCheckJson(pc: PhotoCheck) = buildJsonObject {
        put("required", pc.required); put("status", pc.status); put("note", pc.note)
    }

    private fun me(d: Driver): JsonElement {
        val today = completed(d).filter { it.completedAt!!.toLocalDate() == LocalDate.now() }
        return buildJsonObject {
            put("driver", driverJson(d))
            put("classes", classes(d))
            put("today", buildJsonObject { put("orders", today.size); put("earned_tetri", today.sumOf { net(it) }) })
            put("config", buildJsonObject {
                put("offer_timer_s", offerTimerS); put("arrival_radius_m", arrivalRadiusM)
                put("cash_floor_tetri", cashFloorTetri); put("commission_pct", commissionPct)
            })
            put("photo_check", photoCheckJson(d.photoCheck))
            put("needs_license", d.needsLicense)
        }
    }

    /** Demand zones: one per open order, weighted by the open orders within 1.5 km of it. */
    private fun surge(): JsonElement {
        val open = orders.values.filter { it.status == "open" }
        return buildJsonObject {
            put("enabled", true)
            put("zones", JsonArray(open.map { o ->
                val n = open.count { haversine(o.lat, o.lng, it.lat, it.lng) <= 1_500 }
                buildJsonObject {
                    put("lat", o.lat); put("lng", o.lng)
                    put("multiplier", minOf(2.0, 1.0 + 0.2 * (n - 1))); put("weight", n)
                }
            }))
        }
    }

    private fun carModels(q: String) = buildJsonObject {
        put("models", JsonArray(CAR_MODELS.filter { it.contains(q.trim(), ignoreCase = true) }.take(10).map { JsonPrimitive(it) }))
    }

    // ---- orders ----

    private fun active(d: Driver) = orders.values.find { it.driverId == d.id && it.status in LIVE }

    private fun cityOrders(d: Driver): JsonElement {
        val a = active(d)
        val items = if (!d.isOnline || a != null) emptyList() else orders.values.filter {
            it.status == "open" && it.carClass in d.enabled && it.id !in d.refused
        }
        return buildJsonObject {
            put("online", d.isOnline)
            put("balance_tetri", d.balanceTetri)
            put("can_take_cash", d.balanceTetri >= cashFloorTetri)
            put("active", a?.let { orderJson(it, d) } ?: JsonNull)
            put("items", JsonArray(items.map { orderJson(it, d) }))
        }
    }

    private fun orderJson(o: Order, d: Driver) = buildJsonObject {
        put("id", o.id); put("status", o.status)
        put("pickup_address", o.pickupAddress); put("pickup_lat", o.lat); put("pickup_lng", o.lng)
        put("dest_address", o.destAddress); put("dest_lat", o.destLat); put("dest_lng", o.destLng)
        put("price_tetri", o.priceTetri); put("discount_tetri", 0)
        put("collect_tetri", if (o.payment == "cash") o.priceTetri else 0)
        put("commission_pct", commissionPct); put("payment", o.payment); put("car_class", o.carClass)
        put("passenger_name", o.passengerName); put("passenger_phone", o.passengerPhone)
        val dl = d.lat; val dn = d.lng
        put("pickup_distance_m", if (dl != null && dn != null) haversine(dl, dn, o.lat, o.lng).roundToInt() else null)
        put("polyline", if (o.destLat != null && o.destLng != null) encodePolyline(listOf(o.lat to o.lng, o.destLat to o.destLng)) else null)
    }

    private fun orderAction(d: Driver, o: Order, r: Req): JsonElement {
        val action = r.str("action")
        fun mine(vararg from: String) {
            if (o.driverId != d.id) throw HttpError(403, "ეს შეკვეთა შენი არ არის")
            if (o.status !in from) throw HttpError(409, "ამ ეტაპზე ეს მოქმედება შეუძლებელია")
        }
        when (action) {
            "claim" -> {
                if (o.status != "open") throw HttpError(409, "შეკვეთა უკვე სხვა მძღოლმა აიღო")
                if (active(d) != null) throw HttpError(409, "ჯერ დაასრულე მიმდინარე შეკვეთა")
                if (o.payment == "cash" && d.balanceTetri < cashFloorTetri) throw HttpError(409, "ბალანსი არასაკმარისია ნაღდი შეკვეთისთვის")
                o.status = "claimed"; o.driverId = d.id
            }
            "arrive" -> { mine("claimed"); o.status = "arrived" }
            "pickup" -> { mine("arrived"); o.status = "riding" }
            "complete" -> {
                mine("riding")
                o.status = "completed"; o.completedAt = now()
                val commission = commission(o)
                // Cash: the driver holds the fare and owes the commission; otherwise the fare less
                // the commission is credited.
                if (o.payment == "cash") book(d, "ride_commission", -commission, o.id, null)
                else book(d, "ride_card", o.priceTetri - commission, o.id, null)
            }
            "cancel" -> {
                mine(*LIVE.toTypedArray())
                o.status = "cancelled"; o.cancelReason = r.str("reason")
            }
            "refuse", "expire" -> {
                if (o.status != "open") throw HttpError(409, "შეკვეთა აღარ არის ხელმისაწვდომი")
                d.refused += o.id
            }
            else -> throw HttpError(400, "უცნობი მოქმედება")
        }
        return buildJsonObject { put("order", orderJson(o, d)) }
    }

    private fun chatOrder(d: Driver, o: Order) {
        if (o.driverId != d.id) throw HttpError(403, "ეს შეკვეთა შენი არ არის")
    }

    private fun messageJson(m: Message) = buildJsonObject {
        put("id", m.id); put("sender", m.sender); put("body", m.body); put("created_at", iso(m.createdAt)); put("read", m.read)
    }

    private fun chat(d: Driver, o: Order, since: Int): JsonElement {
        chatOrder(d, o)
        val unread = o.messages.count { it.sender == "passenger" && !it.read }
        val out = o.messages.filter { it.id > since }.map { messageJson(it) }
        o.messages.forEach { if (it.sender == "passenger") it.read = true }
        return buildJsonObject { put("messages", JsonArray(out)); put("unread", unread) }
    }

    private fun sendChat(d: Driver, o: Order, r: Req): JsonElement {
        chatOrder(d, o)
        val body = r.str("body")?.trim()
        if (body.isNullOrEmpty()) throw HttpError(400, "შეტყობინება ცარიელია")
        val m = Message(newId().toInt(), "driver", body, now()).also { o.messages += it }
        return buildJsonObject { put("message", messageJson(m)) }
    }

    // ---- nav ----

    private fun nav(r: Req): JsonElement {
        fun q(k: String) = r.query[k]?.toDoubleOrNull() ?: throw HttpError(400, "არასწორი კოორდინატები")
        val a = q("fromLat") to q("fromLng")
        val b = q("toLat") to q("toLng")
        return buildJsonObject {
            put("steps", buildJsonArray {
                add(buildJsonObject {
                    put("text", "გააგრძელე პირდაპირ")
                    put("distance_m", haversine(a.first, a.second, b.first, b.second).roundToInt())
                })
            })
            put("polyline", encodePolyline(listOf(a, b)))
        }
    }

    // ---- support ----

    private fun support(d: Driver): JsonElement {
        val t = d.tickets.lastOrNull()
        val recent = orders.values.filter { it.driverId == d.id }.sortedByDescending { it.createdAt }.take(10)
        return buildJsonObject {
            put("ticket_id", t?.id); put("status", t?.status); put("order_id", t?.orderId)
            put("messages", JsonArray(t?.messages.orEmpty().map { m ->
                buildJsonObject {
                    put("id", m.id); put("sender_type", m.senderType); put("sender_name", m.senderName)
                    put("body", m.body); put("created_at", iso(m.createdAt))
                }
            }))
            put("recent_orders", JsonArray(recent.map { o ->
                buildJsonObject {
                    put("id", o.id.toInt()); put("date", iso(o.createdAt).take(10))
                    put("from", o.pickupAddress); put("to", o.destAddress); put("price", o.priceTetri / 100.0)
                    put("status", o.status); put("status_label", STATUS_KA[o.status] ?: o.status)
                    put("other_name", o.passengerName)
                }
            }))
        }
    }

    private fun postSupport(d: Driver, r: Req): JsonElement {
        val open = d.tickets.lastOrNull()?.takeIf { it.status == "open" }
        when (r.str("action")) {
            "close" -> open?.status = "closed"
            "new" -> {
                val oid = r.num("order_id")?.toInt()
                if (oid != null && orders[oid.toLong()]?.driverId != d.id) throw HttpError(404, "შეკვეთა ვერ მოიძებნა")
                open?.status = "closed"
                d.tickets += Ticket(newId().toInt(), oid)
            }
            null -> {
                val body = r.str("body")?.trim()
                if (body.isNullOrEmpty()) throw HttpError(400, "შეტყობინება ცარიელია")
                val t = open ?: Ticket(newId().toInt(), null).also { d.tickets += it }
                t.messages += SupportMsg(newId().toInt(), "driver", d.name, body, now())
            }
            else -> throw HttpError(400, "უცნობი მოქმედება")
        }
        return support(d)
    }

    // ---- money ----

    private fun book(d: Driver, type: String, amount: Int, orderId: Long?, note: String?) {
        d.balanceTetri += amount
        d.ledger += Ledger(newId(), type, amount, d.balanceTetri, orderId, note, now())
    }

    private fun ledgerJson(l: Ledger) = buildJsonObject {
        val o = l.orderId?.let { orders[it] }
        put("id", l.id); put("type", l.type); put("amount_tetri", l.amountTetri)
        put("balance_after_tetri", l.balanceAfterTetri); put("order_id", l.orderId); put("note", l.note)
        put("created_at", iso(l.createdAt)); put("pickup_address", o?.pickupAddress); put("dest_address", o?.destAddress)
    }

    private fun completed(d: Driver) = orders.values.filter { it.driverId == d.id && it.status == "completed" && it.completedAt != null }
    // Whole tetri, half up, as the app's finish summary shows it.
    private fun commission(o: Order) = (o.priceTetri * commissionPct / 100.0).roundToInt()
    private fun net(o: Order) = o.priceTetri - commission(o)

    private fun earnings(d: Driver): JsonElement {
        val done = completed(d)
        val today = LocalDate.now()
        fun period(from: LocalDate, divisor: Int = 1): JsonObject {
            val rides = done.filter { !it.completedAt!!.toLocalDate().isBefore(from) }
            return buildJsonObject { put("rides", rides.size / divisor); put("earned_tetri", rides.sumOf { net(it) } / divisor) }
        }
        val since14 = today.minusDays(13)
        return buildJsonObject {
            put("today", period(today))
            put("week", period(today.minusDays(6)))
            put("month", period(today.withDayOfMonth(1)))
            put("avg_day", period(since14, 14))
            put("avg_week", period(since14, 2))
            put("days", JsonArray((0L until 14L).map { back ->
                val day = today.minusDays(back)
                buildJsonObject {
                    put("date", day.toString())
                    put("earned_tetri", done.filter { it.completedAt!!.toLocalDate() == day }.sumOf { net(it) })
                }
            }))
        }
    }

    private fun payout(d: Driver): JsonElement {
        val active = d.withdrawals.lastOrNull { it.status == "pending" }
        return buildJsonObject {
            put("iban", d.iban); put("personal_id", d.personalId)
            put("min_tetri", payoutMinTetri); put("fee_tetri", payoutFeeTetri); put("balance_tetri", d.balanceTetri)
            put("active", active?.let {
                buildJsonObject { put("id", it.id); put("amount_tetri", it.amountTetri); put("status", it.status); put("requested_at", iso(it.requestedAt)) }
            } ?: JsonNull)
            put("history", JsonArray(d.withdrawals.reversed().map {
                buildJsonObject {
                    put("id", it.id); put("amount_tetri", it.amountTetri); put("status", it.status); put("note", it.note)
                    put("requested_at", iso(it.requestedAt)); put("reviewed_at", it.reviewedAt?.let(::iso))
                }
            }))
        }
    }

    private fun requestPayout(d: Driver, amount: Int): JsonElement {
        if (d.iban == null) throw HttpError(400, "ჯერ შეავსე IBAN და პირადი ნომერი")
        if (d.withdrawals.any { it.status == "pending" }) throw HttpError(409, "წინა მოთხოვნა ჯერ განიხილება")
        if (amount < payoutMinTetri) throw HttpError(400, "მინიმალური თანხაა ${"%.2f".format(payoutMinTetri / 100.0)} ₾")
        if (amount + payoutFeeTetri > d.balanceTetri) throw HttpError(400, "ბალანსი არასაკმარისია")
        val w = Withdrawal(newId(), amount, "pending", now()).also { d.withdrawals += it }
        book(d, "payout", -(amount + payoutFeeTetri), null, "გატანა #${w.id}")
        return ok()
    }

    // ---- multipart ----

    private class Parts(val fields: Map<String, String>, val files: Map<String, Int>)

    /** multipart/form-data: text fields by name, and each file part's size in bytes. */
    private fun multipart(r: Req): Parts {
        val ct = r.ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = ct.substringAfter("boundary=", "").trim('"', ' ').substringBefore(';')
        if (!ct.startsWith("multipart/form-data") || boundary.isEmpty()) throw HttpError(400, "საჭიროა multipart/form-data")
        val body = "\r\n".toByteArray() + r.body
        val delim = "\r\n--$boundary".toByteArray()
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, Int>()
        var at = indexOf(body, delim, 0)
        while (at >= 0) {
            val start = at + delim.size
            if (body.size >= start + 2 && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd in 0 until next) {
                val head = String(body, start, headEnd - start, Charsets.UTF_8)
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val content = body.copyOfRange(headEnd + 4, next)
                if (name != null) {
                    if ("filename=" in head) files[name] = content.size else fields[name] = String(content, Charsets.UTF_8)
                }
            }
            at = next
        }
        return Parts(fields, files)
    }

    private fun indexOf(h: ByteArray, n: ByteArray, from: Int): Int {
        outer@ for (i in from..h.size - n.size) {
            for (j in n.indices) if (h[i + j] != n[j]) continue@outer
            return i
        }
        return -1
    }

    private fun register(r: Req): JsonElement {
        val p = multipart(r)
        val need = listOf("first_name", "last_name", "phone", "car_model", "car_plate")
        if (need.any { p.fields[it].isNullOrBlank() }) throw HttpError(400, "შეავსე სავალდებულო ველები")
        val a = Application(applications.size + 1, p.fields, p.files).also { applications += it }
        return buildJsonObject { put("ok", true); put("application_id", a.id) }
    }

    private fun photoCheck(d: Driver, r: Req): JsonElement {
        val p = multipart(r)
        if (CAR_SIDES.any { (p.files[it] ?: 0) == 0 }) throw HttpError(400, "საჭიროა მანქანის ოთხივე ფოტო")
        d.photoCheck = PhotoCheck(required = true, status = "pending")
        return buildJsonObject { put("ok", true); put("photo_check", photoCheckJson(d.photoCheck)) }
    }

    companion object {
        const val OTHER_DRIVER = -1
        private val LIVE = listOf("claimed", "arrived", "riding")
        private val CAR_SIDES = listOf("car_front", "car_left", "car_right", "car_back")
        private val CLASSES = mapOf("economy" to "ეკონომი", "comfort" to "კომფორტი", "comfort_plus" to "კომფორტი+", "minivan" to "მინივენი")
        private val STATUS_KA = mapOf(
            "open" to "ღია", "claimed" to "აღებული", "arrived" to "ადგილზეა", "riding" to "გზაშია",
            "completed" to "დასრულებული", "cancelled" to "გაუქმებული",
        )
        private val CAR_MODELS = listOf(
            "Toyota Prius", "Toyota Camry", "Toyota Corolla", "Toyota RAV4", "Toyota Highlander", "Toyota Aqua",
            "Honda Fit", "Honda Civic", "Honda Accord", "Honda CR-V", "Hyundai Elantra", "Hyundai Sonata",
            "Hyundai Tucson", "Hyundai Santa Fe", "Kia Optima", "Kia Rio", "Kia Sportage", "Nissan Leaf",
            "Nissan Tiida", "Nissan X-Trail", "Ford Fusion", "Ford Focus", "Ford Escape", "Ford Transit",
            "Chevrolet Malibu", "Chevrolet Cruze", "Volkswagen Passat", "Volkswagen Jetta", "Volkswagen Golf",
            "Mercedes-Benz E-Class", "Mercedes-Benz C-Class", "Mercedes-Benz Vito", "BMW 3 Series",
            "BMW 5 Series", "Lexus ES", "Lexus RX", "Subaru Outback", "Subaru Forester", "Mitsubishi Outlander",
            "Opel Astra", "Skoda Octavia", "Mazda 6",
        )

        fun now(): LocalDateTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)
        private fun iso(t: LocalDateTime) = t.toString()

        fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).let { it * it }
            return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
        }

        /** Google's encoded polyline format, precision 1e5. */
        fun encodePolyline(points: List<Pair<Double, Double>>): String {
            val sb = StringBuilder()
            var pLat = 0
            var pLng = 0
            fun enc(v: Int) {
                var x = if (v < 0) (v shl 1).inv() else v shl 1
                while (x >= 0x20) { sb.append(((0x20 or (x and 0x1f)) + 63).toChar()); x = x ushr 5 }
                sb.append((x + 63).toChar())
            }
            for ((lat, lng) in points) {
                val la = (lat * 1e5).roundToInt()
                val ln = (lng * 1e5).roundToInt()
                enc(la - pLat); enc(ln - pLng)
                pLat = la; pLng = ln
            }
            return sb.toString()
        }
    }
}

/** Runs the stand-in by itself: port from the first argument (else 8080), one open order in Tbilisi. */
fun main(args: Array<String>) {
    val b = StubBackend().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    b.addOrder(
        "რუსთაველის გამზირი 12", 41.7008, 44.7930, "ვაკის პარკი", 41.7106, 44.7498, 1_250,
        passengerName = "ნინო", passengerPhone = "+995599000111",
    )
    println(b.baseUrl)
    // The server's dispatcher thread is not a daemon, so the process keeps running after main returns.
}
