/*
 * Keeps per-provider, per-profile copies of watch history and the last played channel in the
 * secret store's "localHistories" object, next to provider credentials under "localProviders".
 * Every writer loads the whole store snapshot, edits one nested object and saves it back while
 * holding CloudSecretStore.lock, so parallel calls cannot overwrite each other's edits. Archive
 * keys come from ProfileRules.file applied to a provider identity and a profile id. A profile
 * switch first archives the current profile with save, then prepareHistory restores the target
 * profile's preferences, and only then is the new profile selected.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal object CloudProviderArchive {
    /**
     * Groups docs by their value.provider and merges each provider scope's list into that
     * provider's archived snapshot. A provider with no matching docs is still updated, with an
     * empty list. Returns true only when at least one snapshot changed, and saves only in that
     * case.
     */
    fun syncHistories(context: Context, providers: Map<String, String>, docs: List<JSONObject>, profile: String) = synchronized(CloudSecretStore.lock) {
        val store = CloudSecretStore(context)
        val saved = store.load()
        val archives = saved.optJSONObject("localHistories") ?: JSONObject()
        val destination = docs.groupBy { it.optJSONObject("value")?.optString("provider") }
        var changed = false
        for ((hash, scope) in providers) {
            val key = ProfileRules.file(hash, profile)
            val old = archives.optJSONObject(key) ?: JSONObject()
            val list = destination[scope].orEmpty()
            val next = CloudHistoryRules.updateSnapshot(old, list, scope)
            // Stamps both histories with the provider hash, which hideContinueWatching and
            // prepareHistory compare with the "account" entry in preferences.
            for (name in listOf("movie-history", "series-history")) next.optJSONObject(name)?.put("account", hash)
            // Snapshots are compared through CloudRules.canonical so that a snapshot with no real
            // difference causes no write.
            if (CloudRules.canonical(old) != CloudRules.canonical(next)) {
                archives.put(key, next); changed = true
            }
        }
        if (changed) {
            saved.put("localHistories", archives); store.save(saved)
        }
        changed
    }

    /**
     * Works on the live preferences when they belong to hash, otherwise on the archived copy, and
     * skips a history that has neither. Series rows that match are kept but marked hidden. Movie
     * rows are dropped unless completed or unselected. For example, with all false and movies
     * {"7"}, an unfinished row with id 7 is removed and row 8 stays. With all true, only completed
     * movies remain.
     */
    fun hideContinueWatching(
        context: Context,
        hash: String,
        movies: Set<String>,
        series: Set<String>,
        all: Boolean,
        profile: String
    ) = synchronized(CloudSecretStore.lock) {
        val store = CloudSecretStore(context)
        val saved = store.load()
        val archives = saved.optJSONObject("localHistories") ?: JSONObject()
        val key = ProfileRules.file(hash, profile)
        val snapshot = archives.optJSONObject(key) ?: JSONObject()
        for (name in listOf("movie-history", "series-history")) {
            val prefs = context.getSharedPreferences(ProfileRules.file(name, profile), 0)
            // A missing account reads as "", so preferences with no account never count as local.
            val local = prefs.getString("account", "") == hash
            val history =
                if (local) prefs.all.entries.fold(JSONObject()) { o, (k, v) ->
                    when (v) {
                        is String -> o.put(k, v)
                        is Set<*> -> o.put(k, JSONArray(v.filterIsInstance<String>())); else -> o
                    }
                }
                else snapshot.optJSONObject(name) ?: continue
            // Progress is stored as a JSON array serialized into a single string value.
            val rows = JSONArray(history.optString("progress", "[]"))
            val next = JSONArray()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                if (name == "series-history") {
                    if (all || row.optString("series") in series) row.put("hidden", true); next.put(row)
                } else if (row.optBoolean("completed") || !all && row.optString("id") !in movies) next.put(row)
            }
            history.put("progress", next.toString()); snapshot.put(name, history)
            // Live preferences are rewritten only when they own this history, so another
            // provider's preferences are never touched.
            if (local) prefs.edit().putString("progress", next.toString()).commit()
        }
        archives.put(key, snapshot); saved.put("localHistories", archives); store.save(saved)
        // The same selection is then removed on the cloud side.
        CloudSync.removeContinueWatching(context, hash, movies, series, all, profile)
    }

    /**
     * Stores only credentials, keyed by provider identity, and replaces any earlier entry with the
     * same identity. No history is archived.
     */
    fun remember(context: Context, provider: Provider) = synchronized(CloudSecretStore.lock) {
        val store = CloudSecretStore(context)
        val saved = store.load()
        val values = saved.optJSONObject("localProviders") ?: JSONObject()
        values.put(
            SeriesHistory.identity(provider),
            JSONObject().put("server", provider.server).put("username", provider.username)
                .put("password", provider.password).put("allowHttp", provider.allowHttp)
                .put("format", provider.format)
        )
        saved.put("localProviders", values); store.save(saved)
    }

    fun save(context: Context, provider: Provider, profile: String = ProfileStore.activeId(context)): Unit =
        synchronized(CloudSecretStore.lock) {
            val store = CloudSecretStore(context)
            val saved = store.load()
            val providers = saved.optJSONObject("localProviders") ?: JSONObject()
            val id = SeriesHistory.identity(provider)
            providers.put(
                id,
                JSONObject().put("server", provider.server).put("username", provider.username)
                    .put("password", provider.password).put("allowHttp", provider.allowHttp)
                    .put("format", provider.format)
            )
            saved.put("localProviders", providers)
            val snapshot = JSONObject()
            for (name in listOf("movie-history", "series-history")) {
                val values =
                    context.getSharedPreferences(ProfileRules.file(name, profile), 0).all
                // The profile's history belongs to another provider; nothing is stored.
                if (values["account"] != null && values["account"] != id) return
                // Copies preferences into JSON: strings stay strings, string sets become arrays,
                // and any other type is dropped. restore reverses this mapping.
                snapshot.put(name, values.entries.fold(JSONObject()) { o, (k, v) ->
                    when (v) {
                        is String -> o.put(k, v)
                        is Set<*> -> o.put(k, JSONArray(v.filterIsInstance<String>())); else -> o
                    }
                })
            }
            val last = context.getSharedPreferences(ProfileRules.file("minerix_settings", profile), 0)
            // Only last-channel keys that exist are written, so restore can test them with has().
            snapshot.put("last-channel", JSONObject("""{}""").apply {
                for (name in listOf(
                    "last_id",
                    "last_name",
                    "last_category",
                    "last_variants"
                )) last.getString(name, null)?.let { put(name, it) }
            })
            val archives = saved.optJSONObject("localHistories") ?: JSONObject()
            archives.put(ProfileRules.file(id, profile), snapshot)
            saved.put("localHistories", archives)
            store.save(saved)
        }

    /**
     * Clears the last channel first, so a provider with no archive leaves no channel from before.
     * It takes no lock itself and relies on callers such as prepareHistory to hold one.
     */
    fun restore(
        context: Context,
        provider: Provider,
        profile: String = ProfileStore.activeId(context)
    ) {
        SettingsStore(context).clearLastChannel(profile)
        val archive = CloudSecretStore(context).load().optJSONObject("localHistories")
            ?.optJSONObject(ProfileRules.file(SeriesHistory.identity(provider), profile)) ?: return
        for (name in listOf("movie-history", "series-history")) {
            val values = archive.optJSONObject(name) ?: continue
            val editor =
                context.getSharedPreferences(ProfileRules.file(name, profile), 0).edit()
                    .clear()
            // Arrays become string sets. Any other value is cast to String, which throws for
            // non-string JSON values.
            for (key in values.keys()) (values.get(key) as? JSONArray)?.let { items ->
                editor.putStringSet(
                    key,
                    List(items.length()) { items.getString(it) }.toSet()
                )
            } ?: editor.putString(key, values.get(key) as String)
            // A failed commit throws IllegalStateException instead of leaving a partial restore
            // unnoticed.
            check(editor.commit())
        }
        val channel = archive.optJSONObject("last-channel") ?: return
        // The channel is restored only when last_id is 1 to 30 digits. Otherwise all four keys are
        // skipped.
        if (Regex("[0-9]{1,30}").matches(channel.optString("last_id"))) {
            val edit =
                context.getSharedPreferences(ProfileRules.file("minerix_settings", profile), 0)
                    .edit()
            for (name in listOf(
                "last_id",
                "last_name",
                "last_category",
                "last_variants"
            )) if (channel.has(name)) {
                // take() counts characters: last_variants is cut to 20,000 and the other keys to
                // 300.
                val bytes = if (name == "last_variants") 20_000 else 300
                edit.putString(
                    name,
                    channel.getString(name).take(bytes)
                )
            }
            check(edit.commit())
        }
    }

    /**
     * Throws IllegalArgumentException for an id that is not among the visible profiles, and
     * returns early if the profile is already active. The profile is selected last, so an error in
     * save or prepareHistory leaves the active profile unchanged.
     */
    fun switchProfile(
        context: Context,
        id: String
    ): Unit = synchronized(CloudSecretStore.lock) {
        val store = ProfileStore(context)
        require(ProfileRules.visible(store.all()).any { it.id == id })
        if (store.active().id == id) return
        CredentialStore(context).load()?.let {
            save(context, it)
            prepareHistory(
                context,
                it,
                id
            )
        }
        store.select(id)
    }

    /**
     * Finds the provider that owns the target profile's history, reading series-history first and
     * falling back to movie-history. If that is already the current provider, nothing changes.
     * Otherwise the target's history is archived under its owner, and the current provider's
     * archive is loaded into the profile.
     */
    fun prepareHistory(context: Context, current: Provider, id: String): Unit =
        synchronized(CloudSecretStore.lock) {
            val target =
                context.getSharedPreferences(
                    ProfileRules.file("series-history", id),
                    0
                ).getString("account", "").orEmpty()
                    .ifEmpty {
                        context.getSharedPreferences(
                            ProfileRules.file(
                                "movie-history",
                                id
                            ), 0
                        )
                            .getString("account", "").orEmpty()
                    }
            if (target == SeriesHistory.identity(current)) return
            if (target.isNotEmpty()) {
                val saved =
                    providers(context)
                        .firstOrNull { SeriesHistory.identity(it) == target }
                        ?: error("This profile's saved provider is unavailable. Reconnect it before switching.")
                // Archiving under the owner first keeps restore from wiping that provider's
                // history in this profile.
                save(context, saved, id)
            }
            MovieHistory.select(context, current, id)
            SeriesHistory.select(context, current, id)
            restore(context, current, id)
        }

    /**
     * Loads a fresh store snapshot and parses its stored providers.
     */
    fun providers(context: Context) = providers(CloudSecretStore(context).load())
    internal fun providers(snapshot: JSONObject): List<Provider> =
        snapshot.optJSONObject("localProviders")?.let { saved ->
            saved.keys().asSequence()
                .mapNotNull {
                    // Entries that CloudSync.provider cannot parse are skipped instead of failing
                    // the whole list. The result is empty when no "localProviders" exists.
                    runCatching { CloudSync.provider(saved.getJSONObject(it)) }.getOrNull()
                }.toList()
        }
            ?: emptyList()
}
