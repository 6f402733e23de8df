/*
 * Keeps up to 30 movie playback entries, newest first, as a JSON array in a per-profile
 * SharedPreferences file, and sends each change to CloudSync. Every public method and select()
 * hold the shared companion lock, so instances cannot interleave their read-modify-write cycles.
 * Each change reads the current list through progress(), transforms it and hands it to write(),
 * whose apply() saves to disk in the background.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

// Stored progress belongs to the single account recorded by select(); every read and write is ignored
// unless this history was opened for that account.
class MovieHistory(context: Context, private val account: String, name: String = "movie-history") {
    private val app = context.applicationContext
    /**
     * Read once, so an instance keeps using the profile that was active when it was created.
     */
    private val profile = ProfileStore.activeId(context)
    private val prefs = context.getSharedPreferences(ProfileRules.file(name, profile), Context.MODE_PRIVATE)

    fun progress(): List<MovieProgress> = synchronized(lock) {
        // Progress saved for a different account is never returned.
        if (prefs.getString("account", "") != account) return emptyList()
        // Malformed JSON, or an entry without an id, makes the whole list come back empty instead
        // of throwing.
        runCatching {
            val raw = prefs.getString("progress", "[]").orEmpty()
            // Oversized stored text is refused before parsing.
            if (raw.length > 100_000) return emptyList()
            val entries = JSONArray(raw)
            (0 until minOf(entries.length(), 30)).map { index ->
                val value = entries.getJSONObject(index)
                MovieProgress(
                    CatalogItem(
                        value.getString("id"),
                        value.optString("title").take(300),
                        "movie",
                        value.optString("image").take(2048),
                        ContentJson.extension(value.optString("extension"))
                    ),
                    value.optLong("position").coerceAtLeast(0L),
                    value.optLong("duration").coerceAtLeast(0L),
                    value.optBoolean("completed")
                )
            }.filter { it.item.id.matches(Regex("[0-9]+")) }
        }.getOrDefault(emptyList())
    }

    fun record(item: CatalogItem, position: Long, duration: Long, ended: Boolean = false) = synchronized(lock) {
        // Only movie items with all-digit ids are stored, which matches the id filter in
        // progress().
        if (item.kind != "movie" || !item.id.matches(Regex("[0-9]+")) || prefs.getString("account", "") != account) return@synchronized
        // Unfinished playback before 5,000 is ignored, so a brief start never creates an entry; an
        // ended call always records.
        if (!ended && position < 5_000L) return@synchronized
        val entry = MovieProgress(
            item,
            position.coerceAtLeast(0),
            duration.coerceAtLeast(0),
            ended || WatchRules.complete(position, duration)
        )
        // Moves the item to the front: stored [A, B, C] plus B gives [B, A, C]. With 30 entries
        // and a new id, the last entry falls off. The nested lock taken in progress() is
        // reentrant, so this call does not block itself.
        write((listOf(entry) + progress().filterNot { it.item.id == item.id }).take(30))
        CloudSync.progress(app, account, "movie", item.id, JSONObject()
            .put("id", item.id).put("title", item.name.take(300)).put("image", item.image.take(2048))
            .put("extension", item.extension).put("position", entry.position).put("duration", entry.duration)
            .put("completed", entry.completed), profile)
    }

    fun remove(id: String) = synchronized(lock) {
        if (prefs.getString("account", "") != account) return@synchronized
        write(progress().filterNot { it.item.id == id })
        CloudSync.removeProgress(app, account, id, profile)
    }

    fun removeContinueWatching(id: String) = synchronized(lock) {
        if (prefs.getString("account", "") != account) return@synchronized
        // A completed entry for this id survives; only an unfinished one is dropped.
        write(progress().filterNot { it.item.id == id && !it.completed })
        CloudSync.removeContinueWatching(app, account, setOf(id), profile = profile)
    }

    fun clearContinueWatching() = synchronized(lock) {
        if (prefs.getString("account", "") != account) return@synchronized
        // Keeps only completed entries and, unlike the removals above, sends nothing to CloudSync.
        write(progress().filter { it.completed })
    }

    private fun write(entries: List<MovieProgress>) {
        val array = JSONArray()
        entries.forEach {
            array.put(JSONObject()
                .put("id", it.item.id).put("title", it.item.name.take(300))
                .put("image", it.item.image.take(2048)).put("extension", it.item.extension)
                .put("position", it.position).put("duration", it.duration).put("completed", it.completed))
        }
        prefs.edit().putString("progress", array.toString()).apply()
    }

    companion object {
        private val lock = Any()

        fun select(context: Context, provider: Provider?, profile: String = ProfileStore.activeId(context)) {
            synchronized(lock) {
                val prefs = context.getSharedPreferences(ProfileRules.file("movie-history", profile), Context.MODE_PRIVATE)
                val identity = provider?.let { SeriesHistory.identity(it) } ?: ""
                // A changed identity wipes the file and drops the previous account's progress; a
                // null provider stores an empty identity.
                if (prefs.getString("account", "") != identity) prefs.edit().clear().putString("account", identity).apply()
            }
        }
    }
}
