/*
 * Reads the user_info block of an account response into a ProviderSubscription and writes it back
 * out as JSON. json() stores missing values as JSONObject.NULL, so every key stays present in the
 * cached object.
 */
package org.minerix.launcher

import org.json.JSONObject

data class ProviderSubscription(
    val status: String,
    val expires: Long?,
    val maximum: Int?,
    val active: Int?,
) {
    fun json(): JSONObject = JSONObject()
        .put("status", status)
        .put("expires", expires ?: JSONObject.NULL)
        .put("maximum", maximum ?: JSONObject.NULL)
        .put("active", active ?: JSONObject.NULL)

    companion object {
        fun parse(json: String): ProviderSubscription {
            val info = JSONObject(json).optJSONObject("user_info")
                ?: throw ProviderFailure("The server did not return account information.")
            val authorised = info.optInt("auth")
            // optInt gives 0 when auth is absent, so a missing flag is rejected too.
            if (authorised != 1) {
                throw ProviderFailure("Login was rejected. Check your username and password.")
            }
            // Millisecond timestamps are scaled to seconds; values outside 2000..2200 are dropped.
            val seconds = info.optString("exp_date").toLongOrNull()
                ?.let { if (it > 100_000_000_000L) it / 1_000L else it }
                ?.takeUnless { it < 946_684_800L || it >= 7_258_118_401L }
            // For exp_date "1700000000000" the value exceeds 1e11, becomes 1700000000 and is kept;
            // "0" or non-numeric text gives null.
            return ProviderSubscription(
                status = info.optString("status", "Active").take(40),
                expires = seconds,
                maximum = info.parseLimit("max_connections"),
                active = info.parseLimit("active_cons"),
            )
        }

        // optString also turns numeric values into text, so 5 and "5" both give 5, while "-1" or
        // "abc" give null.
        private fun JSONObject.parseLimit(key: String): Int? =
            optString(key).toIntOrNull()?.takeIf { it in 0..10_000 }
    }
}
