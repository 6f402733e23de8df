/*
 * Builds a display summary of a movie from a details JSON object, trimming each field and falling
 * back to an alternate key when the first is blank.
 */
package org.minerix.launcher

import org.json.JSONObject

data class MovieInfo(val plot: String, val metadata: String, val cast: String, val director: String, val image: String) {
    companion object {
        /**
         * optString turns a JSON null into the text "null", so that text is mapped to empty.
         */
        private fun JSONObject.text(key: String, max: Int = 4_000) = optString(key)
            .takeUnless { it == "null" }.orEmpty().take(max)

        fun parse(info: JSONObject): MovieInfo {
            val plot = info.text("plot").ifBlank { info.text("description") }
            // For example, genre "Drama" and rating "7" give "Drama · 7 / 10".
            val metadata = listOf(
                info.text("genre", 200),
                info.text("releasedate", 40).ifBlank { info.text("release_date", 40) },
                info.text("duration", 40),
                info.text("rating", 20).takeIf { it.isNotBlank() }?.let { "$it / 10" }.orEmpty()
            ).filter { it.isNotBlank() }.joinToString(" · ")
            return MovieInfo(
                plot, metadata, info.text("cast", 2_000), info.text("director", 300),
                info.text("movie_image", 2_048).ifBlank { info.text("cover_big", 2_048) }
            )
        }
    }
}
