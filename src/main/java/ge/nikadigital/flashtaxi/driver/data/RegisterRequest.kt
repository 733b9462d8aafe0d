package ge.nikadigital.flashtaxi.driver.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the registration form as a multipart body to `POST /api/v1/register`.
 * The boundary bytes are built manually.
 */
suspend fun Api.register(
    fields: Map<String, String>,
    photos: List<Api.Photo>,
): Api.Result<RegisterResponse> = withContext(Dispatchers.IO) {
    val boundary = "----FormBoundary" + System.currentTimeMillis()
    val crlf = "\r\n"
    val bos = ByteArrayOutputStream()
    fun writeText(s: String) = bos.write(s.toByteArray(Charsets.UTF_8))

    for ((key, value) in fields) {
        writeText("--$boundary$crlf")
        writeText("Content-Disposition: form-data; name=\"$key\"$crlf$crlf")
        writeText(value)
        writeText(crlf)
    }
    for (photo in photos) {
        writeText("--$boundary$crlf")
        writeText(
            "Content-Disposition: form-data; name=\"${photo.partName}\"; " +
                "filename=\"${photo.filename}\"$crlf"
        )
        writeText("Content-Type: ${photo.mime}$crlf$crlf")
        bos.write(photo.bytes)
        writeText(crlf)
    }
    // The closing delimiter carries a trailing "--" to end the multipart body.
    writeText("--$boundary--$crlf")
    val payload = bos.toByteArray()

    var conn: HttpURLConnection? = null
    try {
        conn = (URL("https://api.driver-service.example/api/v1/register").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        conn.outputStream.use { it.write(payload) }

        val code = conn.responseCode
        // errorStream can be null, leaving text empty; the error branch then falls back to the
        // default message.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

        return@withContext if (code in 200..299) {
            // A body that does not decode throws here and ends in the generic Exception catch as
            // "server_error".
            Api.Result.Ok(Api.json.decodeFromString<RegisterResponse>(text))
        } else {
            // Non-JSON, empty or blank error bodies all fall back to the fixed message instead of
            // throwing.
            val err = runCatching { Api.json.decodeFromString<ApiErrorBody>(text) }.getOrNull()
            Api.Result.Err("server_error", err?.error?.takeIf { it.isNotBlank() } ?: "რეგისტრაცია ვერ მოხერხდა")
        }
    } catch (e: SocketTimeoutException) {
        return@withContext Api.Result.Err("offline", "სერვერმა დროზე ვერ უპასუხა")
    } catch (e: IOException) {
        return@withContext Api.Result.Err("offline", "კავშირი ვერ დამყარდა — შეამოწმე ინტერნეტი")
    } catch (e: Exception) {
        return@withContext Api.Result.Err("server_error", "მოულოდნელი შეცდომა")
    } finally {
        conn?.disconnect()
    }
}
