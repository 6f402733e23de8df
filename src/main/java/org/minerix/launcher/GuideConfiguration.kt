/*
 * Keeps the guide (EPG) source of each provider as one JSON object per provider key and profile,
 * in the profile's "epg" preferences: mode ("native", "custom" or "provider"), url, http and
 * fallback. Each object is sealed by SecurePreference (AES-GCM, Android Keystore), so a custom
 * XMLTV URL is kept encrypted; load returns the defaults for a key never saved and throws when a
 * stored object cannot be opened. save checks the object first and, unless told otherwise, hands
 * the change to cloud sync. The companion counts changes; the guide compares the count on resume
 * and drops its listings when it moved.
 */
package org.minerix.launcher

import android.content.Context
import android.util.Base64
import org.json.JSONObject

class GuideConfiguration(private val context: Context, profile: String = ProfileStore.activeId(context)) {
    private val prefs = context.getSharedPreferences(ProfileRules.file("epg", profile), Context.MODE_PRIVATE)

    /** The same provider identity the saved-provider list and cloud sync use. */
    fun providerKey(provider: Provider): String = SeriesHistory.identity(provider)

    fun load(key: String): JSONObject {
        val stored = prefs.getString(key, null) ?: return defaults()
        val plain = SecurePreference.open(ALIAS, Base64.decode(stored.substringBefore(':'), Base64.NO_WRAP), Base64.decode(stored.substringAfter(':'), Base64.NO_WRAP))
        return valid(JSONObject(String(plain, Charsets.UTF_8)))
    }

    /** Throws IllegalArgumentException for an invalid object, or when the store cannot be written. */
    fun save(key: String, value: JSONObject, sync: Boolean = true) {
        require(key.isNotBlank() && key.length <= 128)
        val (iv, sealed) = SecurePreference.seal(ALIAS, valid(value).toString().toByteArray(Charsets.UTF_8))
        check(prefs.edit().putString(key, Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit())
        bump(context)
        if (sync) CloudSync.guideChanged(context)
    }

    /** Every readable stored object by provider key; one that cannot be opened is left out. */
    fun all(): Map<String, JSONObject> =
        prefs.all.keys.sorted().mapNotNull { key -> runCatching { key to load(key) }.getOrNull() }.toMap()

    private fun defaults() = JSONObject().put("mode", "native").put("url", "").put("http", false).put("fallback", true)

    /**
     * Keeps only the four known fields. A custom source needs a URL that EpgRules accepts with its
     * HTTP flag; another mode may keep a previously entered URL that is at least well formed.
     */
    private fun valid(value: JSONObject): JSONObject {
        val mode = value.optString("mode", "native")
        require(mode in setOf("native", "custom", "provider"))
        val http = value.optBoolean("http")
        val url = value.optString("url")
        if (mode == "custom" || url.isNotEmpty()) EpgRules.url(url, http || mode != "custom")
        return JSONObject().put("mode", mode).put("url", url).put("http", http).put("fallback", value.optBoolean("fallback", true))
    }

    companion object {
        private const val ALIAS = "minerix.epg.v1"
        @Volatile private var changes = 0L

        /** Marks every guide listing as outdated after a source change or an EPG update. */
        @Synchronized fun bump(context: Context) { changes += 1 }

        fun epoch(context: Context): Long = changes
    }
}
