/*
 * Decides which subtitle file in a list, if any, belongs to one TV episode. select runs confident
 * on each distinct file, and confident compares extension, language, episode numbering, cleaned
 * titles, air dates and external IDs. A file is rejected when any of these pairs is present on
 * both sides and disagrees. It is accepted only if the IDs match, or the title and date both
 * match, or the season and episode numbers match. After a match, document finds the archive entry
 * that goes with the chosen file.
 */
package org.minerix.launcher

import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale

object EpisodeSubtitleMatch {
    /**
     * Matches one season/episode code such as "S01E02" or "1x02", not preceded by a letter or
     * digit and not followed by a digit. Groups 1–2 or 3–4 hold the numbers.
     */
    private val numbering = Regex(
        "(?i)(?<![a-z0-9])(?:s([0-9]{1,3})[ ._-]*e([0-9]{1,4})|([0-9]{1,3})x([0-9]{1,4}))(?![0-9])"
    )
    /**
     * Detects multi-episode codes such as "S01E02E03" or "S01E02-03". Any hit disqualifies a name.
     */
    private val multiple = Regex(
        "(?i)(?:s[0-9]+[ ._-]*e[0-9]+|[0-9]+x[0-9]+)[ ._-]*(?:e[0-9]+|-[ ._-]*(?:e)?[0-9]{1,4}(?![0-9]|[a-z]|-[0-9]))"
    )
    private val quality = Regex(
        "(?i)\\b(?:eng|en|english|srt|vtt|webvtt|dvdrip|bdrip|bluray|webrip|webdl|hdtv|xvid|x264|x265|h264|h265|1080p|720p|2160p|480p|pal|ntsc|dd2|dd5)\\b"
    )

    fun normalized(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKD)
        .lowercase(Locale.ROOT)
        .replace(Regex("\\p{M}+"), "")
        .replace("&", " and ")
        .replace(Regex("['’]"), "")
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
        .replace(Regex(" +"), " ")

    /**
     * Keeps the first ten characters as an ISO date, so "2020-05-01T10:00" gives "2020-05-01".
     * Unparsable input gives "".
     */
    fun date(value: String): String = runCatching { LocalDate.parse(value.trim().take(10)).toString() }.getOrDefault("")

    private fun basename(value: String): String = value.replace('\\', '/').substringAfterLast('/').trim()

    /**
     * Returns null unless the name has exactly one code and no range; for example,
     * "Show.S02E05.srt" gives (2, 5).
     */
    private fun code(value: String): Pair<Int, Int>? {
        val codes = numbering.findAll(value).toList()
        if (codes.size != 1 || multiple.containsMatchIn(value)) return null
        val match = codes.single()
        val season = (match.groupValues[1].ifBlank { match.groupValues[3] }).toInt()
        val episode = (match.groupValues[2].ifBlank { match.groupValues[4] }).toInt()
        return season to episode
    }

    /**
     * Reduces a title or filename to comparable words. For example, "Show.S01E02.Pilot.720p.srt"
     * with series "Show" becomes "pilot". Labels left with only generic words return "".
     */
    private fun title(value: String, series: String, filename: Boolean): String {
        var result = if (filename) basename(value).replace(Regex("(?i)\\.(srt|vtt)$"), "") else value
        result = numbering.replace(result, " ")
        if (filename) {
            result = result.replace(Regex("\\b[0-9]{4}-[0-9]{2}-[0-9]{2}\\b"), " ")
            result = quality.replace(result, " ")
        }
        result = normalized(result)
        val prefix = normalized(series)
        if (prefix.isNotBlank() && (result == prefix || result.startsWith("$prefix "))) {
            result = result.removePrefix(prefix).trim()
        }
        if (result.isBlank() || result.matches(Regex("(?:episode|ep|season|part) [0-9 ]+"))) return ""
        return result
    }

    /**
     * Maps common names and three-letter codes to two-letter codes so both sides compare alike.
     * Unknown values pass through lowercased.
     */
    private fun language(value: String): String = when (value.lowercase(Locale.ROOT)) {
        "english", "eng" -> "en"
        "german", "deu", "ger" -> "de"
        "french", "fra", "fre" -> "fr"
        "spanish", "spa" -> "es"
        else -> value.lowercase(Locale.ROOT)
    }

    private fun confident(query: SubtitleQuery, file: SubdlFile): Boolean {
        if (!file.name.endsWith(".srt", true) && !file.name.endsWith(".vtt", true)) return false
        if (file.language.isNotBlank() && language(file.language) != language(query.language)) return false
        // Names with a range or with two or more codes are always rejected.
        if (multiple.containsMatchIn(file.name) || numbering.findAll(file.name).take(2).count() > 1) return false
        val named = code(file.name)
        if (named != null) {
            if (file.season != null && file.season != named.first) return false
            if (file.episode != null && file.episode != named.second) return false
        }
        val season = file.season ?: named?.first
        val episode = file.episode ?: named?.second
        val targetTitle = title(query.episodeTitle, query.title, false)
        val filenameTitle = title(file.name, query.title, true)
        val structuredTitle = title(file.title, query.title, false)
        // A structured title that contradicts the filename's title makes the file ambiguous, so it
        // is rejected.
        if (structuredTitle.isNotBlank() && filenameTitle.isNotBlank() && structuredTitle != filenameTitle) return false
        val candidateTitle = structuredTitle.ifBlank { filenameTitle }
        val sameTitle = targetTitle.isNotBlank() && candidateTitle.isNotBlank() && targetTitle == candidateTitle
        if (targetTitle.isNotBlank() && candidateTitle.isNotBlank() && !sameTitle) return false
        val targetDate = date(query.airDate)
        // Falls back to a date embedded in the filename when the file has no air date.
        val fileDate = date(file.airDate).ifBlank {
            Regex("\\b[0-9]{4}-[0-9]{2}-[0-9]{2}\\b").find(file.name)?.value?.let(::date).orEmpty()
        }
        val sameDate = targetDate.isNotBlank() && targetDate == fileDate
        if (targetDate.isNotBlank() && fileDate.isNotBlank() && !sameDate) return false

        var sameId = false
        // Each ID pair must agree when both sides are set. Any agreement counts as an identifier
        // match.
        listOf(query.episodeImdb to file.imdb, query.episodeTmdb to file.tmdb).forEach { (expected, actual) ->
            if (expected.isNotBlank() && actual.isNotBlank()) {
                if (expected != actual) return false
                sameId = true
            }
        }

        val expectedSeason = query.expectedSeason ?: query.season
        val expectedEpisode = query.expectedEpisode ?: query.episode
        // Requiring episode > 0 lets Season 0 specials match while ruling out a zero episode.
        val sameNumbers = season == expectedSeason && episode == expectedEpisode && expectedEpisode > 0
        return sameId || sameTitle && sameDate || sameNumbers
    }

    fun select(query: SubtitleQuery, files: List<SubdlFile>): EpisodeFileMatch {
        if (query.type != "tv") return EpisodeFileMatch(null, "Episode matching applies to TV episodes only.")
        // Duplicates with the same id and name are counted once, so they cannot cause a false
        // "several files" result.
        val candidates = files.distinctBy { "${it.id}|${it.name}" }.filter { confident(query, it) }
        return when (candidates.size) {
            0 -> EpisodeFileMatch(
                null,
                "No file confidently matches this episode. Check titles and numbering, including Season 0 specials."
            )
            1 -> EpisodeFileMatch(
                candidates.single(),
                "Matched this episode using its available identifiers, title, date and numbering."
            )
            else -> EpisodeFileMatch(
                null,
                "Several files match this episode. Choose the release/file manually."
            )
        }
    }

    /**
     * Archive entries get synthetic ids from their position, giving SubdlFile records with only a
     * name.
     */
    fun fromArchive(documents: List<SubtitleDocument>): List<SubdlFile> = documents.mapIndexed { index, document ->
        SubdlFile("archive-$index", document.name)
    }

    /**
     * Compares case-folded, NFKC-normalised basenames. It returns null when no entry matches and
     * also when several do.
     */
    fun document(file: SubdlFile, documents: List<SubtitleDocument>): SubtitleDocument? {
        val wanted = filename(file.name)
        return documents.filter { filename(it.name) == wanted }.singleOrNull()
    }

    private fun filename(value: String): String = Normalizer.normalize(basename(value), Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)
}
