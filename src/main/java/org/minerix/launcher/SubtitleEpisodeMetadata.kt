/*
 * Finds the episode whose id equals episodeId in any array under the root's "episodes" object, and
 * records a small metadata object under "_subtitle_episode" in the root's "info" object. The
 * "info" object comes back from optJSONObject by reference, so the root is changed as well. Any
 * "_subtitle_episode" left from an earlier call is removed before the search, so a miss returns
 * "info" without it.
 */
package org.minerix.launcher

import org.json.JSONObject

object SubtitleEpisodeMetadata {
    // First non-blank value among the given keys, each capped at 240 characters.
    private fun JSONObject.text(vararg names: String) = names.firstNotNullOfOrNull { name ->
        optString(name).takeUnless { it == "null" }.orEmpty().take(240).ifBlank { null }
    }.orEmpty()

    fun info(root: JSONObject, episodeId: String): JSONObject {
        val result = root.optJSONObject("info") ?: JSONObject()
        result.remove("_subtitle_episode")
        // Only all-digit ids are searched. An id such as "12a" returns at once with no metadata.
        if (!episodeId.matches(Regex("[0-9]+"))) return result
        val episodes = root.optJSONObject("episodes") ?: return result
        val groups = episodes.keys()
        while (groups.hasNext()) {
            val list = episodes.optJSONArray(groups.next()) ?: continue
            // Each group is scanned for at most 20,000 entries.
            for (index in 0 until minOf(list.length(), 20_000)) {
                val episode = list.optJSONObject(index) ?: continue
                // The ids are compared as text. A numeric id of 42 matches "42", but it does not
                // match "042".
                if (episode.text("id") != episodeId) continue
                val info = episode.optJSONObject("info") ?: JSONObject()
                val metadata = JSONObject()
                    .put("title", episode.text("title"))
                    .put("air_date", EpisodeSubtitleMatch.date(info.text("original_air_date", "air_date", "release_date", "releasedate").ifBlank { episode.text("original_air_date", "air_date") }))
                    .put("imdb_id", info.text("imdb_id", "imdb").let { value -> Regex("tt[0-9]{5,12}").find(value)?.value ?: "" })
                    .put("tmdb_id", info.text("tmdb_id", "tmdb").takeIf { it.matches(Regex("[1-9][0-9]{0,11}")) } ?: "")
                // The key is added only when present and not null. A value that is not a number is
                // stored as -1.
                if (episode.has("season") && !episode.isNull("season")) metadata.put("season", episode.optInt("season", -1))
                if (episode.has("episode_num") && !episode.isNull("episode_num")) metadata.put("episode", episode.optInt("episode_num", -1))
                result.put("_subtitle_episode", metadata)
                // The first matching episode wins, and later groups are not searched.
                return result
            }
        }
        return result
    }
}
