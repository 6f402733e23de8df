/*
 * Describes a title by its IMDb and TMDB ids, release year, movie duration, edition tags and
 * source features. parse builds it from a provider's info JSON, and json writes it out for read to
 * load back. read applies the same range checks as parse, so stored values outside them become
 * empty or zero. fingerprint hashes the checked fields so that two sources of the same title can
 * be matched. canResume decides whether a playback position carries over to an alternative source.
 */
package org.minerix.launcher

import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONObject

data class ContentIdentity(
    val kind: String,
    val imdb: String = "",
    val tmdb: String = "",
    val year: Int = 0,
    val duration: Long = 0,
    val edition: String = "",
    val features: SourceFeatures = SourceFeatures()
) {
    fun json(): JSONObject = JSONObject()
        .put("kind", kind).put("imdb", imdb).put("tmdb", tmdb).put("year", year)
        .put("duration", duration).put("edition", edition)
        .put("source_features", features.json())

    fun fingerprint(): String {
        // Only well-formed movie/series identities get a fingerprint; anything else yields "".
        if (kind !in listOf("movie", "series")) return ""
        if (imdb.isEmpty() && tmdb.isEmpty()) return ""
        // An IMDb id must be "tt" plus 5 to 12 digits, and a TMDB id must be a positive integer
        // with no leading zero.
        if (imdb.isNotEmpty() && !Regex("tt[0-9]{5,12}").matches(imdb)) return ""
        if (tmdb.isNotEmpty() && !Regex("[1-9][0-9]{0,11}").matches(tmdb)) return ""
        if (year != 0 && year !in 1880..2200) return ""
        if (edition.length > 80) return ""
        // Movies need a duration from one second to 24 hours in milliseconds. Series skip this
        // check, and their duration slot in the hashed parts is left empty.
        if (kind == "movie" && duration !in 1_000..86_400_000L) return ""
        val parts = listOf(
            kind, imdb, tmdb, year.toString(),
            if (kind == "movie") duration.toString() else "", edition
        )
        // For example, "series|tt1234567||2010||" is hashed to 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * Missing keys give "" or 0, which fail the checks and fall back to the defaults. An
         * edition longer than 80 characters is cut short rather than dropped.
         */
        fun read(value: JSONObject): ContentIdentity = ContentIdentity(
            value.optString("kind"),
            value.optString("imdb").takeIf { it.matches(Regex("tt[0-9]{5,12}")) } ?: "",
            value.optString("tmdb").takeIf { it.matches(Regex("[1-9][0-9]{0,11}")) } ?: "",
            value.optInt("year").takeIf { it in 1880..2200 } ?: 0,
            value.optLong("duration").takeIf { it in 1_000..86_400_000L } ?: 0,
            value.optString("edition").take(80),
            SourceFeatures.read(value.optJSONObject("source_features"))
        )

        /**
         * optString turns a JSON null into the text "null", so that text is mapped to empty.
         */
        private fun parse(info: JSONObject, key: String) = info.optString(key).takeUnless { it == "null" }.orEmpty()

        fun parse(kind: String, info: JSONObject, title: String): ContentIdentity {
            val values = listOf(parse(info, "imdb_id"), parse(info, "imdb"))
            val imdb = values.firstNotNullOfOrNull { value ->
                value.takeIf { it.matches(Regex("tt[0-9]{5,12}")) }
                    ?: Regex("^https?://(?:www\\.)?imdb\\.com/title/(tt[0-9]{5,12})/?$")
                        .matchEntire(value)?.groupValues?.get(1)
            }.orEmpty()
            val tmdb = listOf(parse(info, "tmdb_id"), parse(info, "tmdb"))
                .firstOrNull { it.matches(Regex("[1-9][0-9]{0,11}")) }.orEmpty()
            // A value must start with four digits, optionally followed by "-" or "/" and more.
            // "2014-11-05" gives 2014, while "05/11/2014" matches nothing.
            val year = listOf(parse(info, "release_date"), parse(info, "releasedate"), parse(info, "releaseDate"), parse(info, "year"))
                .mapNotNull { Regex("^(\\d{4})(?:[-/].*)?$").matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
                .firstOrNull { it in 1880..2200 } ?: 0
            // A finite duration_secs from 1 to 86,400 wins, with any fraction dropped. Otherwise
            // an "H:MM:SS" duration is used, so "1:42:05" gives 6,125 s, or 6,125,000 ms. Any
            // other form gives 0.
            val movieSeconds = parse(info, "duration_secs").toDoubleOrNull()
                ?.takeIf { it.isFinite() && it in 1.0..86_400.0 }?.toLong()
            val timeParts = parse(info, "duration").split(':').mapNotNull { it.toLongOrNull() }
            val duration = (movieSeconds ?: if (timeParts.size == 3 && timeParts[0] in 0L..24L && timeParts[1] in 0L..59L && timeParts[2] in 0L..59L)
                timeParts[0] * 3_600 + timeParts[1] * 60 + timeParts[2] else 0L) * 1_000
            // Matches are lowercased, runs of whitespace are collapsed, and duplicates are removed
            // before sorting. "Theatrical Cut Director's Cut" gives "director's cut,theatrical
            // cut".
            val edition = Regex("director.?s? cut|extended(?: edition| cut)?|unrated|uncut|theatrical(?: cut)?", RegexOption.IGNORE_CASE)
                .findAll(title).map { it.value.lowercase().replace(Regex("\\s+"), " ") }.distinct().sorted()
                .joinToString(",")
            return ContentIdentity(kind, imdb, tmdb, year, duration, edition, SourceFeatures.parse(info))
        }

        /**
         * Both durations must be known and within 2 seconds of each other, and the position must
         * not pass the shorter one. For example, 5,400,000 and 5,401,500 ms differ by 1,500, so
         * resuming is allowed.
         */
        fun canResume(position: Long, playingDuration: Long, alternativeDuration: Long) =
            position >= 0 && playingDuration > 0 && alternativeDuration > 0 &&
                abs(playingDuration - alternativeDuration) <= 2_000 &&
                position <= minOf(playingDuration, alternativeDuration)

        /**
         * Returns the first part of the pair that CatalogueIdentity.title gives back.
         */
        fun candidateName(name: String): String = CatalogueIdentity.title(name).first
    }
}
