/*
 * Playback state of one episode within a series, with completion and hidden flags.
 */
package org.minerix.launcher

data class WatchProgress(
    val series: SeriesSummary,
    val episode: CatalogItem,
    val position: Long,
    val duration: Long,
    val updated: Long,
    val completed: Boolean,
    val hidden: Boolean = false,
)
