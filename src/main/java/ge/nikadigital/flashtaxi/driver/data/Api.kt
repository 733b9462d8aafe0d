/*
 * Wraps the driver backend's HTTP endpoints as suspend functions that return a Result value rather
 * than throwing. Each JSON endpoint builds its body with buildJsonObject and calls request.
 * request switches to Dispatchers.IO and runs requestOnIo, which opens an HttpURLConnection to
 * BASE_URL plus the path, sends the body, reads the status and decodes the reply with the lenient
 * json instance. Transport, status and decoding failures all become an Err with code "offline",
 * "unauthorized" or "server_error". The multipart endpoints also switch to IO but hand their work
 * to separate helpers.
 */
package ge.nikadigital.flashtaxi.driver.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Minimal JSON client over HttpURLConnection.
 * Client for the driver backend. Every call runs on Dispatchers.IO and
 * reports its outcome as a [Result] instead of throwing.
 */
object Api {
    // Read on every call, so runs and tests can point the app elsewhere with -Dflashtaxi.api=<url>.
    internal val BASE_URL: String
        get() = System.getProperty("flashtaxi.api", "https://api.rides.example/api/v1")

    /**
     * Used as both connect and read timeout, so each phase may block up to 20 s before requestOnIo
     * maps the timeout to an Err with code "offline".
     */
    internal const val TIMEOUT_MS = 20_000

    /**
     * get and post forward the caller's serializer to request; with a null token no Authorization
     * header is sent.
     */
    suspend fun <T> get(path: String, serializer: KSerializer<T>, token: String? = null): Result<T> =
        request(path, "GET", null, token, serializer)

    suspend fun <T> post(
        path: String,
        body: String,
        serializer: KSerializer<T>,
        token: String? = null
    ): Result<T> = request(path, "POST", body, token, serializer)

    // Lenient decoder: unknown keys are ignored and invalid values fall back
    // to the property defaults instead of failing the whole response.
    internal val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * The code in Err is a machine-readable category ("unauthorized", "server_error" or "offline"
     * as set in requestOnIo), and message is text meant for display.
     */
    sealed interface Result<out T> {
        data class Ok<T>(val data: T) : Result<T>
        data class Err(val code: String, val message: String) : Result<Nothing>
    }

    // ---- JSON endpoints ----

    suspend fun requestCode(phone: String): Result<RequestCodeResponse> =
        request(
            "/auth/request-code", "POST",
            buildJsonObject { put("phone", phone) }.toString(),
            authToken = null, serializer = RequestCodeResponse.serializer()
        )

    suspend fun login(phone: String, code: String): Result<LoginResponse> =
        request(
            "/auth/login", "POST",
            buildJsonObject {
                put("phone", phone)
                put("code", code)
            }.toString(),
            authToken = null, serializer = LoginResponse.serializer()
        )

    /**
     * Sends "{}" rather than a null body, so requestOnIo still sets doOutput and a JSON
     * Content-Type for this POST.
     */
    suspend fun logout(token: String): Result<OkResponse> =
        request("/auth/logout", "POST", "{}", authToken = token, serializer = OkResponse.serializer())

    suspend fun me(token: String): Result<MeResponse> =
        request("/me", "GET", null, authToken = token, serializer = MeResponse.serializer())

    suspend fun setOnline(token: String, online: Boolean): Result<OnlineResponse> =
        request(
            "/online", "POST",
            buildJsonObject { put("online", online) }.toString(),
            authToken = token, serializer = OnlineResponse.serializer()
        )

    /**
     * heading is left out of the JSON when null, so the server sees an absent key rather than a
     * JSON null.
     */
    suspend fun sendLocation(
        token: String,
        lat: Double,
        lng: Double,
        heading: Float? = null
    ): Result<OkResponse> =
        request(
            "/location", "POST",
            buildJsonObject {
                put("lat", lat)
                put("lng", lng)
                if (heading != null) put("heading", heading)
            }.toString(),
            authToken = token, serializer = OkResponse.serializer()
        )

    suspend fun setClasses(token: String, enabled: List<String>): Result<ClassesResponse> =
        request(
            "/classes", "POST",
            buildJsonObject {
                // Each entry becomes a JSON string in the array, and an empty list sends
                // "enabled": [].
                put("enabled", buildJsonArray { for (s in enabled) add(s) })
            }.toString(),
            authToken = token, serializer = ClassesResponse.serializer()
        )

    suspend fun cityOrders(token: String): Result<CityOrdersResponse> =
        request("/city-orders", "GET", null, authToken = token, serializer = CityOrdersResponse.serializer())

    suspend fun surgeZones(token: String): Result<SurgeResponse> =
        request("/surge-zones", "GET", null, authToken = token, serializer = SurgeResponse.serializer())

    /**
     * Returns a plain list, so every Err, including offline and 401, collapses into an empty list;
     * the query is form-encoded, e.g. "Toyota Prius" becomes "Toyota+Prius", so spaces or '&'
     * cannot break the query string.
     */
    suspend fun carModels(q: String): List<String> {
        val encoded = URLEncoder.encode(q, "UTF-8")
        val got = request("/car-models?q=$encoded", "GET", null, authToken = null, serializer = CarModelsResponse.serializer())
        return (got as? Result.Ok)?.data?.models ?: emptyList()
    }

    /**
     * The action string is passed through unchanged, and reason is added only when non-null.
     */
    suspend fun orderAction(
        token: String,
        orderId: Long,
        action: String,
        reason: String? = null
    ): Result<OrderResponse> =
        request(
            "/city-orders/$orderId",
            "POST",
            buildJsonObject {
                put("action", action)
                if (reason != null) put("reason", reason)
            }.toString(),
            authToken = token,
            serializer = OrderResponse.serializer()
        )

    /**
     * since is interpolated into the query as a decimal integer, so the default sends "?since=0".
     */
    suspend fun chatMessages(token: String, orderId: Long, since: Int = 0): Result<ChatResponse> =
        request("/city-orders/$orderId/messages?since=$since", "GET", null, authToken = token, serializer = ChatResponse.serializer())

    suspend fun sendMessage(token: String, orderId: Long, body: String): Result<ChatResponse> =
        request(
            "/city-orders/$orderId/messages", "POST",
            buildJsonObject { put("body", body) }.toString(),
            authToken = token, serializer = ChatResponse.serializer()
        )

    /**
     * The coordinates go through Double.toString, e.g. 41.7 is sent as "41.7", while a magnitude
     * below 0.001 such as 0.0001 is rendered as "1.0E-4".
     */
    suspend fun nav(token: String, fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Result<NavRoute> =
        request(
            "/nav?fromLat=$fromLat&fromLng=$fromLng&toLat=$toLat&toLng=$toLng", "GET", null,
            authToken = token, serializer = NavRoute.serializer()
        )

    suspend fun supportThread(token: String): Result<SupportThread> =
        request("/support", "GET", null, authToken = token, serializer = SupportThread.serializer())

    /**
     * sendSupport, closeSupport and newSupport all POST to /support and differ only in the body: a
     * "body" message, action "close", or action "new".
     */
    suspend fun sendSupport(token: String, body: String): Result<SupportThread> =
        request("/support", "POST", buildJsonObject { put("body", body) }.toString(), authToken = token, serializer = SupportThread.serializer())

    suspend fun closeSupport(token: String): Result<SupportThread> =
        request("/support", "POST", buildJsonObject { put("action", "close") }.toString(), authToken = token, serializer = SupportThread.serializer())

    suspend fun newSupport(token: String, orderId: Int? = null): Result<SupportThread> =
        request("/support", "POST", buildJsonObject {
            put("action", "new")
            // order_id is only sent when a specific order is given; otherwise the key is absent.
            if (orderId != null) put("order_id", orderId)
        }.toString(), authToken = token, serializer = SupportThread.serializer())

    suspend fun transactions(token: String): Result<TransactionsResponse> =
        request("/transactions", "GET", null, authToken = token, serializer = TransactionsResponse.serializer())

    suspend fun earnings(token: String): Result<EarningsResponse> =
        request("/earnings", "GET", null, authToken = token, serializer = EarningsResponse.serializer())

    suspend fun payout(token: String): Result<PayoutResponse> =
        request("/payout", "GET", null, authToken = token, serializer = PayoutResponse.serializer())

    suspend fun savePayoutDetails(token: String, iban: String, personalId: String): Result<OkResponse> =
        request("/payout/details", "POST",
            buildJsonObject { put("iban", iban); put("personal_id", personalId) }.toString(),
            authToken = token, serializer = OkResponse.serializer())

    /**
     * The amount is sent as an integer count of tetri, not a decimal amount.
     */
    suspend fun requestPayout(token: String, amountTetri: Int): Result<OkResponse> =
        request("/payout/request", "POST",
            buildJsonObject { put("amount_tetri", amountTetri) }.toString(),
            authToken = token, serializer = OkResponse.serializer())

    // Registers this device's FCM token for push delivery.
    suspend fun registerPush(token: String, fcmToken: String): Result<OkResponse> =
        request("/push", "POST",
            buildJsonObject { put("token", fcmToken) }.toString(),
            authToken = token, serializer = OkResponse.serializer())

    /**
     * DELETE carries the push token in the encoded query and has no body, so no Content-Type is
     * set.
     */
    suspend fun unregisterPush(token: String, fcmToken: String): Result<OkResponse> =
        request("/push?token=${URLEncoder.encode(fcmToken, "UTF-8")}", "DELETE", null,
            authToken = token, serializer = OkResponse.serializer())

    // ---- multipart endpoints ----

    /** One file part of a multipart upload. */
    class Photo(
        val partName: String,
        val filename: String,
        val mime: String,
        val bytes: ByteArray
    )

    /**
     * These multipart calls bypass request and do their own work on Dispatchers.IO through the
     * *OnIo helpers.
     */
    suspend fun register(fields: Map<String, String>, photos: List<Photo>): Result<RegisterResponse> =
        withContext(Dispatchers.IO) { registerOnIo(fields, photos) }

    suspend fun submitPhotoCheck(token: String, photos: List<Photo>): Result<PhotoCheckResponse> =
        withContext(Dispatchers.IO) { submitPhotoCheckOnIo(photos, token) }

    suspend fun uploadLicense(token: String, photos: List<Photo>): Result<Boolean> =
        withContext(Dispatchers.IO) { uploadLicenseOnIo(photos, token) }

    // Performs the HTTP call on the IO dispatcher and decodes the reply with [serializer].
    private suspend fun <T> request(
        path: String,
        method: String,
        body: String?,
        authToken: String?,
        serializer: KSerializer<T>
    ): Result<T> =
        withContext(Dispatchers.IO) { requestOnIo(path, body, serializer, method, authToken) }

    // Runs on the IO dispatcher already (called from request).
    private fun <T> requestOnIo(
        path: String,
        body: String?,
        serializer: KSerializer<T>,
        method: String,
        token: String?
    ): Result<T> = run {
        // Declared outside try so finally can disconnect even when a failure happens after the
        // connection is opened.
        var conn: HttpURLConnection? = null
        try {
            // The URL is plain concatenation, so every path here starts with "/" and may carry its
            // own query string.
            conn = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    // Output is enabled only when there is a body, so GET and DELETE requests send
                    // nothing.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                // Writing and closing the output stream sends the request body before the status
                // is read.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            // responseCode blocks until the status line arrives, and a read timeout here surfaces
            // as SocketTimeoutException.
            val status = conn.responseCode
            // For non-2xx statuses inputStream would throw, so errorStream is read instead; it may
            // be null, in which case text becomes "".
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (status !in 200..299) {
                // Decoded inside runCatching so an empty or malformed error body cannot hide the
                // status; a missing or blank error field falls back to the fixed message.
                val err = runCatching {
                    json.decodeFromString(ApiErrorBody.serializer(), text)
                }.getOrNull()
                // Only 401 is told apart; for example, 403, 404 and 500 all yield "server_error".
                val code = if (status == 401) "unauthorized" else "server_error"
                return@run Result.Err(
                    code,
                    err?.error?.takeIf { it.isNotBlank() } ?: "სერვერი ვერ პასუხობს",
                )
            }
            // If a 2xx reply cannot be decoded, for example an empty body "", decodeFromString
            // throws and the generic catch below turns it into "server_error".
            Result.Ok(json.decodeFromString(serializer, text))
        } catch (e: SocketTimeoutException) {
            // Caught before IOException because it is a subclass, which keeps the timeout message
            // apart from the connection-failure message; both use code "offline".
            Result.Err("offline", "სერვერმა დროზე ვერ უპასუხა")
        } catch (e: IOException) {
            Result.Err("offline", "კავშირი ვერ დამყარდა — შეამოწმე ინტერნეტი")
        } catch (e: Exception) {
            // Catches what is not an IOException, including the serialization errors from decoding
            // a success body.
            Result.Err("server_error", "მოულოდნელი შეცდომა")
        } finally {
            // Runs on every path, including the early return@run for error statuses, so the
            // connection is always released.
            conn?.disconnect()
        }
    }
}
