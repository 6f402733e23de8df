/*
 * Holds a saved provider, a catalogue item, optional episodes and a resume position.
 */
package org.minerix.launcher

data class ContentFallbackChoice(
    val entry: SavedProvider,
    val item: CatalogItem,
    val episode: SeriesEpisode? = null,
    val next: SeriesEpisode? = null,
    val resumePosition: Long? = null
)
