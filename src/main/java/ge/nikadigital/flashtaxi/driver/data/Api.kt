package ge.nikadigital.flashtaxi.driver.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Minimal JSON client over HttpURLConnection.
 */
object Api {
    private const val BASE_URL = "https://api.rides.example/api/v1"
    private const val TIMEOUT_MS = 20_000

    suspend fun <T> get(path: String, serializer: KSerializer<T>, token: String? = null): Result<T> =
        request("GET", path, null, serializer, token)

    suspend fun <T> post(
        path: String,
        body: String,
        serializer: KSerializer<T>,
        token: String? = null
    ): Result<T> = request("POST", path, body, serializer, token)

    private suspend fun <T> request(
        method: String,
        path: String,
        body: String?,
        serializer: KSerializer<T>,
        token: String?
    ): Result<T> = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val status = conn.responseCode
            // errorStream may be null when the server sends no body, so text then falls back to an
            // empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (status !in 200..299) {
                // An error body that is not valid JSON yields null here, and the generic message
                // is used instead.
                val err = runCatching {
                    json.decodeFromString(ApiErrorBody.serializer(), text)
                }.getOrNull()
                // Only 401 maps to "unauthorized"; every other non-2xx status becomes
                // "server_error".
                val code = if (status == 401) "unauthorized" else "server_error"
                return@withContext Result.Err(
                    code,
                    err?.error?.takeIf { it.isNotBlank() } ?: "სერვერი ვერ პასუხობს",
                )
            }
            // A success body that fails to decode throws and is reported as "server_error" by the
            // last catch.
            Result.Ok(json.decodeFromString(serializer, text))
        } catch (e: SocketTimeoutException) {
            Result.Err("offline", "სერვერმა დროზე ვერ უპასუხა")
        } catch (e: IOException) {
            Result.Err("offline", "კავშირი ვერ დამყარდა — შეამოწმე ინტერნეტი")
        } catch (e: Exception) {
            Result.Err("server_error", "მოულოდნელი შეცდომა")
        } finally {
            // This runs on every path, including the early error return.
            conn?.disconnect()
        }
    }
}
