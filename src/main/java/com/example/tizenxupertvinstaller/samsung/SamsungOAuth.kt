/*
 * Builds the sign-in URL whose redirect points at the local callback server, and tells whether a
 * URL's host is Google's sign-in host.
 */
package com.example.tizenxupertvinstaller.samsung

import java.net.URI
import java.net.URLEncoder

/**
 * Samsung's own account sign-in page.
 */
object SamsungOAuth {
    private const val SIGN_IN_GATE =
        "https://account.samsung.com/accounts/be1dce529476c1a6d407c4c7578c31bd/signInGate"
    private const val CLIENT_ID = ""
    const val CALLBACK_PORT = 4794
    const val CALLBACK_PATH = "/signin/callback"
    const val REDIRECT_URI = "http://localhost:$CALLBACK_PORT$CALLBACK_PATH"
    const val STATE = "accountcheckdogeneratedstatetext"
    private const val TOKEN_TYPE = "TOKEN"

    fun authorizeUrl(): String {
        // URLEncoder turns spaces into '+', which this swaps for %20; here it only escapes ':' and
        // '/'.
        val redirect = URLEncoder.encode(REDIRECT_URI, "UTF-8").replace("+", "%20")
        return "$SIGN_IN_GATE?locale=&clientId=$CLIENT_ID&redirect_uri=$redirect" +
            "&state=$STATE&tokenType=$TOKEN_TYPE"
    }

    /** Whether the url points at Google's sign-in host. */
    fun isGoogleSignIn(url: String?): Boolean =
        url != null && runCatching { URI(url).host }.getOrNull()
            .equals("accounts.google.com", ignoreCase = true)
}
