/*
 * Builds the title and detail lines from a programme's kind, name and series. Non-episodes keep
 * the name as title, with the source as detail only for live items. Episodes use the series as
 * title and join an episode code with the episode's own name.
 */
package org.minerix.launcher

/** Title and detail lines shown for a programme in the player. */
data class PlayerProgrammeLabel(val title: String, val detail: String) {
    companion object {
        fun create(
            kind: String, name: String, series: String,
            season: Int, episode: Int, source: String = ""
        ): PlayerProgrammeLabel {
            if (kind != "episode" || series.isBlank()) {
                return PlayerProgrammeLabel(name, if (kind == "live") source else "")
            }
            // A name that starts with the series plus a separator loses both, so "News - Part 2"
            // under "News" gives "Part 2". A name equal to the series gives "", and any other name
            // is kept whole.
            val episodeTitle = name.removePrefix(series).let { clean ->
                if (name == series) ""
                else if (clean != name && clean.firstOrNull() in listOf(' ', '-', ':', '·', '|'))
                    clean.trimStart(' ', '-', ':', '·', '|')
                else name
            }
            // Season 2, episode 5 gives "S2 E5", and episode 5 alone gives "Episode 5".
            val code = when {
                season > 0 && episode > 0 -> "S$season E$episode"
                episode > 0 -> "Episode $episode"
                else -> ""
            }
            return PlayerProgrammeLabel(
                series,
                listOf(code, episodeTitle).filter { it.isNotBlank() && it != series }
                    .joinToString(" · ")
            )
        }
    }
}
