/*
 * Keeps a default aspect and per-channel overrides in one preferences file. The file is picked by
 * the profile active at construction, so a profile switch needs a new instance.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences

/** Persists video aspect preferences per profile: a default and optional per-channel overrides. */
class PlayerAspectStore(c: Context) {
    private val prefs = c.getSharedPreferences(ProfileRules.file("player-aspect", ProfileStore.activeId(c)), Context.MODE_PRIVATE)
    var default: PlayerAspect get() = PlayerAspect.parse(prefs.getString("default", null)); set(value) { prefs.edit().putString("default", value.name).apply() }
    /**
     * Hashes the provider identity and channel id together, so the same id from two providers gets
     * separate keys.
     */
    fun channelKey(p: Provider, id: String): String = ProfileRules.digest(SeriesHistory.identity(p) + "|" + id)
    /**
     * A null key or missing override falls back to the default, which is AUTO when unset.
     */
    fun selected(key: String?): PlayerAspect = key?.let { storedKey ->
        prefs.getString(storedKey, null)?.let(PlayerAspect::parse)
    } ?: default
    /**
     * Null removes the override, so the channel follows the default again.
     */
    fun override(key: String, value: PlayerAspect?) { prefs.edit().apply { if (value == null) remove(key) else putString(key, value.name) }.apply() }
}
