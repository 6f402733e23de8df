/*
 * Holds one subtitle search request and checks it before use. validate throws SubtitleFailure with
 * a user-facing message at the first rule that fails, and cacheKey joins the query fields and a
 * release id with "|" into one string.
 */
package org.minerix.launcher

data class SubtitleQuery(
    val title: String,
    val type: String,
    val year: Int = 0,
    val season: Int = 0,
    val episode: Int = 0,
    val language: String = "en",
    val imdb: String = "",
    val tmdb: String = "",
    val episodeTitle: String = "",
    val airDate: String = "",
    val episodeImdb: String = "",
    val episodeTmdb: String = "",
    val expectedSeason: Int? = null,
    val expectedEpisode: Int? = null
) {
    fun validate() {
        // Trimmed title may be at most 200 characters; the two-character minimum holds only when
        // neither ID is given, so title "A" with imdb "tt1234567" passes.
        if (type !in setOf("movie", "tv") || title.trim().length > 200 || (imdb.isEmpty() && tmdb.isEmpty() && title.trim().length < 2)) {
            throw SubtitleFailure("Enter a movie or series title, IMDb ID or TMDb ID.")
        }
        // Zero means no year was given; any other value must lie in 1880..2100.
        if (year != 0 && year !in 1880..2100) throw SubtitleFailure("Enter a valid release year, or leave it empty.")
        // Checked only for "tv": season 0 is allowed, but episode must be at least 1.
        if (type == "tv" && (season !in 0..999 || episode !in 1..9999)) throw SubtitleFailure("Enter the season and episode numbers.")
        // Regex.matches tests the whole string, so "en" passes while "EN" or "eng1" fails.
        if (!Regex("[a-z]{2,3}").matches(language)) throw SubtitleFailure("Enter a subtitle language code, such as en.")
        if (imdb.isNotEmpty() && !Regex("tt[0-9]{5,12}").matches(imdb)) throw SubtitleFailure("Enter a valid IMDb ID, such as tt1234567.")
        if (tmdb.isNotEmpty() && !Regex("[0-9]{1,12}").matches(tmdb)) throw SubtitleFailure("Enter a numeric TMDb ID.")
    }

    // The title part falls back from titleId to the IMDb ID, the TMDb ID and finally the lowercased title.
    fun cacheKey(release: SubdlRelease, titleId: String): String = listOf(
        type,
        titleId.ifEmpty { imdb.ifEmpty { tmdb.ifEmpty { title.lowercase() } } },
        year,
        season,
        episode,
        language,
        release.id
    ).joinToString("|")
}
