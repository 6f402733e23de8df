/*
 * Persists per-account playback positions for episodes in private shared preferences, keyed as
 * account, series and episode joined by colons, and returns null for missing or zero entries.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences

class CreditsStore(context: Context, private val account: String) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("episode-credits", Context.MODE_PRIVATE)

    private fun key(series: String, episode: String): String =
        "$account:$series:$episode"

    fun get(series: String, episode: String): Long? =
        prefs.getLong(key(series, episode), 0L).takeIf { it > 0L }

    fun set(series: String, episode: String, position: Long?) {
        val edit = prefs.edit()
        if (position == null) {
            edit.remove(key(series, episode))
        } else if (position in 1000..86_400_000) {
            // Keep the store bounded by dropping an arbitrary existing entry for new keys.
            if (!prefs.contains(key(series, episode)) && prefs.all.size >= 500) {
                prefs.all.keys.firstOrNull()?.let(edit::remove)
            }
            edit.putLong(key(series, episode), position)
        }
        edit.apply()
    }
}
