/*
 * Wraps the SubDL HTTP API for three jobs: searching titles, searching subtitle releases and
 * downloading subtitle archives. Each public call builds its parameters and goes through request,
 * which calls fetchOnce once per hop until it gets a body or runs out of redirects. The raw bytes
 * are then handed to SubdlJson or SubtitleFiles for parsing. A rate-limit deadline in the
 * companion object is shared by every instance and blocks all calls until it passes. cancel can be
 * called from another thread, and it is permanent because the flag is never reset.
 */
package org.minerix.launcher

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder

class SubdlClient(private val key: String, private val endpoint: String = "https://api.subdl.com") {
    @Volatile private var cancelled = false
    /**
     * Holds the connection that fetchOnce currently has open, so cancel can disconnect it from
     * another thread; the finally block in fetchOnce clears it.
     */
    @Volatile private var connection: HttpURLConnection? = null

    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    /**
     * Allows four fetches, so at most three redirects are followed: a ByteArray result ends the
     * loop, a URL result becomes the next hop, and a fourth URL result throws.
     */
    private fun request(
        path: String, parameters: Map<String, String> = emptyMap(), maxBytes: Int = 2 * 1024 * 1024,
    ): ByteArray {
        if (cancelled) throw SubtitleFailure("Subtitle search cancelled.")
        if (System.currentTimeMillis() < retryAt) throw SubtitleFailure(BLOCKED)
        val query = parameters.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        val configured = URL(endpoint)
        var url = URL(endpoint + path + if (query.isEmpty()) "" else "?$query")
        repeat(4) {
            // A SubtitleFailure passes through with its specific message, while any other
            // exception, such as an I/O error, a DNS failure in the redirect check or a malformed
            // Location, becomes a generic connection message.
            val result = try { fetchOnce(url, configured, maxBytes) } catch (cause: SubtitleFailure) { throw cause } catch (_: Exception) {
                throw SubtitleFailure("Could not connect to SubDL. Playback will continue; try again later.")
            }
            if (result is ByteArray) return result
            url = result as URL
        }
        throw SubtitleFailure("Too many subtitle download redirects.")
    }

    /**
     * Returns either the response body as a ByteArray or the next redirect URL, which is why the
     * return type is Any.
     */
    private fun fetchOnce(url: URL, configured: URL, maxBytes: Int): Any {
        if (cancelled) throw SubtitleFailure("Subtitle search cancelled.")
        val http = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 12000
            // Redirects are handled by hand so that each hop is checked before it is followed.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json, application/zip, text/plain")
            // The bearer key is sent only when protocol, host and port all match the configured
            // endpoint, so a redirect hop to another host never receives it.
            if (url.protocol == configured.protocol && url.host == configured.host && url.port == configured.port)
                setRequestProperty("Authorization", "Bearer $key")
        }
        connection = http
        try {
            val status = http.responseCode
            if (status in 300..399) {
                // Location is resolved against the current URL, so a relative path like
                // "/file.zip" works.
                val target = URL(url, http.getHeaderField("Location") ?: throw SubtitleFailure("SubDL returned an invalid download link."))
                if (target.toString().contains(key)) throw SubtitleFailure("SubDL returned a download link that cannot be used securely.")
                // Redirects are only followed to HTTPS hosts that resolve to public addresses.
                val safe = target.protocol == "https" && target.userInfo == null &&
                    target.port in listOf(-1, 443) && InetAddress.getAllByName(target.host).none {
                    it.isAnyLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress || it.isSiteLocalAddress
                }
                if (!safe) throw SubtitleFailure("SubDL returned an unsafe download link.")
                return target
            }
            if (status == 429) {
                // Retry-After is read only as whole seconds and clamped to 1..86400, so "120"
                // blocks for 120 000 ms and "0" for 1 000 ms; a missing or non-numeric value falls
                // back to 60 s.
                retryAt = System.currentTimeMillis() + (http.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(1, 86_400) ?: 60) * 1000
                throw SubtitleFailure(BLOCKED)
            }
            if (status == 401 || status == 403) throw SubtitleFailure("SubDL did not accept this API key or your account’s access. Check Settings → Subtitles.")
            if (status == 404) throw SubtitleFailure("This subtitle is no longer available.")
            if (status !in 200..299) throw SubtitleFailure("SubDL is temporarily unavailable. Please try again later.")
            val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
            http.inputStream.use { input ->
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    // The size check runs before the write, so the total never exceeds maxBytes; a
                    // body of exactly the limit passes, and one more byte fails.
                    if (cancelled || output.size() + read > maxBytes) throw SubtitleFailure("The subtitle response was cancelled or exceeds the size limit.")
                    output.write(buffer, 0, read)
                }
            }
            // The reset header is taken as epoch seconds and multiplied to milliseconds, with one
            // minute as the fallback; the current body is still returned.
            if (http.getHeaderField("X-RateLimit-Remaining") == "0")
                retryAt = http.getHeaderField("X-RateLimit-Reset")?.toLongOrNull()?.times(1000)
                    ?: (System.currentTimeMillis() + 60_000)
            val bytes = output.toByteArray()
            // Only bodies with a JSON content type are inspected, and JSON that fails to parse is
            // returned as plain bytes.
            if ((http.getHeaderField("Content-Type").orEmpty().contains("json"))) {
                val body = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
                // status defaults to true, so a body fails only when it has status false or any
                // "error" key.
                if (body != null && (!body.optBoolean("status", true) || body.has("error"))) {
                    val code = body.optJSONObject("error")?.optString("code").orEmpty()
                    if (code.contains("quota") || code.contains("rate")) {
                        retryAt = System.currentTimeMillis() + 60_000; throw SubtitleFailure(BLOCKED)
                    }
                    throw SubtitleFailure("SubDL could not complete this request. Check your key or try again later.")
                }
            }
            return bytes
        } finally { http.disconnect(); connection = null }
    }

    fun titles(query: SubtitleQuery): List<SubdlTitle> {
        query.validate()
        val body = request("/api/v2/movies/search", mapOf("q" to query.title, "type" to query.type, "limit" to "30"))
        // sortedBy is stable, so titles whose year matches come first and the rest keep SubDL's
        // order; a year of 0 applies no preference.
        return SubdlJson.titles(body.toString(Charsets.UTF_8), query.type).sortedBy {
            if (query.year> 0 && it.year == query.year) 0 else 1
        }
    }

    fun releases(query: SubtitleQuery, titleId: String = ""): List<SubdlRelease> {
        query.validate()
        // Keeps insertion order, and only one identifier is sent, in this precedence: titleId,
        // then imdb, then tmdb, then the film name.
        val parameters = linkedMapOf("type" to query.type, "languages" to query.language, "unpack" to "1")
        if (titleId.isNotEmpty()) parameters["sd_id"] = titleId
        else {
            val source = when {
                query.imdb.isNotEmpty() -> "imdb_id" to query.imdb
                query.tmdb.isNotEmpty() -> "tmdb_id" to query.tmdb
                else -> "film_name" to query.title
            }
            parameters[source.first] = source.second
        }
        if (query.year> 0) parameters["year"] = query.year.toString()
        if (query.type == "tv") {
            parameters["season"] = query.season.toString()
            parameters["episode"] = query.episode.toString()
        }
        return SubdlJson.releases(request("/api/v2/subtitles/search", parameters).toString(Charsets.UTF_8), query, titleId)
    }

    /**
     * Allows a larger 4 MiB body than the 2 MiB default used by the searches.
     */
    @Throws(SubtitleFailure::class)
    fun download(release: SubdlRelease): List<SubtitleDocument> =
        SubtitleFiles.unpack(request("/api/v2/subtitles/${release.id}/download", mapOf("format" to "zip"), 4 * 1024 * 1024))

    companion object {
        private const val BLOCKED = "SubDL’s API limit has been reached. Please try again later."
        // Holds the epoch-millisecond deadline before which request refuses any call, across all
        // instances.
        @Volatile private var retryAt = 0L
    }
}
