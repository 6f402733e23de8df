/*
 * Persists, per owner and active profile, the provider and variant last played successfully for
 * each channel identity.
 */
package org.minerix.launcher

import android.content.Context

/** Remembers which provider produced a successful playback for each logical channel. */
class LiveSourceMemory(context: Context) {
    private val prefs = context.getSharedPreferences(
        "live-sources." + ProfileRules.digest(ProviderLibraryOptions.owner(context) + "|" + ProfileStore.activeId(context)),
        Context.MODE_PRIVATE
    )

    private fun key(name: String, country: String): String {
        // Blank country falls back to one derived from the name.
        val scope = country.ifBlank { LiveGuideRules.country(name) }
        return ProfileRules.digest("feed-v2|$scope|${LiveIdentity.name(name)}")
    }

    fun preferred(name: String, country: String = ""): String = prefs.getString(key(name, country), "").orEmpty()

    fun success(name: String, v: ChannelVariant, country: String = "") {
        if (v.providerKey.isBlank()) return
        val editor = prefs.edit()
        // At 256 entries, drops the 32 alphabetically first digest keys before writing.
        if (prefs.all.size >= 256) prefs.all.keys.sorted().take(32).forEach(editor::remove)
        // Stored as "providerKey:id"; preferred returns empty when absent.
        editor.putString(key(name, country), "${v.providerKey}:${v.id}").apply()
    }
}
