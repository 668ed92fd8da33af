/*
 * Drives SamsungCallbackServer over real HTTP on localhost:4794 while a coroutine on the IO
 * dispatcher waits in awaitTokenJson for the body it hands back. The first server gets a preflight
 * OPTIONS (204), a form whose code is not JSON and a POST to another path (both 400), then a
 * form-encoded code field among other fields, whose JSON is returned. The second server shows that
 * a raw + in an unencoded form body comes through as + rather than as a space.
 */
package com.example.tizenxupertvinstaller.samsung

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SamsungCallbackServerTest {
    /**
     * Retries up to 50 times, 100 ms apart, since the server's port may not be open yet. Only I/O
     * failures are retried, and any status, 400 included, is returned as it is.
     */
    private fun request(method: String, path: String, body: String): Int {
        repeat(50) {
            try {
                val connection = URL("http://localhost:4794$path").openConnection() as HttpURLConnection
                connection.requestMethod = method
                if (body.isNotEmpty()) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                return connection.responseCode
            } catch (_: IOException) {
                Thread.sleep(100)
            }
        }
        error("the callback server did not open")
    }

    @Test
    fun answersPreflightRejectsOtherRequestsAndTakesTheFormFieldKeepingPlusSigns() = runBlocking {
        // The port is always 4794, so use closes each server before the next one binds it.
        SamsungCallbackServer().use { server ->
            val token = async(Dispatchers.IO) { server.awaitTokenJson() }
            assertEquals(204, request("OPTIONS", SamsungOAuth.CALLBACK_PATH, ""))
            assertEquals(400, request("POST", SamsungOAuth.CALLBACK_PATH, "code=not-json"))
            assertEquals(400, request("POST", "/other", """{"userId":"u"}"""))
            assertEquals(200, request("POST", SamsungOAuth.CALLBACK_PATH, "state=x&code=" + URLEncoder.encode("""{"userId":"u"}""", "UTF-8")))
            assertEquals("""{"userId":"u"}""", token.await())
        }
        SamsungCallbackServer().use { server ->
            val token = async(Dispatchers.IO) { server.awaitTokenJson() }
            assertEquals(200, request("POST", SamsungOAuth.CALLBACK_PATH, """code={"access_token":"a+b/c=="}"""))
            assertEquals("""{"access_token":"a+b/c=="}""", token.await())
        }
    }
}
