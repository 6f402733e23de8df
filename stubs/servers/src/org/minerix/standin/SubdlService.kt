/*
 * Stand-in for the SubDL subtitle API (https://api.subdl.com), which can't be had here. It answers the
 * three requests the app makes (SubdlClient) from stubs/servers/subdl: catalog.json names the API keys it
 * accepts and the titles with their releases; files/ holds the SRT and WebVTT files of each release.
 *   GET /api/v2/movies/search?q=&type=             titles whose words match the query (a year is ignored)
 *   GET /api/v2/subtitles/search?type=&languages=&sd_id=|imdb_id=|tmdb_id=|film_name=[&year=][&season=&episode=][&unpack=1]
 *                                                 the title found and its releases in those languages
 *                                                 (for tv, releases holding that season and episode)
 *   GET /api/v2/subtitles/{n_id}/download[?format=zip]   the release's files zipped (format=zip or more
 *                                                 than one file), else the single file as it is
 * Every request needs "Authorization: Bearer <key>" with a key from catalog.json (else 401).
 * Served through ServiceHost under api.subdl.com. Start on its own (as root, for port 443):
 *   MAVEN_OPTS=-Djdk.net.hosts.file=stubs/hosts mvn -q test-compile exec:java -Dexec.mainClass=org.minerix.standin.SubdlService
 */
package org.minerix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class SubdlService(private val data: File = File("stubs/servers/subdl")) : HttpHandler {
    private val catalog = JSONObject(File(data, "catalog.json").readText())
    private val keys = catalog.getJSONArray("keys").let { list -> (0 until list.length()).map { list.getString(it) }.toSet() }
    private val titles = catalog.getJSONArray("titles").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    override fun handle(x: HttpExchange) {
        val key = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (key == null || key !in keys) return reply(x, 401, JSONObject().put("status", false).put("error", "Invalid API key"))
        val q = ProviderServer.query(x.requestURI.rawQuery)
        val path = x.requestURI.path
        when {
            path == "/api/v2/movies/search" -> reply(x, 200, JSONObject().put("status", true)
                .put("results", JSONArray(named(q["q"].orEmpty()).filter { it.getString("type") == q["type"] }.map(::summary))))
            path == "/api/v2/subtitles/search" -> subtitles(x, q)
            path.matches(Regex("/api/v2/subtitles/[^/]+/download")) -> download(x, path.split('/')[4], q["format"] == "zip")
            else -> reply(x, 404, JSONObject().put("status", false).put("error", "Not found"))
        }
    }

    private fun subtitles(x: HttpExchange, q: Map<String, String>) {
        val found = when {
            q["sd_id"] != null -> titles.filter { it.getString("sd_id").removePrefix("sd") == q.getValue("sd_id").removePrefix("sd") }
            q["imdb_id"] != null -> titles.filter { it.optString("imdb_id") == q["imdb_id"] }
            q["tmdb_id"] != null -> titles.filter { it.optString("tmdb_id") == q["tmdb_id"] }
            else -> named(q["film_name"].orEmpty())
        }.filter { it.getString("type") == q["type"] && (q["year"] == null || it.optInt("year") == q["year"]!!.toInt()) }
        val languages = q["languages"].orEmpty().lowercase().split(',').filter { it.isNotBlank() }.toSet()
        val season = q["season"]?.toIntOrNull()
        val episode = q["episode"]?.toIntOrNull()
        val releases = found.flatMap { title -> list(title.getJSONArray("releases")) }.filter { release ->
            (languages.isEmpty() || release.getString("lang") in languages) && (season == null || list(release.getJSONArray("files")).any {
                it.optInt("season", -1) == season && (episode == null || it.optInt("episode", -1) == episode)
            })
        }
        reply(x, 200, JSONObject().put("status", true).put("results", JSONArray(found.map(::summary))).put("subtitles", JSONArray(releases.map { release ->
            JSONObject().put("n_id", release.getString("n_id")).put("release_name", release.getString("release_name"))
                .put("language", release.getString("language")).put("hi", release.optBoolean("hi"))
                .put("full_season", release.optBoolean("full_season")).apply {
                    if (q["unpack"] == "1") put("unpack_files", JSONArray(list(release.getJSONArray("files")).mapIndexed { index, file ->
                        JSONObject(file.toString()).put("file_n_id", "${release.getString("n_id")}-$index").put("language", release.getString("language"))
                    }))
                }
        })))
    }

    private fun download(x: HttpExchange, id: String, zip: Boolean) {
        val release = titles.flatMap { list(it.getJSONArray("releases")) }.firstOrNull { it.getString("n_id") == id }
            ?: return reply(x, 404, JSONObject().put("status", false).put("error", "Subtitle not found"))
        val files = list(release.getJSONArray("files")).map { it.getString("name") }
        if (!zip && files.size == 1) return ProviderServer.send(x, 200, "text/plain; charset=utf-8", File(data, "files/${files[0]}").readBytes())
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { archive ->
            for (name in files) {
                archive.putNextEntry(ZipEntry(name))
                archive.write(File(data, "files/$name").readBytes())
                archive.closeEntry()
            }
        }
        ProviderServer.send(x, 200, "application/zip", out.toByteArray())
    }

    /** Titles whose words all appear in the query, or that hold all the query's words (a year in the query aside). */
    private fun named(text: String): List<JSONObject> {
        val asked = words(text).filterNot { it.matches(Regex("(19|20)[0-9]{2}")) }.toSet()
        return if (asked.isEmpty()) emptyList() else titles.filter { words(it.getString("name")).toSet().let { name -> words(text).containsAll(name) || name.containsAll(asked) } }
    }

    private fun summary(title: JSONObject) = JSONObject().put("sd_id", title.getString("sd_id")).put("name", title.getString("name"))
        .put("type", title.getString("type")).put("year", title.getInt("year"))
        .put("imdb_id", title.optString("imdb_id")).put("tmdb_id", title.optString("tmdb_id"))

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    private fun list(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun reply(x: HttpExchange, status: Int, body: JSONObject) = ProviderServer.send(x, status, "application/json", body.toString().toByteArray())

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            ServiceHost.start("api.subdl.com" to SubdlService())
            println("SubDL stand-in on https://api.subdl.com (stubs/hosts, stubs/standin.p12; data in stubs/servers/subdl)")
            Thread.currentThread().join()
        }
    }
}
