/*
 * Splits a catalog into a short recently-added row and an alphabetical browse list. Items already
 * in progress are left out of both, and no id appears twice.
 */
package org.minerix.launcher

internal data class MovieSections(val recent: List<CatalogItem>, val browse: List<CatalogItem>) {
    companion object {
        fun create(
            catalog: List<CatalogItem>,
            newReleases: List<CatalogItem>,
            continuing: List<MovieProgress>,
        ): MovieSections {
            // Items already in progress are left out of Recently Added.
            val watched =
                continuing
                    .map { it.item.id }
                    .toSet()
            // When newReleases is empty, the whole catalog feeds the recent row. Items with added
            // of zero or less are then dropped unless none remain, so an undated source still
            // fills the row.
            val source = newReleases.ifEmpty { catalog }
            val dated = source.filter { it.added > 0L }

            // Recent items keep the order they arrive in; only the browse list is sorted by name.
            val recent =
                (dated.ifEmpty { source })
                    .distinctBy { it.id }
                    .filterNot { it.id in watched }
                    .take(20)
            // Browse excludes every id already in recent or in progress, so each movie shows in at
            // most one section.
            val shown = watched + recent.map { it.id }
            val browse =
                catalog
                    .distinctBy { it.id }
                    .filterNot { it.id in shown }
                    .sortedBy { it.name.lowercase() }
            return MovieSections(recent, browse)
        }
    }
}
