/*
 * Holds a series' descriptive fields and the episode list that SeriesCoverage.from reduces.
 */
package org.minerix.launcher

data class SeriesDetails(
    val summary: SeriesSummary,
    val backdrop: String,
    val description: String,
    val genre: String,
    val cast: String,
    val director: String,
    val release: String,
    val episodes: List<SeriesEpisode>,
    val identity: ContentIdentity? = null,
)
