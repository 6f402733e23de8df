/*
 * Keeps per-profile, per-account series watch progress, a completed-episode set and a saved-series
 * list as JSON strings in SharedPreferences, and mirrors each change to CloudSync. Every public
 * method runs under one lock shared by all instances and first compares the stored "account" key
 * with this instance's account. On a mismatch, reads return empty and writes clear the whole file
 * and stamp the new account. Progress keeps at most 30 entries, one per series, newest first.
 * Hiding sets a flag on an entry rather than deleting it.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class SeriesHistory(
    context: Context,
    private val account: String,
    name: String = "series-history"
) {
    private val app = context.applicationContext
    /**
     * Read once at construction, so this instance keeps using the same profile file after the
     * active profile changes.
     */
    private val profile = ProfileStore.activeId(context)
    private val prefs = context.getSharedPreferences(ProfileRules.file(name, profile), Context.MODE_PRIVATE)

    /**
     * getString throws when "series" is missing, which makes the enclosing runCatching return an
     * empty list for the whole read.
     */
    private fun JSONObject.series() = SeriesSummary(
        id = getString("series"),
        name = optString("series_name"),
        image = optString("image")
    )

    fun progress(): List<WatchProgress> = synchronized(lock) {
        if (prefs.getString("account", "") != account) return emptyList()

        runCatching {
            // Only the first 30 stored entries are read, and one malformed entry empties the
            // entire result rather than being skipped.
            val array = JSONArray(prefs.getString("progress", "[]"))
            (0 until array.length().coerceAtMost(30)).map {
                val value = array.getJSONObject(it)
                val series = value.series()
                WatchProgress(
                    series = series,
                    episode = CatalogItem(
                        id = value.getString("episode"),
                        name = value.optString("title"),
                        kind = "episode",
                        extension = ContentJson.extension(value.optString("extension")),
                        seriesId = series.id,
                        seriesName = series.name,
                        seriesImage = series.image,
                        season = value.optInt("season"),
                        episode = value.optInt("number")
                    ),
                    position = value.optLong("position"),
                    duration = value.optLong("duration"),
                    updated = value.optLong("updated"),
                    completed = value.optBoolean("complete"),
                    hidden = value.optBoolean("hidden")
                )
            }.filter { item ->
                // Only entries with numeric series and episode ids are kept
                item.series.id.matches(Regex("[0-9]+")) &&
                    item.episode.id.matches(Regex("[0-9]+"))
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Series ids that are not all digits are never recorded, which keeps every write consistent
     * with the filter in progress().
     */
    fun record(item: CatalogItem, position: Long, duration: Long, ended: Boolean = false): Unit = synchronized(lock) {
        // Short plays are ignored unless the episode ended
        if (!item.seriesId.matches(Regex("[0-9]+")) || (!ended && position < 5_000)) return
        // A different stored account wipes progress, the saved list and the completed set, so the
        // progress() call below then reads an empty list.
        if (prefs.getString("account", "") != account) prefs.edit().clear().putString("account", account).apply()

        val entry = WatchProgress(
            series = SeriesSummary(item.seriesId, item.seriesName, item.seriesImage),
            episode = item,
            position = position.coerceAtLeast(0),
            duration = duration.coerceAtLeast(0),
            updated = System.currentTimeMillis(),
            completed = ended || WatchRules.complete(position, duration)
        )
        // The new entry goes first and any older entry for the same series is dropped; for
        // example, 30 other series plus the new one gives 31, and take(30) removes the last,
        // oldest one.
        val values = (listOf(entry) + progress().filterNot { it.series.id == item.seriesId }).take(30)
        val array = JSONArray()
        // The destructuring follows WatchProgress's component order, and the keys must match those
        // that progress() and series() read back.
        values.forEach { (series, episode, current, total, updated, completed, hidden) ->
            array.put(JSONObject()
                .put("series", series.id)
                .put("series_name", series.name)
                .put("image", series.image)
                .put("episode", episode.id)
                .put("title", episode.name)
                .put("extension", episode.extension)
                .put("season", episode.season)
                .put("number", episode.episode)
                .put("position", current)
                .put("duration", total)
                .put("updated", updated)
                .put("complete", completed)
                .put("hidden", hidden)
            )
        }
        prefs.edit()
            .putString("account", account)
            .putString("progress", array.toString())
            .apply()
        // The completed-id set is capped at 500 ids by takeLastBounded.
        if (entry.completed) prefs.edit().putStringSet("completed", (completedEpisodes() + item.id).takeLastBounded(500)).apply()
        // Index 0 is always the entry just recorded.
        CloudSync.progress(app, account, "episode", item.id, array.getJSONObject(0), profile)
    }

    fun completedEpisodes(): Set<String> = synchronized(lock) {
        if (prefs.getString("account", "") != account) emptySet()
        else prefs.getStringSet("completed", emptySet()).orEmpty().toSet()
    }

    fun removeContinueWatching(seriesId: String): Unit = synchronized(lock) {
        if (prefs.getString("account", "") != account) return
        // The entries stay stored with hidden set, and the series is also removed through
        // CloudSync.
        hideProgress { it.optString("series") == seriesId }
        CloudSync.removeContinueWatching(app, account, series = setOf(seriesId), profile = profile)
    }

    fun clearContinueWatching(): Unit = synchronized(lock) {
        if (prefs.getString("account", "") != account) return
        // Unlike removeContinueWatching, this makes no CloudSync call.
        hideProgress { true }
    }

    // Marks matching entries as hidden instead of removing them
    private fun hideProgress(predicate: (JSONObject) -> Boolean) {
        // If the stored text fails to parse, an empty array is written back, which discards the
        // stored progress.
        val current = runCatching {
            JSONArray(prefs.getString("progress", "[]"))
        }.getOrDefault(JSONArray())
        val hidden = JSONArray()
        // This method takes no lock of its own, so callers must already hold it; only the first 30
        // objects are kept, and entries that are not objects are dropped.
        for (index in 0 until current.length().coerceAtMost(30)) {
            val value = current.optJSONObject(index) ?: continue
            if (predicate(value)) value.put("hidden", true)
            hidden.put(value)
        }
        prefs.edit().putString("progress", hidden.toString()).apply()
    }

    fun saved(): List<SeriesSummary> = synchronized(lock) {
        if (prefs.getString("account", "") != account) return emptyList()

        runCatching {
            val array = JSONArray(prefs.getString("list", "[]"))
            (0 until array.length().coerceAtMost(100)).map { array.getJSONObject(it).series() }
        }.getOrDefault(emptyList())
    }

    fun toggle(series: SeriesSummary): Boolean = synchronized(lock) {
        // Under an account mismatch this starts from an empty list, and the clear below then wipes
        // the other account's data.
        val entries = saved()
        val enabled = entries.none { it.id == series.id }
        // Returns true when the series was added at the front (capped at 100) and false when it
        // was removed.
        val next = if (enabled) (listOf(series) + entries).take(100) else entries.filterNot { it.id == series.id }
        val array = JSONArray()
        next.forEach { array.put(JSONObject()
            .put("series", it.id)
            .put("series_name", it.name)
            .put("image", it.image)) }
        if (prefs.getString("account", "") != account) prefs.edit().clear().putString("account", account).apply()
        prefs.edit().putString("list", array.toString()).apply()
        CloudSync.savedList(app, account, series, enabled, profile)
        enabled
    }

    private fun Set<String>.takeLastBounded(maximum: Int) = toList().takeLast(maximum).toSet()

    companion object {
        // Shared by every instance and by select, so all reads and writes go through one monitor;
        // the nested calls such as progress() inside record() work because JVM monitors are
        // reentrant.
        private val lock = Any()

        // Joins server and username with a newline before digesting; the result is the value
        // stored under "account".
        fun identity(provider: Provider) = ProfileRules.digest(provider.server + "\n" + provider.username)

        // Uses the fixed "series-history" file name, so instances built with another name are not
        // reset; a null provider stores an empty identifier.
        fun select(context: Context, provider: Provider?, profile: String = ProfileStore.activeId(context)) = synchronized(lock) {
            val preferences = context.getSharedPreferences(ProfileRules.file("series-history", profile), Context.MODE_PRIVATE)
            val identifier = provider?.let(::identity).orEmpty()
            if (preferences.getString("account", "") != identifier) {
                preferences.edit().clear().putString("account", identifier).apply()
            }
        }
    }
}
