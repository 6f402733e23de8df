/*
 * Parses provider JSON into catalog items, series episodes and programme listings, capping counts
 * with ProviderFailure and truncating text. Both item parsers accept only all-digit ids, normalise
 * the container extension through extension, and drop duplicate ids, keeping the first. programmes
 * turns second timestamps into milliseconds and decodes Base64 text where it can. The object keeps
 * no state, so calls can come in any order.
 */
package org.minerix.launcher

import java.nio.ByteBuffer
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object ContentJson {
    private const val MAX_ITEMS = 20000
    private const val MAX_PROGRAMMES = 2048
    private const val MAX_TEXT = 3000

    fun items(json: String, kind: String): List<CatalogItem> {
        val array = JSONArray(json)
        // The cap counts raw array entries, including ones later skipped as invalid.
        if (array.length() > MAX_ITEMS) throw ProviderFailure("This catalog is too large. Choose a smaller category.")
        return (0 until array.length()).mapNotNull { position ->
            val item = array.optJSONObject(position) ?: return@mapNotNull null
            // Series entries carry series_id; every other kind is read by stream_id.
            val id = item.optString(if (kind == "series") "series_id" else "stream_id")
            if (!id.matches(Regex("[0-9]+"))) return@mapNotNull null
            val name = item.optString("name", "Untitled").take(200)
            val extras = if (kind == "series") {
                item.optString("cover") to item.optLong("last_modified")
            } else {
                item.optString("stream_icon") to item.optLong("added")
            }
            CatalogItem(
                id = id,
                name = name,
                kind = kind,
                image = extras.first,
                extension = extension(item.optString("container_extension", "mp4")),
                added = extras.second,
            )
        }.distinctBy { it.id }
    }

    fun episodes(json: String): List<CatalogItem> {
        val root = JSONObject(json).optJSONObject("episodes") ?: return emptyList()
        val result = mutableListOf<CatalogItem>()
        val seasons = root.keys()
        while (seasons.hasNext()) {
            val season = seasons.next()
            val array = root.optJSONArray(season) ?: continue
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (!id.matches(Regex("[0-9]+"))) continue
                // The item's own season wins; otherwise the map key is used, so key "2" gives 2
                // and a non-numeric key gives 0.
                val seasonNumber = item.optInt("season", season.toIntOrNull() ?: 0)
                // A missing episode_num falls back to the position, so the third entry becomes
                // episode 3.
                val episode = item.optInt("episode_num", index + 1)
                result += CatalogItem(id, item.optString("title", "Episode $episode").take(200), "episode", extension = extension(item.optString("container_extension")), season = seasonNumber, episode = episode)
                // This is checked inside the loop, before duplicates are removed, so 20001 raw
                // episodes abort parsing.
                if (result.size > MAX_ITEMS) throw ProviderFailure("This series contains too many episodes.")
            }
        }
        return result.distinctBy { it.id }.sortedWith(compareBy<CatalogItem> { it.season }.thenBy { it.episode })
    }

    fun programmes(json: String, limit: Int = 100): List<Programme> {
        val listings = JSONObject(json).optJSONArray("epg_listings") ?: return emptyList()
        // The limit is clamped first: 0 reads one entry, 5000 reads at most 2048, and 30 listings
        // with the default 100 reads all 30.
        return (0 until minOf(listings.length(), limit.coerceIn(1, MAX_PROGRAMMES))).mapNotNull { index ->
            val item = listings.optJSONObject(index) ?: return@mapNotNull null
            val start = item.optLong("start_timestamp") * 1000L
            // stop_timestamp is preferred, with end_timestamp as the fallback; a missing or zero
            // value fails the check below.
            val end = item.optLong("stop_timestamp", item.optLong("end_timestamp")) * 1000L
            if (start <= 0L || end <= start) return@mapNotNull null
            val title = item.optString("title").decodeTitle()
            Programme(title, item.optString("description").decodeTitle(), start, end)
        }.sortedBy { it.start }
    }

    // Text may arrive Base64-encoded; falls back to the raw value when it is not.
    private fun String.decodeTitle(): String {
        val decoded = runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(this))).toString() }.getOrDefault(this)
        // The length cap applies to raw text as well as decoded text.
        return decoded.take(MAX_TEXT)
    }

    /**
     * Uppercase "MKV" becomes "mkv"; an empty or nine-character value becomes "mp4".
     */
    fun extension(value: String): String = value.lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,8}")) } ?: "mp4"
}
