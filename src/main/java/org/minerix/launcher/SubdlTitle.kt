/*
 * Title record whose label shows the year only when positive, and "TV series" only for type "tv".
 */
package org.minerix.launcher

data class SubdlTitle(
    val id: String, val name: String, val type: String, val year: Int, val imdb: String = "", val tmdb: String = "",
) { val label: String get() = "$name${if (year > 0) " ($year)" else ""}  •  ${if (type == "tv") "TV series" else "Movie"}" }
