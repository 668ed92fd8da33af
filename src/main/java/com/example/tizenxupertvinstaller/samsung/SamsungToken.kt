/*
 * Parses the callback JSON into a token, throwing IllegalArgumentException on a state mismatch or
 * when a required field is absent.
 */
package com.example.tizenxupertvinstaller.samsung

import org.json.JSONObject

/**
 * The Samsung Developer account bundle delivered to the local callback.
 */
data class SamsungToken(val accessToken: String, val userId: String, val email: String) {
    companion object {
        fun parse(json: String): SamsungToken {
            val root = JSONObject(json)
            val state = root.optString("state")
            // A missing or blank state is accepted; only a different non-blank value is rejected.
            require(state.isBlank() || state == SamsungOAuth.STATE) { "The sign-in state did not match" }
            val token = SamsungToken(
                accessToken = root.optString("access_token"),
                userId = root.optString("userId"),
                email = root.optString("inputEmailID"),
            )
            // email may stay empty; the error lists key names only, never their values.
            require(token.accessToken.isNotBlank() && token.userId.isNotBlank()) {
                "The sign-in bundle has no access_token/userId (fields: ${root.keys().asSequence().joinToString()})"
            }
            return token
        }
    }
}
