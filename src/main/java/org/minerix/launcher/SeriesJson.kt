/*
 * Turns a series-details JSON response into a SeriesDetails, with every text field cut to a length
 * limit and gaps filled from the summary the caller already has. Episodes come from per-season
 * arrays under "episodes". Each one is checked, built into a SeriesEpisode, then de-duplicated by
 * id and sorted by season and episode. durationMs supplies each episode's length in milliseconds
 * and returns 0 when no usable length is found.
 */
package org.minerix.launcher

import org.json.JSONException
import org.json.JSONObject

internal object SeriesJson {
    fun durationMs(metadata: JSONObject): Long {
        // optDouble gives NaN when the key is absent, which fails the finite check and falls
        // through to the string form; 1500.5 seconds becomes 1500500 ms.
        metadata.optDouble("duration_secs").takeIf { it.isFinite() && it in 1.0..86_400.0 }?.let {
            return (it * 1_000).toLong()
        }
        // The return inside map leaves durationMs itself, so any non-numeric piece (including the
        // empty string from a missing key) yields 0.
        val parts = metadata.optString("duration").split(':')
            .map { it.toLongOrNull() ?: return 0 }
        if (parts.size !in 2..3) return 0
        if (parts.any { it !in 0..86_400 }) return 0
        if (parts.drop(1).any { it > 59 }) return 0
        // Pieces read as h:m:s or m:s; "1:02:03" folds to (1*60+2)*60+3 = 3723 s, giving 3723000
        // ms, and totals outside 1..86400 s give 0.
        return parts.fold(0L) { total, part -> total * 60 + part }
            .takeIf { it in 1..86_400 }
            ?.times(1_000)
            ?: 0
    }

    /**
     * A value that reads as the literal "null" becomes empty, so ifBlank fallbacks treat it as
     * missing.
     */
    private fun text(json: JSONObject, key: String, limit: Int = 3_000) =
        json.optString(key).takeUnless { it == "null" }.orEmpty().take(limit)

    @Throws(JSONException::class, ProviderFailure::class)
    fun details(id: String, json: String, fallback: SeriesSummary): SeriesDetails {
        val root = JSONObject(json)
        val info = root.optJSONObject("info") ?: JSONObject()
        val name = text(info, "name", 200).ifBlank { fallback.name }
        val poster = text(info, "cover", 2_048).ifBlank { text(info, "cover_big", 2_048) }
            .ifBlank { text(info, "movie_image", 2_048) }.ifBlank { fallback.image }
        // A non-finite rating or one outside 0..10 falls back to the summary's rating.
        val rating = info.optDouble("rating", fallback.rating).takeIf { it.isFinite() && it in 0.0..10.0 } ?: fallback.rating
        val summary = fallback.copy(id = id, name = name, image = poster, rating = rating)
        // Takes the first http(s) entry of an array, else the plain string if it is http(s), else
        // empty.
        val backdrop = info.optJSONArray("backdrop_path")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
                .firstOrNull { it.startsWith("https://") || it.startsWith("http://") }
        } ?: text(info, "backdrop_path", 2_048)
            .takeIf { it.startsWith("https://") || it.startsWith("http://") }.orEmpty()
        val groups = root.optJSONObject("episodes") ?: JSONObject()
        val episodes = buildList {
            for (season in groups.keys()) {
                val values = groups.optJSONArray(season) ?: continue
                for (j in 0 until values.length()) {
                    val episode = values.optJSONObject(j) ?: continue
                    // Episodes whose id is not all digits are skipped.
                    val episodeId = text(episode, "id", 30).takeIf { it.matches(Regex("[0-9]+")) } ?: continue
                    // The season comes from the episode, then from the group key, then 0; the
                    // number defaults to the 1-based position in the array.
                    val seasonNumber = episode.optInt("season", season.toIntOrNull() ?: 0)
                    val number = episode.optInt("episode_num", j + 1)
                    val metadata = episode.optJSONObject("info") ?: JSONObject()
                    // seasonNumberTrusted holds only when episode_num is positive and the explicit
                    // or key-derived season is within 0..1000.
                    add(SeriesEpisode(
                        item = CatalogItem(
                            episodeId,
                            text(episode, "title", 200).ifBlank { "Episode $number" },
                            "episode",
                            text(metadata, "movie_image", 2_048).ifBlank { text(metadata, "cover_big", 2_048) }
                                .ifBlank { text(episode, "cover", 2_048) },
                            ContentJson.extension(text(episode, "container_extension")),
                            season = seasonNumber,
                            episode = number,
                            seriesId = id,
                            seriesName = name,
                            seriesImage = poster,
                        ),
                        description = text(metadata, "plot").ifBlank { text(episode, "plot") },
                        duration = text(metadata, "duration", 40),
                        creditsStartMs = CreditsMarkers.read(metadata) ?: CreditsMarkers.read(episode),
                        durationMs = durationMs(metadata),
                        explicitNumbering = episode.optInt("episode_num", -1) > 0 &&
                            (if (episode.has("season")) episode.optInt("season", -1) else season.toIntOrNull() ?: -1)
                                .let { it in 0..1_000 },
                        airDate = EpisodeSubtitleMatch.date(
                            text(metadata, "original_air_date", 40)
                                .ifBlank { text(metadata, "air_date", 40) }
                                .ifBlank { text(metadata, "release_date", 40) }
                                .ifBlank { text(episode, "original_air_date", 40) }
                                .ifBlank { text(episode, "air_date", 40) }
                        ),
                    ))
                    // The cap counts entries before de-duplication, so repeated ids still count
                    // toward 20000.
                    if (size > 20_000) throw ProviderFailure("This series contains too many episodes.")
                }
            }
        }.distinctBy { it.item.id }
            .sortedWith(compareBy<SeriesEpisode> { it.item.season }.thenBy { it.item.episode })
        return SeriesDetails(summary, backdrop, text(info, "plot"), text(info, "genre", 300), text(info, "cast", 1_000),
            text(info, "director", 300), text(info, "releaseDate", 100).ifBlank { text(info, "release_date", 100) },
            episodes, ContentIdentity.parse("series", info, name))
    }
}
