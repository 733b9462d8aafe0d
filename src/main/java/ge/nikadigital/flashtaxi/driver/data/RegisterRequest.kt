/*
 * Uploads driver data to the server as multipart/form-data POSTs: registration (fields plus
 * photos, no token), a photo check and a license upload (photos only, bearer token). All three go
 * through postMultipart, which first builds the whole body in memory and then sends it with
 * HttpURLConnection. Each caller passes a decoder that runs only on a 2xx body. Error statuses and
 * network failures come back as Api.Result.Err with a code and a message.
 */
package ge.nikadigital.flashtaxi.driver.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Sends the registration form as a multipart body to `POST /register`.
 */
internal fun Api.registerOnIo(
    fields: Map<String, String>,
    photos: List<Api.Photo>,
): Api.Result<RegisterResponse> =
    postMultipart("/register", fields, photos, null, "რეგისტრაცია ვერ მოხერხდა") {
        Api.json.decodeFromString<RegisterResponse>(it)
    }

internal fun Api.submitPhotoCheckOnIo(photos: List<Api.Photo>, token: String): Api.Result<PhotoCheckResponse> =
    postMultipart("/photo-check", emptyMap(), photos, token) { Api.json.decodeFromString<PhotoCheckResponse>(it) }

// Any 2xx answer counts as success; its body is not read.
internal fun Api.uploadLicenseOnIo(photos: List<Api.Photo>, token: String): Api.Result<Boolean> =
    postMultipart("/license", emptyMap(), photos, token) { true }

/**
 * Posts fields and photos as one multipart body, with the bearer token when given.
 * The boundary bytes are built manually.
 */
private fun <T> postMultipart(
    path: String,
    fields: Map<String, String>,
    photos: List<Api.Photo>,
    token: String?,
    fallback: String = "სერვერი ვერ პასუხობს",
    decode: (String) -> T,
): Api.Result<T> {
    // The boundary comes from the current time in milliseconds. The same string is used as each
    // part delimiter and in the Content-Type header, so the server can split the parts.
    val boundary = "----FormBoundary" + System.currentTimeMillis()
    val crlf = "\r\n"
    val bos = ByteArrayOutputStream()
    fun writeText(s: String) = bos.write(s.toByteArray(Charsets.UTF_8))

    // Each field part is a delimiter line, a disposition header, a blank line, the value and a
    // CRLF.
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
        // Photo bytes are written raw rather than as UTF-8 text.
        bos.write(photo.bytes)
        writeText(crlf)
    }
    // A trailing "--" after the boundary marks the end of the body.
    writeText("--$boundary--$crlf")
    // The whole body is held in memory, so its size grows with the photo sizes.
    val payload = bos.toByteArray()

    var conn: HttpURLConnection? = null
    try {
        conn = (URL("${Api.BASE_URL}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = Api.TIMEOUT_MS
            readTimeout = Api.TIMEOUT_MS
            doOutput = true
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        conn.outputStream.use { it.write(payload) }

        val code = conn.responseCode
        // errorStream can be null, so the safe call plus orEmpty turns a missing body into "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

        return if (code in 200..299) {
            Api.Result.Ok(decode(text))
        } else {
            // If the error body does not parse or its error is blank, the fallback message is
            // used. A 401 maps to "unauthorized"; any other status maps to "server_error".
            val err = runCatching { Api.json.decodeFromString<ApiErrorBody>(text) }.getOrNull()
            Api.Result.Err(if (code == 401) "unauthorized" else "server_error", err?.error?.takeIf { it.isNotBlank() } ?: fallback)
        }
    } catch (e: SocketTimeoutException) {
        // SocketTimeoutException is a subclass of IOException, so it must be caught first to get
        // its own message.
        return Api.Result.Err("offline", "სერვერმა დროზე ვერ უპასუხა")
    } catch (e: IOException) {
        return Api.Result.Err("offline", "კავშირი ვერ დამყარდა — შეამოწმე ინტერნეტი")
    } catch (e: Exception) {
        // Any other exception, including a failing decode of a 2xx body, becomes server_error.
        return Api.Result.Err("server_error", "მოულოდნელი შეცდომა")
    } finally {
        // Runs on every path, after a success, an error or an exception.
        conn?.disconnect()
    }
}
