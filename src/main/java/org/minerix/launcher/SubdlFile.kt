/*
 * Holds one subtitle file listed inside a SubDL release, with optional episode and language
 * details.
 */
package org.minerix.launcher

data class SubdlFile(
    val id: String,
    val name: String,
    val season: Int? = null,
    val episode: Int? = null,
    val title: String = "",
    val airDate: String = "",
    val imdb: String = "",
    val tmdb: String = "",
    val language: String = ""
)
