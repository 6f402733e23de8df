/*
 * Pure rules for provider health results: a key for a provider's connection settings, parsing
 * stored results, deciding freshness and reuse, mapping errors to states and states to display
 * text.
 */
package org.minerix.launcher

import org.json.JSONObject
import javax.net.ssl.SSLException

object ProviderHealthRules {
    const val FRESH_MS = 2 * 60_000L
    val states = setOf(
        "online", "rejected", "inactive", "unreachable",
        "tls_error", "redirected", "unavailable", "unknown", "pending"
    )

    fun fingerprint(provider: Provider) = ProfileRules.digest(
        listOf(provider.server, provider.username, provider.password, provider.allowHttp.toString(), provider.format)
            .joinToString("\u0000")
    )

    fun parse(value: JSONObject?): ProviderConnection? {
        if (value == null) return null
        val state = value.optString("state")
        val checkedAt = value.optLong("checkedAt")
        if (state !in states || checkedAt < 0L) return null
        // Any source other than device or browser falls back to device.
        val source = value.optString("source", "device").takeIf { it == "device" || it == "browser" }
        return ProviderConnection(state, checkedAt, source ?: "device")
    }

    fun fresh(value: ProviderConnection?, now: Long = System.currentTimeMillis()) =
        value != null && now - value.checkedAt in 0 until FRESH_MS

    fun reusable(
        value: ProviderConnection?,
        force: Boolean,
        metadataKnown: Boolean,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        if (value == null) return false
        // An online result is reused only when the subscription metadata is known.
        if (value.state == "online" && !metadataKnown) return false
        // A fresh result is reused unless forced, and one under 15 seconds old is reused even when
        // forced; an online result 30 s old with metadata known is reused normally but rechecked
        // when forced.
        return (fresh(value, now) && !force) || now - value.checkedAt in 0 until 15_000
    }

    fun failure(error: Throwable, now: Long = System.currentTimeMillis()): ProviderConnection {
        val text = (error as? ProviderFailure)?.message.orEmpty()
        // Branches are tried in order, so a message naming both a secure connection and a
        // rejection becomes tls_error; errors other than ProviderFailure have empty text and
        // become unknown unless they are SSLException.
        val state = when {
            error is SSLException || text.contains("secure connection", true) -> "tls_error"
            text.contains("not active", true) -> "inactive"
            text.contains("Access denied", true) || text.contains("rejected", true) -> "rejected"
            text.contains("redirect", true) -> "redirected"
            text.contains("Could not reach", true) -> "unreachable"
            text.contains("unavailable", true) -> "unavailable"
            else -> "unknown"
        }
        return ProviderConnection(state, now)
    }

    fun label(value: ProviderConnection?) = when (value?.state) {
        "online" -> "Online · login accepted"
        "rejected" -> "Login / access rejected"
        "inactive" -> "Account inactive or expired"
        "unreachable" -> "Unreachable from this device"
        "tls_error" -> "HTTPS certificate / connection error"
        "redirected" -> "Server address redirects · check its URL"
        "unavailable" -> "Provider temporarily unavailable"
        "pending" -> "Waiting for a linked TV to verify"
        else -> "Not verified"
    }
}
