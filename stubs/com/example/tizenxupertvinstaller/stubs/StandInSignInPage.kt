package com.example.tizenxupertvinstaller.stubs

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * STAND-IN for the last step of Samsung's account sign-in page (not rebuilt here): it posts the
 * account bundle to the app's own callback on localhost:4794, as the page does once the user has
 * signed in. Waits up to [waitMs] for the app to open its callback port.
 */
object StandInSignInPage {
    const val STATE = "accountcheckdogeneratedstatetext"

    fun postBundle(accessToken: String, userId: String, email: String?, waitMs: Long = 10_000): Int {
        val bundle = JSONObject().put("access_token", accessToken).put("userId", userId).put("state", STATE)
        email?.let { bundle.put("inputEmailID", it) }
        val deadline = System.currentTimeMillis() + waitMs
        while (true) {
            try {
                val connection = URL("http://localhost:4794/signin/callback").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(bundle.toString().toByteArray()) }
                return connection.responseCode.also { connection.disconnect() }
            } catch (e: IOException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(100)
            }
        }
    }
}
