/*
 * Keeps playback settings and the last watched live channel in Android shared preferences. General
 * settings sit in one file shared by all profiles. Last-channel data sits in a per-profile file
 * named through ProfileRules. Reads use the profile active at call time, while remember writes to
 * the profile captured when the store was built. Enumerated settings are checked on both read and
 * write, so any value outside the allowed list becomes the default.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * `writeProfile` is fixed at construction, so after a profile switch remember can write to a
 * different profile than lastChannel reads.
 */
internal class SettingsStore(
    context: Context,
    private val writeProfile: String = ProfileStore.activeId(context)
) {
    private val app = context.applicationContext
    private val preferences = context.getSharedPreferences("minerix_settings", Context.MODE_PRIVATE)

    /**
     * The default profile is looked up again on every call, so it follows the currently active
     * profile.
     */
    private fun recent(profile: String = ProfileStore.activeId(app)) =
        app.getSharedPreferences(ProfileRules.file("minerix_settings", profile), Context.MODE_PRIVATE)

    var liveBuffer: Boolean
        get() = preferences.getBoolean("live_buffer", true)
        set(value) = preferences.edit().putBoolean("live_buffer", value).apply()
    /**
     * A value outside the list is replaced, not rounded: 48 is stored and read back as 64.
     */
    var liveBufferMb: Int
        get() = preferences.getInt("live_buffer_mb", 64).takeIf { it in listOf(32, 64, 128) } ?: 64
        set(value) = preferences.edit().putInt("live_buffer_mb", value.takeIf { it in listOf(32, 64, 128) } ?: 64).apply()
    var recordingQuotaMb: Int
        get() = preferences.getInt("recording_quota_mb", 1024).takeIf { it in listOf(256, 512, 1024, 2048) } ?: 1024
        set(value) = preferences.edit().putInt("recording_quota_mb", value.takeIf { it in listOf(256, 512, 1024, 2048) } ?: 1024).apply()
    var visualCredits: Boolean
        get() = preferences.getBoolean("visual_credits", false)
        set(value) = preferences.edit().putBoolean("visual_credits", value).apply()
    var autoNext: Boolean
        get() = preferences.getBoolean("auto_next", true)
        set(value) = preferences.edit().putBoolean("auto_next", value).apply()
    var nextCountdown: Int
        get() = preferences.getInt("next_countdown", 10).takeIf { it in listOf(5, 10, 15, 20) } ?: 10
        set(value) = preferences.edit().putInt("next_countdown", value.takeIf { it in listOf(5, 10, 15, 20) } ?: 10).apply()
    var creditsFallback: Int
        get() = preferences.getInt("credits_fallback", 90).takeIf { it in listOf(0, 30, 60, 90, 120) } ?: 90
        set(value) = preferences.edit().putInt("credits_fallback", value.takeIf { it in listOf(0, 30, 60, 90, 120) } ?: 90).apply()
    /**
     * This setting is clamped rather than snapped to a list: 3 becomes 5 and 45 becomes 30.
     */
    var failoverSeconds: Int
        get() = preferences.getInt("failover_seconds", 10).coerceIn(5, 30)
        set(value) = preferences.edit().putInt("failover_seconds", value.coerceIn(5, 30)).apply()

    // Reads at most 32 stored variants; malformed data yields an empty list.
    fun lastVariants(): List<ChannelVariant> = runCatching {
        // The id filter runs after the cap of 32, so fewer entries can come back. A provider that
        // is not 64 lowercase hex characters is kept as an empty string.
        val array = JSONArray(recent().getString("last_variants", "[]"))
        (0 until array.length().coerceAtMost(32)).map { index ->
            val value = array.getJSONObject(index)
            ChannelVariant(
                value.getString("id"),
                value.getString("label"),
                value.getString("category"),
                value.optString("provider").takeIf { it.matches(Regex("[a-f0-9]{64}")) }.orEmpty()
            )
        }.filter { it.id.matches(Regex("[0-9]+")) }
    }.getOrDefault(emptyList())

    /**
     * The stored string, or null when absent, is turned into a preference by
     * StartupPreference.fromStored.
     */
    var startup: StartupPreference
        get() = StartupPreference.fromStored(preferences.getString("startup", null))
        set(value) = preferences.edit().putString("startup", value.storedValue).apply()

    fun lastChannel(): LiveChannel? {
        val store = recent()
        // A missing or non-numeric id means no last channel, while a missing name or category
        // falls back to a default.
        val id = store.getString("last_id", null)?.takeIf { it.matches(Regex("[0-9]+")) } ?: return null
        val name = store.getString("last_name", "Last channel") ?: "Last channel"
        val category = store.getString("last_category", "") ?: ""
        return LiveChannel(id, name, category)
    }

    /**
     * Only the first 32 variants are saved. Ids are not checked here, so a non-numeric id is
     * stored but dropped by lastVariants. The same JSON array is then passed to CloudSync for the
     * same profile.
     */
    fun remember(channel: LiveChannel, variants: List<ChannelVariant> = emptyList()) {
        val values = JSONArray()
        variants.take(32).forEach { variant ->
            values.put(
                JSONObject()
                    .put("id", variant.id)
                    .put("label", variant.label)
                    .put("category", variant.categoryId)
                    .put("provider", variant.providerKey)
            )
        }
        recent(writeProfile).edit()
            .putString("last_id", channel.id)
            .putString("last_name", channel.name)
            .putString("last_category", channel.categoryId)
            .putString("last_variants", values.toString())
            .apply()
        CloudSync.recentChannel(app, channel, values, writeProfile)
    }

    /**
     * This defaults to the active profile, not `writeProfile`, and removes all four last-channel
     * keys together.
     */
    fun clearLastChannel(profile: String = ProfileStore.activeId(app)) {
        recent(profile).edit().remove("last_id").remove("last_name").remove("last_category").remove("last_variants").apply()
    }
}
