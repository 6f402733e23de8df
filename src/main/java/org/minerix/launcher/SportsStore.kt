/*
 * Keeps the Sports Hub settings of the active profile in its "sports" preferences: country,
 * followed sports, teams and competitions, spoiler-free mode, notifications, preferred channel
 * quality, the data mode ("cloud" or "demo"), the last opened event, the events with a reminder
 * (whole, so a reminder can be rebuilt after a reboot) and manual channel overrides per provider
 * key and event. Events go through SportsJson.pack/unpack and channels through ChannelFavourites.
 */
package org.minerix.launcher

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SportsStore(context: Context) {
    private val prefs = context.getSharedPreferences(ProfileStore.preferences(context, "sports"), Context.MODE_PRIVATE)

    /** Defaults to the device's country when it is listed, otherwise Worldwide. */
    var country: String
        get() = prefs.getString("country", null)?.takeIf { it in SportsPolicy.countries }
            ?: Locale.getDefault().getDisplayCountry(Locale.ENGLISH).takeIf { it in SportsPolicy.countries } ?: "Worldwide"
        set(value) { require(value in SportsPolicy.countries); prefs.edit().putString("country", value).apply() }
    var spoilers: Boolean
        get() = prefs.getBoolean("spoilers", false)
        set(value) { prefs.edit().putBoolean("spoilers", value).apply() }
    var notifications: Boolean
        get() = prefs.getBoolean("notifications", true)
        set(value) { prefs.edit().putBoolean("notifications", value).apply() }
    var quality: String
        get() = prefs.getString("quality", null)?.takeIf { it in setOf("Automatic", "HD", "SD") } ?: "Automatic"
        set(value) { require(value in setOf("Automatic", "HD", "SD")); prefs.edit().putString("quality", value).apply() }
    var mode: String
        get() = if (prefs.getString("mode", "cloud") == "demo") "demo" else "cloud"
        set(value) { require(value in setOf("cloud", "demo")); prefs.edit().putString("mode", value).apply() }
    var lastEvent: SportEvent?
        get() = runCatching { SportsJson.unpack(JSONObject(prefs.getString("last_event", null)!!)) }.getOrNull()
        set(value) { prefs.edit().putString("last_event", value?.let { SportsJson.pack(it).toString() }).apply() }

    /** Followed sports, teams and competitions. */
    fun favourites(): Set<String> = prefs.getStringSet("favourites", emptySet()).orEmpty().toSet()

    /** Follows a value not yet followed and unfollows one that is; at most 100 are kept. */
    fun toggle(value: String) {
        val name = value.trim().take(100)
        require(name.isNotEmpty())
        val current = favourites()
        require(name in current || current.size < 100) { "Up to 100 interests can be followed." }
        check(prefs.edit().putStringSet("favourites", if (name in current) current - name else current + name).commit())
    }

    /** Events with a reminder, newest stored last; events that ended over a day ago drop out. */
    fun reminders(): List<SportEvent> = runCatching {
        val rows = JSONArray(prefs.getString("reminders", "[]"))
        (0 until rows.length()).mapNotNull { runCatching { SportsJson.unpack(rows.getJSONObject(it)) }.getOrNull() }
    }.getOrDefault(emptyList())

    fun reminder(event: SportEvent, enabled: Boolean) {
        val kept = reminders().filter { it.id != event.id && it.start > System.currentTimeMillis() - 86_400_000L }
        val rows = (if (enabled) kept + event else kept).takeLast(100)
        check(prefs.edit().putString("reminders", JSONArray(rows.map(SportsJson::pack)).toString()).commit())
    }

    /** Stores the channel chosen for an event on one provider, or removes it when channel is null. */
    fun map(providerKey: String, eventId: String, channel: LogicalChannel?) {
        require(providerKey.isNotBlank() && eventId.isNotBlank() && '|' !in providerKey)
        val all = overrides()
        if (channel == null) all.remove("$providerKey|$eventId") else all.put("$providerKey|$eventId", ChannelFavourites.json(channel))
        // The oldest overrides go first beyond 200.
        while (all.length() > 200) all.remove(all.keys().next())
        check(prefs.edit().putString("channels", all.toString()).commit())
    }

    /** The manual override for an event: the one on preferredKey first, else any provider's. */
    fun override(eventId: String, preferredKey: String): Pair<String, LogicalChannel>? {
        val all = overrides()
        val key = "$preferredKey|$eventId".takeIf(all::has) ?: all.keys().asSequence().firstOrNull { it.endsWith("|$eventId") } ?: return null
        return runCatching { key.substringBefore('|') to ChannelFavourites.parse(all.getJSONObject(key)) }.getOrNull()
    }

    private fun overrides() = runCatching { JSONObject(prefs.getString("channels", "{}")!!) }.getOrDefault(JSONObject())
}
