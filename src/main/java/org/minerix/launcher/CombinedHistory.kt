/*
 * Collects the active profile's movie and series watch progress for a list of saved provider keys.
 * Each key's history comes from the live preferences file when that file's "account" equals the
 * key, and otherwise from that key's archived entry under "localHistories" in the CloudSecretStore
 * record. The movie and series readers each decode a record's "progress" JSON array and turn its
 * items into progress objects. series first remembers the given keys, then adds retained sources
 * and passes the combined list through SeriesContinuity.collapse.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CombinedHistory {
    /**
     * Returns (key, record) pairs, one per key that has a matching history record, in key order.
     * Keys with no record, or whose record names another account, are left out.
     */
    private fun values(
        context: Context,
        keys: List<String>,
        name: String,
        retained: Boolean = false,
    ): List<Pair<String, JSONObject>> {
        val profile = ProfileStore.activeId(context)
        val current = context.getSharedPreferences(
            ProfileRules.file(name, profile),
            Context.MODE_PRIVATE,
        )
        // The store load runs while holding CloudSecretStore.lock, so it does not overlap other
        // holders of that lock.
        val archives = synchronized(CloudSecretStore.lock) {
            CloudSecretStore(context).load().optJSONObject("localHistories")
        }
        // Sources remembered for series continuity that were not requested directly
        val extras = if (retained) {
            // Retained sources already in keys are dropped here, so no source is read twice.
            SeriesContinuity.retainedSources(context).filterNot { it in keys }
        } else {
            emptyList()
        }
        return (keys + extras).distinct().mapNotNull { key ->
            val value = if (current.getString("account", "") == key) {
                // Only String values are copied from the preferences into the JSON object; values
                // of any other type are left out.
                JSONObject().also { item -> current.all.forEach { (k, v) -> if (v is String) item.put(k, v) } }
            } else {
                archives?.optJSONObject(ProfileRules.file(key, profile))
                    ?.optJSONObject(name)
            }
            // The final check also rejects archived records whose "account" field does not match
            // the key.
            value?.takeIf { it.optString("account") == key }?.let { key to it }
        }
    }

    fun movies(context: Context, entries: List<SavedProvider>): List<MovieProgress> = values(
        context, entries.map(SavedProvider::key), "movie-history",
    ).flatMap { (key, value) -> runCatching {
        JSONArray(value.optString("progress", "[]")).let { array ->
            (0 until minOf(array.length(), 30)).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val source = item.optString("id")
                // Only ids of 1 to 30 ASCII digits pass: "123" is kept, while "12a" and "" are
                // skipped.
                if (!Regex("[0-9]{1,30}").matches(source)) return@mapNotNull null
                MovieProgress(
                    CatalogItem(ProviderLibraryRules.reference(key, "movie", source),
                        item.optString("title"), "movie", item.optString("image"),
                        ContentJson.extension(item.optString("extension"))),
                    item.optLong("position"), item.optLong("duration"),
                    item.optBoolean("completed"))
            }
        }
    }.getOrDefault(emptyList()) }.take(60)

    fun series(context: Context, entries: List<SavedProvider>): List<WatchProgress> {
        // The current keys are saved before reading, and the read then also includes retained
        // sources.
        SeriesContinuity.rememberSources(context, entries.map(SavedProvider::key))
        return SeriesContinuity.collapse(
            context, seriesForKeys(context, entries.map(SavedProvider::key), true),
        ).take(60)
    }

    /**
     * At most 30 items are read from each provider's array. The result is sorted by "updated",
     * newest first.
     */
    internal fun seriesForKeys(
        context: Context,
        keys: List<String>,
        retained: Boolean = false,
    ): List<WatchProgress> = values(
        context, keys, "series-history", retained,
    ).flatMap {
            (key, value) -> runCatching {
        JSONArray(value.optString("progress", "[]")).let { array ->
            (0 until minOf(array.length(), 30)).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val seriesId = item.optString("series")
                val action = item.optString("episode")
                if (!Regex("[0-9]{1,30}").matches(seriesId) ||
                    !Regex("[0-9]{1,30}").matches(action)) return@mapNotNull null
                val series = SeriesSummary(ProviderLibraryRules.reference(key, "series", seriesId),
                    item.optString("series_name"), item.optString("image"))
                WatchProgress(series, CatalogItem(action, item.optString("title"), "episode",
                    extension = ContentJson.extension(item.optString("extension")),
                    season = item.optInt("season"), episode = item.optInt("number"),
                    seriesId = series.id, seriesName = series.name, seriesImage = series.image),
                    item.optLong("position"), item.optLong("duration"),
                    item.optLong("updated"), item.optBoolean("complete"),
                    item.optBoolean("hidden"))
            }
        }
    }.getOrDefault(emptyList()) }.sortedByDescending { it.updated }
}
