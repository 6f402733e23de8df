/*
 * Caches subscription results as JSON strings in SharedPreferences, one entry per owner and
 * provider fingerprint, with a checked timestamp in milliseconds. record writes the entry; the
 * other methods read it back to report freshness, a full connection count or a display label. M3U
 * providers never have account data.
 */
package org.minerix.launcher

import android.content.Context
import java.text.DateFormat
import java.util.Date
import kotlin.math.ceil
import org.json.JSONObject

object ProviderSubscriptions {
    /**
     * Malformed stored text yields an empty object, which callers read as checked 0.
     */
    fun cached(c: Context, p: Provider): JSONObject = runCatching {
        JSONObject(c.getSharedPreferences("provider-subscriptions", Context.MODE_PRIVATE).getString(slot(c, p), "{}").orEmpty())
    }.getOrElse { JSONObject() }

    fun fresh(c: Context, p: Provider, now: Long = System.currentTimeMillis()): Boolean {
        val checked = cached(c, p).optLong("checked")
        // A timestamp in the future makes the difference negative, so the entry is not fresh. For
        // example, a check made 200000 ms ago passes, while one made 400000 ms ago fails.
        return checked > 0 && now - checked in 0..300_000
    }

    fun cachedFull(c: Context, p: Provider, now: Long = System.currentTimeMillis()): Boolean {
        if (p.isM3u) return false
        return runCatching {
            val value = JSONObject(c.getSharedPreferences("provider-subscriptions", Context.MODE_PRIVATE)
                .getString(slot(c, p), "{}").orEmpty())
            // This window is 15 seconds, much shorter than the five minutes in fresh(). With
            // maximum 2 and active 2 the result is true; a null or zero maximum gives false.
            now - value.optLong("checked") in 0 until 15_000
                && !value.isNull("maximum")
                && !value.isNull("active")
                && value.optInt("maximum") > 0
                && value.optInt("active") >= value.optInt("maximum")
        }.getOrDefault(false)
    }

    /**
     * The owner prefix keeps entries for different owners apart when providers share a
     * fingerprint.
     */
    private fun slot(c: Context, p: Provider): String = "${ProviderLibraryOptions.owner(c)}:${ProviderHealthRules.fingerprint(p)}"

    fun record(c: Context, p: Provider, value: ProviderSubscription) {
        // The checked time is stamped here. Unlike the removal store, apply() writes in the
        // background.
        c.getSharedPreferences("provider-subscriptions", Context.MODE_PRIVATE).edit()
            .putString(slot(c, p), value.json().put("checked", System.currentTimeMillis()).toString())
            .apply()
    }

    fun label(c: Context, p: Provider): String {
        if (p.isM3u) return "Subscription expiry: not supplied by M3U playlists."
        val value = cached(c, p)
        val checked = value.optLong("checked")
        val checkedLabel = if (checked > 0)
            "\nLast checked: ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(checked))}"
        else "\nUse Check to request provider account information."
        val expiry = value.optLong("expires")
        // optLong gives 0 for a missing or null expiry, so both cases use the unsupplied wording.
        if (expiry <= 0) {
            return "Provider expiry: ${if (checked > 0) "not supplied by this provider" else "not checked yet"}${checkedLabel}"
        }
        // expires is in seconds, so it is scaled to milliseconds. For example, 1.2 days left
        // rounds up to "2 days remaining".
        val remaining = expiry * 1_000 - System.currentTimeMillis()
        val days = if (remaining <= 0) "Expired" else "${ceil(remaining / 86_400_000.0).toInt()} days remaining"
        // A known maximum with an unknown active count shows as "?/maximum".
        val connections = if (value.has("maximum") && !value.isNull("maximum"))
            " · Connections ${if (value.isNull("active")) "?" else value.optInt("active")}/${value.optInt("maximum")}" else ""
        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(expiry * 1_000))
        return "Provider expiry: $date · $days$connections (provider reported)$checkedLabel"
    }
}
