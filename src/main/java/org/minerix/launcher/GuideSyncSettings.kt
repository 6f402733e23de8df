/*
 * Exports and imports guide settings for each non-archived profile as JSON entries. capture reads
 * two preference files per profile, plus the GuideConfiguration store under the file name "epg",
 * and packs each value with GuideConfigurationRules. It reports any value that fails to pack
 * through omitted and leaves it out of the result. apply takes one such entry and writes it back
 * to the matching store. It returns true only when it wrote, and false when the entry's identity
 * is blocked, its profile is missing or archived, or the stored value already matches.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONObject

/** Captures and applies per-profile guide settings of non-archived profiles. */
object GuideSyncSettings {

    fun capture(c: Context, omitted: (String) -> Unit = {}): List<JSONObject> =
        ProfileStore(c).all().filterNot { it.archived }.flatMap { profile ->
            buildList {
                for (file in listOf("live_guide", "catalogue_language")) {
                    val preferences = c.getSharedPreferences(ProfileRules.file(file, profile.id), 0).all
                    preferences.forEach { (key, storedValue) ->
                        if (storedValue == null || !GuideConfigurationRules.supports(file, key)) return@forEach
                        runCatching { GuideConfigurationRules.pack(profile.id, file, key, storedValue) }
                            .onFailure { omitted(GuideConfigurationRules.identity(profile.id, file, key)) }
                            .getOrNull()?.let(::add)
                    }
                }
                GuideConfiguration(c, profile.id).all().forEach { (key, value) ->
                    runCatching { GuideConfigurationRules.pack(profile.id, "epg", key, value) }
                        .onFailure { omitted(GuideConfigurationRules.identity(profile.id, "epg", key)) }
                        .getOrNull()?.let(::add)
                }
            }
        }

    fun apply(c: Context, v: JSONObject, blocked: Set<String> = emptySet()): Boolean {
        if (GuideConfigurationRules.identity(v.getString("profile"), v.getString("file"), v.getString("key")) in blocked)
            return false
        val value = GuideConfigurationRules.unpack(v)
        if (ProfileStore(c).all().none { it.id == v.getString("profile") && !it.archived }) return false
        val profile = v.getString("profile")
        return if (v.getString("file") == "epg") {
            val store = GuideConfiguration(c, profile)
            // Both sides pass through CloudRules.canonical before the comparison, so an equal
            // value returns false and nothing is saved.
            if (CloudRules.canonical(store.load(v.getString("key"))) == CloudRules.canonical(value)) {
                false
            } else {
                store.save(v.getString("key"), value as JSONObject, false)
                true
            }
        } else {
            val preferences = c.getSharedPreferences(ProfileRules.file(v.getString("file"), profile), 0)
            if (preferences.all[v.getString("key")] == value) return false
            with(preferences.edit()) {
                when (value) {
                    is Boolean -> putBoolean(v.getString("key"), value)
                    is String -> putString(v.getString("key"), value)
                }
                // commit writes synchronously, so the value is stored before apply returns true.
                commit()
            }
            true
        }
    }
}
