/*
 * Immutable catalog entry; unspecified optional fields default to empty strings, zero, or the
 * extension mp4.
 */
package org.minerix.launcher

data class CatalogItem(
    val id: String,
    val name: String,
    val kind: String,
    val image: String = "",
    val extension: String = "mp4",
    val added: Long = 0L,
    val season: Int = 0,
    val episode: Int = 0,
    val seriesId: String = "",
    val seriesName: String = "",
    val seriesImage: String = ""
)
