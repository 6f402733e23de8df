/*
 * Bundles a catalog item with optional episode details; defaults stand for missing values.
 */
package org.minerix.launcher

data class SeriesEpisode(
    val item: CatalogItem,
    val description: String = "",
    val duration: String = "",
    val creditsStartMs: Long? = null,
    val durationMs: Long = 0L,
    val explicitNumbering: Boolean = false,
    val airDate: String = ""
)
