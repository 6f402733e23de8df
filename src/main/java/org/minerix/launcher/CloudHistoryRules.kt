/*
 * Merges one provider's cloud documents into a copy of a local history snapshot. Documents are
 * split by identity prefix into movie, episode and list entries, and each kind rewrites its part
 * of movie-history or series-history only when such documents exist. episodes picks the newest
 * entry per series, and removable judges the live documents of a provider.
 */
package org.minerix.launcher

import org.json.JSONArray
import org.json.JSONObject

object CloudHistoryRules {
    fun updateSnapshot(snapshot: JSONObject, docs: List<JSONObject>, provider: String): JSONObject {
        // The string round-trip leaves the caller's snapshot unchanged.
        val result = JSONObject(snapshot.toString())
        val scoped = docs.filter { it.optJSONObject("value")?.optString("provider") == provider }
        val movies = scoped.filter { it.optString("identity").startsWith("movie:") }
        if (movies.isNotEmpty()) {
            val obj = result.optJSONObject("movie-history") ?: JSONObject().also { result.put("movie-history", it) }
            // Deleted docs are dropped before take, so up to 30 live movies remain, and they are
            // stored as a JSON string.
            obj.put("progress", JSONArray(movies.filterNot { it.optBoolean("deleted") }.sortedByDescending(CloudRules::tag).take(30).map { it.getJSONObject("value") }).toString())
        }
        // A null result keeps the old progress, while an all-deleted set writes an empty array.
        episodes(scoped, provider)?.let { episodes ->
            val obj = result.optJSONObject("series-history") ?: JSONObject().also { result.put("series-history", it) }
            obj.put("progress", episodes.toString())
        }
        val completed = scoped.filter {
            val id = it.optString("identity")
            id.startsWith("episode:") && !it.optBoolean("deleted") && it.getJSONObject("value").optBoolean("complete")
        }.map { it.getJSONObject("value").getString("episode") }
        if (completed.isNotEmpty()) {
            val obj = result.optJSONObject("series-history") ?: JSONObject().also { result.put("series-history", it) }
            val existing = obj.optJSONArray("completed") ?: JSONArray()
            val current = (0 until existing.length()).map(existing::getString)
            // distinct keeps first occurrences, so existing order holds and new ids are appended;
            // with 499 existing and 3 new, the 502 entries shrink to the last 500.
            obj.put("completed", JSONArray((current + completed).distinct().takeLast(500)))
        }
        val list = scoped.filter { it.optString("identity").startsWith("list:") }
        if (list.isNotEmpty()) {
            val obj = result.optJSONObject("series-history") ?: JSONObject().also { result.put("series-history", it) }
            // List rows are not sorted, so the first 100 live docs in input order are kept.
            val rows = list.filterNot { it.optBoolean("deleted") }.take(100).map { it.getJSONObject("value") }
            obj.put("list", JSONArray(rows).toString())
        }
        return result
    }

    /**
     * Movies must also be incomplete, and unknown kinds are never removable.
     */
    fun removable(kind: String, doc: JSONObject, provider: String, movies: Set<String>, series: Set<String>, all: Boolean): Boolean {
        val value = doc.optJSONObject("value") ?: return false
        if (doc.optBoolean("deleted") || value.optString("provider") != provider) return false
        return when (kind) {
            "movie" -> !value.optBoolean("completed") && (all || value.optString("id") in movies)
            "episode" -> all || value.optString("series") in series
            else -> false
        }
    }

    fun episodes(docs: List<JSONObject>, provider: String): JSONArray? {
        val scoped = docs.filter { it.optString("identity").startsWith("episode:") && it.optJSONObject("value")?.optString("provider") == provider }
        if (scoped.isEmpty()) return null
        // Newest entry per series wins, even when that entry is deleted.
        val selected = scoped.sortedByDescending(CloudRules::tag).distinctBy { it.getJSONObject("value").optString("series") }
        // Deleted winners are dropped after deduplication, so their series disappear, and up to 30
        // remain.
        return JSONArray(selected.filterNot { it.optBoolean("deleted") }.take(30).map { it.getJSONObject("value") })
    }
}
