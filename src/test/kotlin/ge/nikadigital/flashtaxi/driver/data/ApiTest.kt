/*
 * Checks the Api client against a local JDK HTTP server. Its handler records the last request's
 * body, Authorization header and Content-Type, and answers with the status taken from the first
 * path segment. at() points the client's base URL, set through the flashtaxi.api system property,
 * at a chosen status, so each assertion picks its own outcome. One test maps 401, 5xx, an
 * unparsable 200 and a refused connection to error codes. The other checks the multipart body byte
 * for byte, along with the bearer header.
 */
package ge.nikadigital.flashtaxi.driver.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest {
    /**
     * These three fields are overwritten by every request, so assertions only ever see the latest
     * call.
     */
    private var body = ByteArray(0)
    private var auth: String? = null
    private var contentType = ""
    // Answers with the status named by the first path segment; 200 answers with `reply`.
    private var reply = "not json"
    /**
     * Port 0 lets the OS pick a free port. The server starts as soon as the test instance is
     * built, and stop() shuts it after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            body = ex.requestBody.readBytes()
            auth = ex.requestHeaders.getFirst("Authorization")
            contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            // The path starts with /<status>, so splitting on '/' gives an empty first element and
            // puts the status at index 1.
            val status = ex.requestURI.path.split("/")[1].toInt()
            // Every non-200 answer carries the same error body, which the tests expect back as the
            // Err message.
            val out = (if (status == 200) reply else """{"error":"boom"}""").toByteArray()
            ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

    /**
     * Each call's path then begins with the status segment the handler reads.
     */
    private fun at(status: Int) = System.setProperty("flashtaxi.api", "http://127.0.0.1:${server.address.port}/$status")

    @After fun stop() = server.stop(0)

    @Test fun mapsStatusesAndFailuresToErrorCodes() = runBlocking {
        val photo = listOf(Api.Photo("car_front", "f.jpg", "image/jpeg", byteArrayOf(1)))
        at(401)
        assertEquals(Api.Result.Err("unauthorized", "boom"), Api.me("t"))
        assertEquals(Api.Result.Err("unauthorized", "boom"), Api.submitPhotoCheck("t", photo))
        at(503)
        assertEquals(Api.Result.Err("server_error", "boom"), Api.me("t"))
        assertEquals(Api.Result.Err("server_error", "boom"), Api.register(emptyMap(), photo))
        // Still 200, but with the default reply that is not JSON: a body that cannot be parsed is
        // reported as server_error, like a 5xx.
        at(200)
        assertEquals("server_error", (Api.me("t") as Api.Result.Err).code)
        assertEquals("server_error", (Api.register(emptyMap(), photo) as Api.Result.Err).code)
        // Binding port 0 and closing at once yields a port with, in all likelihood, no listener,
        // so the connection is refused and reported as offline.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("flashtaxi.api", "http://127.0.0.1:$closed")
        assertEquals("offline", (Api.me("t") as Api.Result.Err).code)
        assertEquals("offline", (Api.uploadLicense("t", photo) as Api.Result.Err).code)
    }

    @Test fun multipartCarriesFieldsFilePartsAndToken() = runBlocking {
        // The file bytes mix negative and small values, so the part must be copied as raw bytes,
        // not as text, for the byte-exact comparison below to hold.
        val jpeg = byteArrayOf(-1, -40, 0, 13, 10, -1, -39)
        val photo = listOf(Api.Photo("license_front", "front.jpg", "image/jpeg", jpeg))
        at(200)
        reply = """{"ok":true,"application_id":7}"""
        assertEquals(Api.Result.Ok(RegisterResponse(true, 7)), Api.register(mapOf("first_name" to "ნიკა", "phone" to "+995555000111"), photo))
        // The client picks the boundary itself, so it is read back from the recorded Content-Type
        // header.
        val boundary = contentType.substringAfter("multipart/form-data; boundary=")
        // byte-exact view of the body: UTF-8 text re-read as Latin-1
        val sent = String(body, Charsets.ISO_8859_1)
        // Re-reads a string's UTF-8 bytes as Latin-1 chars, so Georgian text can be matched inside
        // the Latin-1 view of the body.
        fun l1(s: String) = String(s.toByteArray(), Charsets.ISO_8859_1)
        // Text fields come first, in map order, each closed by CR LF. The file part is last, and
        // the body ends with the boundary followed by two dashes.
        assertTrue(sent.startsWith("--$boundary\r\nContent-Disposition: form-data; name=\"first_name\"\r\n\r\n${l1("ნიკა")}\r\n"))
        assertTrue("name=\"phone\"\r\n\r\n+995555000111\r\n" in sent)
        assertTrue(sent.endsWith("--$boundary\r\nContent-Disposition: form-data; name=\"license_front\"; filename=\"front.jpg\"\r\n" +
            "Content-Type: image/jpeg\r\n\r\n${String(jpeg, Charsets.ISO_8859_1)}\r\n--$boundary--\r\n"))
        // Registration happens before sign-in, so no Authorization header may be sent.
        assertNull(auth)

        reply = """{"ok":true,"photo_check":{"required":true,"status":"pending"}}"""
        val sides = listOf("car_front", "car_back").map { Api.Photo(it, "$it.jpg", "image/jpeg", jpeg) }
        assertEquals("pending", (Api.submitPhotoCheck("tok", sides) as Api.Result.Ok).data.photo_check.status)
        assertEquals("Bearer tok", auth)
        // Each side becomes its own file part, named by partName and carrying its filename.
        assertTrue(sides.all { "name=\"${it.partName}\"; filename=\"${it.partName}.jpg\"" in String(body, Charsets.ISO_8859_1) })
    }
}
