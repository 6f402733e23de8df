/*
 * Decides whether two episode sources are the same episode. title reduces an item name to a bare
 * episode title. equivalent then checks season, explicit numbering, titles and air dates in turn,
 * and leaves the final call to SourceMatchRules.resume on the two durations.
 */
package org.minerix.launcher

internal object EpisodeSourceRules {
    fun title(value: SeriesEpisode): String {
        val raw = SearchRules.normalize(CatalogueLanguage.identityTitle(value.item.name))
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
        val series = CatalogueIdentity.title(value.item.seriesName).first
        // For series "lost", "lost 2004 s01e03 tabula rasa" loses the series prefix and then the
        // year before the marker, leaving "s01e03 tabula rasa".
        val withoutSeries = if (series.isNotBlank() && raw.startsWith("$series ")) {
            raw.removePrefix(series).trim().replace(Regex("^\\d{4} (?=s\\d+\\s*e\\d+|episode|ep )"), "")
        } else raw
        val withoutNumber = withoutSeries.replace(Regex("^(?:s\\d+\\s*e\\d+|\\d+x\\d+)\\s*"), "").trim()
        // The episode-word prefix is removed only when its number equals item.episode and more
        // text follows, so "episode 5" on its own stays intact.
        return withoutNumber.replace(Regex("^(?:episode|ep)\\s*${value.item.episode}\\s+(?=.+)"), "").trim()
    }

    /**
     * Unlike named in equivalent, this also rejects generic labels such as "pilot" or "special".
     */
    fun distinctive(value: String): Boolean =
        value.isNotBlank() &&
            value !in setOf("pilot", "finale", "christmas special", "special", "special episode", "untitled", "unknown", "n a", "tba", "tbc", "no title") &&
            !value.matches(Regex("^(?:(?:episode|ep|part)\\s*)?\\d+$|^(?:episode|ep)$"))

    fun equivalent(a: SeriesEpisode, b: SeriesEpisode): Boolean {
        // A title that is a real name rather than a placeholder or a bare number.
        fun named(value: String): Boolean =
            value.isNotBlank() &&
                value !in setOf("untitled", "unknown", "n a", "tba", "tbc", "no title") &&
                !value.matches(Regex("^(?:(?:episode|ep|part)\\s*)?\\d+$|^(?:episode|ep)$"))

        if (a.item.season != b.item.season) return false
        // Two explicitly numbered sources must share a positive episode number.
        if (
            a.explicitNumbering && b.explicitNumbering &&
            (a.item.season != b.item.season || a.item.episode <= 0 || a.item.episode != b.item.episode)
        ) return false
        val aTitle = title(a)
        val bTitle = title(b)
        if (named(aTitle) && named(bTitle) && aTitle != bTitle) return false
        if (a.airDate.isNotEmpty() && b.airDate.isNotEmpty() && a.airDate != b.airDate) return false
        // Unless both sides are explicitly numbered, a match needs the same real, non-special
        // title and the same non-blank air date.
        if (
            !(a.explicitNumbering && b.explicitNumbering ||
                named(aTitle) && aTitle == bTitle &&
                aTitle !in setOf("christmas special", "special", "special episode") &&
                a.airDate.isNotBlank() && a.airDate == b.airDate)
        ) return false
        // Season 0 pairs are rejected unless they share an air date or a real, non-special title.
        if (
            a.item.season == 0 && (a.airDate.isBlank() || a.airDate != b.airDate) &&
            (!named(aTitle) || !named(bTitle) || aTitle != bTitle ||
                aTitle in setOf("christmas special", "special", "special episode"))
        ) return false
        return SourceMatchRules.resume(0L, a.durationMs, b.durationMs)
    }
}
