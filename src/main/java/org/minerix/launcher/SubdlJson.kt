/*
 * Turns SubDL JSON response bodies into title and release lists, keeping only entries whose
 * identifiers match strict patterns. Every string goes through text, which trims it to a length
 * cap. Titles must match the requested type. Releases all share one verified flag. That flag is
 * computed once from the response's results array against the query and title id. Each release
 * carries its unpacked files, which are filtered by the same id pattern and deduplicated by id.
 */
package org.minerix.launcher

import org.json.JSONObject

object SubdlJson {
    /**
     * Turns the literal text "null" that optString returns for JSON null into an empty string,
     * then cuts the value to the length cap.
     */
    private fun text(json: JSONObject, key: String, length: Int = 240): String =
        json.optString(key).takeIf { it != "null" }.orEmpty().take(length)

    fun titles(body: String, type: String): List<SubdlTitle> {
        val results = JSONObject(body).optJSONArray("results") ?: return emptyList()
        // Reads at most 30 results. The distinctBy after the loop keeps the first title seen for
        // each id.
        return (0 until minOf(results.length(), 30)).mapNotNull { index ->
            val item = results.optJSONObject(index) ?: return@mapNotNull null
            val id = text(item, "sd_id", 40).removePrefix("sd")
            val name = text(item, "name", 200)
            // An entry with no type falls back to the requested type, so it passes the type check.
            val returnedType = text(item, "type").ifBlank { type }
            if (!id.matches(Regex("[0-9]+")) || name.isBlank() || returnedType != type)
                return@mapNotNull null
            SubdlTitle(id, name, returnedType, item.optInt("year"), text(item, "imdb_id", 30), text(item, "tmdb_id", 30))
        }.distinctBy { it.id }
    }

    fun releases(body: String, query: SubtitleQuery? = null, titleId: String = ""): List<SubdlRelease> {
        val document = JSONObject(body)
        // Stays null unless results holds exactly one entry, which makes verified false.
        val included = document.optJSONArray("results")?.takeIf { it.length() == 1 }?.optJSONObject(0)
        // The releases are verified only when the single returned title matches the requested one
        val verified = query != null && included?.let { item ->
            val type = text(item, "type").ifBlank { query.type }
            // Only one identifier is compared, checked in order: titleId first, then imdb, then
            // tmdb. With none of them set, the release is unverified.
            type == query.type && when {
                titleId.isNotBlank() -> text(item, "sd_id").removePrefix("sd") == titleId.removePrefix("sd")
                query.imdb.isNotBlank() -> text(item, "imdb_id") == query.imdb
                query.tmdb.isNotBlank() -> text(item, "tmdb_id") == query.tmdb
                else -> false
            }
        } ?: false
        // A missing subtitles array yields no releases, even when the title was verified.
        val subtitles = document.optJSONArray("subtitles") ?: return emptyList()
        return (0 until minOf(subtitles.length(), 100)).mapNotNull { index ->
            val item = subtitles.optJSONObject(index) ?: return@mapNotNull null
            // Takes the id from n_id, then nId, then the subtitlePage path. For example,
            // "/s/info/ab_1" gives "ab_1".
            val id = text(item, "n_id", 100).ifBlank { text(item, "nId", 100) }.ifBlank {
                Regex("^/s/info/([A-Za-z0-9_-]{1,100})$")
                    .matchEntire(text(item, "subtitlePage"))?.groupValues?.get(1).orEmpty()
            }
            if (!id.matches(Regex("[A-Za-z0-9_-]{1,100}"))) return@mapNotNull null
            val releaseName = text(item, "release_name").ifBlank {
                text(item, "name")
            }.ifBlank {
                "Release information unavailable"
            }
            // A file array longer than 64 entries is dropped completely, leaving the release with
            // no files rather than a truncated list.
            val unpack = item.optJSONArray("unpack_files")?.takeIf { it.length() <= 64 }
            val files = (0 until minOf(unpack?.length() ?: 0, 64)).mapNotNull { fileIndex ->
                val file = unpack?.optJSONObject(fileIndex) ?: return@mapNotNull null
                val fileId = text(file, "file_n_id", 100)
                val filename = text(file, "name", 240)
                if (!fileId.matches(Regex("[A-Za-z0-9_-]{1,100}")) || filename.isBlank()) null
                else SubdlFile(
                    fileId,
                    filename,
                    optNumber(file, "season"),
                    optNumber(file, "episode"),
                    text(file, "episode_title"),
                    text(file, "original_air_date", 40).ifBlank { text(file, "air_date", 40) },
                    text(file, "episode_imdb_id", 30),
                    text(file, "episode_tmdb_id", 30),
                    text(file, "language", 60)
                )
            }.distinctBy { it.id }
            // A release counts as hearing-impaired if either the hi key or the hearing_impaired
            // key is true.
            SubdlRelease(
                id,
                releaseName,
                text(item, "language", 60).ifBlank { text(item, "lang", 60) }.ifBlank { "Language unspecified" },
                item.optBoolean("hi") || item.optBoolean("hearing_impaired"),
                files,
                item.optBoolean("full_season"),
                verified
            )
        }.distinctBy { it.id }
    }

    /**
     * Returns null for a missing key, a JSON null, or a value outside 0..9999. A non-numeric value
     * becomes -1 through optInt and is then rejected, and 10000 is rejected too.
     */
    private fun optNumber(file: JSONObject, key: String): Int? =
        if (!file.has(key) || file.isNull(key)) null
        else file.optInt(key, -1).takeIf { it in 0..9999 }
}
