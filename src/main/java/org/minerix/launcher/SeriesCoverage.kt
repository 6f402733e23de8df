/*
 * Condenses a series' episode list into progress counts and the latest season and episode, then
 * ranks ids by that coverage. from reads SeriesDetails, and best compares prebuilt coverages by
 * id.
 */
package org.minerix.launcher

/** Progress derived only from explicitly numbered regular episodes. */
data class SeriesCoverage(
    val season: Int = 0,
    val episode: Int = 0,
    val regularEpisodes: Int = 0,
    val specials: Int = 0,
    val listedEpisodes: Int = regularEpisodes + specials,
) {
    companion object {
        fun from(details: SeriesDetails): SeriesCoverage {
            // Only explicitly numbered episodes in season 1..1000 and episode 1..100000 count, and
            // duplicate pairs collapse, so two listings of S1E2 count once.
            val regular = details.episodes
                .filter { it.explicitNumbering && it.item.season in 1..1000 && it.item.episode in 1..100000 }
                .map { it.item.season to it.item.episode }
                .distinct()
            // Orders by season then episode, so S2E1 beats S1E9. It is null when nothing
            // qualifies, which yields 0/0.
            val latest = regular.maxWithOrNull(compareBy<Pair<Int, Int>> { it.first }.thenBy { it.second })
            return SeriesCoverage(
                season = latest?.first ?: 0,
                episode = latest?.second ?: 0,
                regularEpisodes = regular.size,
                specials = details.episodes.count { it.item.season == 0 },
                listedEpisodes = details.episodes.size,
            )
        }

        /**
         * A missing id (-1) ranks below one with only specials (0) but above one listing nothing
         * (-2). Ties fall through episode and the counts. An empty order gives null.
         */
        fun best(order: List<String>, available: Map<String, SeriesCoverage>): String? = order.maxWithOrNull(
            compareBy<String> { id ->
                val coverage = available[id]; when {
                    coverage == null -> -1
                    coverage.regularEpisodes > 0 -> coverage.season
                    coverage.listedEpisodes > 0 -> 0
                    else -> -2 // present but lists no episodes
                }
            }.thenBy { available[it]?.episode ?: -1 }
                .thenBy { available[it]?.regularEpisodes ?: -1 }
                .thenBy { available[it]?.specials ?: -1 }
                .thenBy { available[it]?.listedEpisodes ?: -1 },
        )
    }
}
