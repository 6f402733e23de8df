/*
 * Keeps the signed-in state of the MineRix account on this device, encrypted at rest as
 * SubdlKeyStore does (prefs "membership_secure", "data" and "iv"): {token, deviceId, status}, where
 * status is the membership the account service last reported ({accountId, premium, plan, ...}).
 * load never throws: signed out, or a value that can no longer be opened, reads as {}. The last
 * opened value is kept in memory against its ciphertext, since Premium checks read it often.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONObject

class MembershipStore(context: Context) {
    private val secure = SecurePreference(context, "membership_secure", "data", "minerix.membership.v1")

    fun load(): JSONObject {
        val envelope = secure.envelope()
        if (envelope.isEmpty()) return JSONObject()
        val text = opened?.takeIf { it.first == envelope }?.second
            ?: runCatching { secure.read() }.getOrNull()?.also { opened = envelope to it } ?: return JSONObject()
        return runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    }

    fun save(value: JSONObject) = synchronized(lock) { secure.write(value.toString()) }

    /** Signs out; with a token, only while that sign-in is still the stored one. */
    fun clear(token: String? = null) = synchronized(lock) {
        if (token == null || load().optString("token") == token) secure.clear(forget = true)
    }

    fun accountId(): String = load().optJSONObject("status")?.optString("accountId").orEmpty()

    /**
     * Replaces the stored status only while the same sign-in holds and the account is unchanged,
     * and writes nothing when the status is the same, so an unchanged refresh leaves the
     * ciphertext (and the caches keyed by it) alone. Returns whether it wrote.
     */
    fun status(token: String, value: JSONObject): Boolean = synchronized(lock) {
        val saved = load()
        val old = saved.optJSONObject("status") ?: return false
        if (token.isEmpty() || saved.optString("token") != token || value.optString("accountId") != old.optString("accountId")) return false
        if (CloudRules.canonical(value) == CloudRules.canonical(old)) return false
        save(saved.put("status", value)); true
    }

    /**
     * Stable for one sign-in: the account, device and token, without the status a refresh
     * rewrites. Empty while signed out.
     */
    fun catalogueDisplayScope(): String {
        val saved = load()
        val token = saved.optString("token").ifEmpty { return "" }
        return ProfileRules.digest(listOf(saved.optJSONObject("status")?.optString("accountId"), saved.optString("deviceId"), token).joinToString("\n"))
    }

    companion object {
        private val lock = Any()
        @Volatile private var opened: Pair<String, String>? = null
    }
}
