package org.minerix.launcher

/** Finds the episode that follows the current one by season and episode number. */
object EpisodeOrder {
    fun next(episodes: List<SeriesEpisode>, currentId: String): SeriesEpisode? {
        val current = episodes.firstOrNull { it.item.id == currentId }?.item ?: return null
        // Without a positive season and episode there is no order to follow.
        if (current.season < 1 || current.episode < 1) return null
        // Later seasons need a positive episode number, so unnumbered entries are skipped; the
        // smallest season, then episode, wins.
        return episodes.filter {
            val item = it.item
            (item.season > current.season && item.episode > 0) ||
                (item.season == current.season && item.episode > current.episode)
        }.minWithOrNull(compareBy<SeriesEpisode> { it.item.season }.thenBy { it.item.episode })
    }
}
