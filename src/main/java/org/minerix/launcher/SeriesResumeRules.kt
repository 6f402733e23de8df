/*
 * Decides whether saved watch progress for a series can be carried over to another listing of that
 * series, and which episode and position to resume at. It first compares the two series, then
 * keeps only target episodes whose numbering, title, air date and duration agree with the saved
 * episode. A result is given only when exactly one episode is left. Completed progress moves on to
 * the following episode at position zero.
 */
package org.minerix.launcher

internal object SeriesResumeRules {
    /**
     * `episode` is what should play; `mapped` is the target episode the saved one matched, and the
     * two differ only when completed progress moved on to the next episode.
     */
    data class Match(
        val episode: SeriesEpisode,
        val position: Long,
        val strong: Boolean,
        val reason: String,
        val mapped: SeriesEpisode = episode
    )

    fun resolve(
        progress: WatchProgress,
        target: SeriesDetails,
        original: SeriesEpisode? = null,
        identity: ContentIdentity? = null
    ): Match? {
        /**
         * Without an original episode, one is rebuilt from the progress record, with the series
         * name placed in the copied episode's name and the saved duration attached.
         */
        val saved = original ?: SeriesEpisode(
            progress.episode.copy(name = progress.series.name),
            durationMs = progress.duration
        )
        val sourceTitle = SourceCandidate(
            SearchResult("series", progress.series.id, progress.series.id, progress.series.name, progress.series.image, "", ""),
            identity
        )
        val targetTitle = SourceCandidate(
            SearchResult("series", target.summary.id, target.summary.id, target.summary.name, target.summary.image, "", ""),
            target.identity
        )
        /**
         * The series-level check runs first, so episodes are never compared across series that are
         * not recognised as related at all.
         */
        if (SourceMatchRules.assess(sourceTitle, targetTitle).confidence == SourceMatchRules.Confidence.NONE) return null
        // Generic titles such as "Episode 3" or "TBA" do not count as real episode names.
        fun meaningful(value: String) = value.isNotBlank() && !Regex("^(?:(?:episode|ep|part)\\s*)?\\d+$|^(?:episode|ep)$").matches(value) &&
            value !in setOf("unknown", "untitled", "tba", "tbc", "n a", "no title")
        val oldTitle = EpisodeSourceRules.title(saved)
        /**
         * Season and episode number must both agree and the number must be positive; a title or
         * air date only rules a candidate out when both sides have one and they differ.
         */
        val matches = target.episodes.mapNotNull { candidate ->
            if (saved.item.season != candidate.item.season || saved.item.episode <= 0 || saved.item.episode != candidate.item.episode) return@mapNotNull null
            val newTitle = EpisodeSourceRules.title(candidate)
            if (meaningful(oldTitle) && meaningful(newTitle) && oldTitle != newTitle) return@mapNotNull null
            if (saved.airDate.isNotBlank() && candidate.airDate.isNotBlank() && saved.airDate != candidate.airDate) return@mapNotNull null
            // Completed progress is checked as position 0, so a finished episode is not rejected
            // for sitting near its end.
            if (!SourceMatchRules.resume(
                    if (progress.completed) 0L else progress.position,
                    progress.duration,
                    candidate.durationMs
                )
            ) return@mapNotNull null
            val exact = EpisodeSourceRules.equivalent(saved, candidate)
            // Season 0 or below never qualifies by title alone.
            val readableTitle = oldTitle == newTitle && EpisodeSourceRules.distinctive(oldTitle) && saved.item.season > 0
            val trusted = exact || readableTitle
            Triple(
                candidate,
                trusted,
                when {
                    exact -> "Matching episode metadata"
                    readableTitle -> "Same distinctive episode title and season/episode"
                    else -> "Saved numbering has incomplete verification"
                }
            )
        }
        /**
         * Zero candidates, or several equally plausible ones, give null rather than a guess.
         */
        val chosen = matches.singleOrNull() ?: return null
        /**
         * For completed progress, the episode after the matched one is used; if there is none, the
         * whole result is null.
         */
        val episode = if (progress.completed) EpisodeOrder.next(target.episodes, chosen.first.item.id) ?: return null else chosen.first
        return Match(episode, if (progress.completed) 0L else progress.position.coerceAtLeast(0L), chosen.second, chosen.third, chosen.first)
    }
}
