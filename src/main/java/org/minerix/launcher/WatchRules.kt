/*
 * Decides completion, the resume offset and which episode to play next from saved progress.
 */
package org.minerix.launcher

object WatchRules {
    fun complete(position: Long, duration: Long): Boolean {
        if (duration <= 0L) return false
        // A video is complete at 95%, or for videos over 2 min, within the last minute; for
        // example, a 600_000 ms video completes from 540_000.
        return position >= duration * .95 ||
            (duration > 120_000L && duration - position < 60_000L)
    }

    fun resume(progress: WatchProgress?, episodeId: String): Long =
        if (progress != null && progress.episode.id == episodeId && progress.completed == false) {
            progress.position.coerceAtLeast(0L)
        } else 0L

    fun next(details: SeriesDetails, progress: WatchProgress?): SeriesEpisode? {
        if (progress == null) return details.episodes.firstOrNull()
        val index = details.episodes.indexOfFirst { it.item.id == progress.episode.id }
        if (index < 0) return details.episodes.firstOrNull()
        // A completed episode advances to the next, wrapping to the first after the last, while an
        // unfinished one is returned again.
        if (progress.completed) return details.episodes.getOrNull(index + 1) ?: details.episodes.firstOrNull()
        return details.episodes[index]
    }
}
