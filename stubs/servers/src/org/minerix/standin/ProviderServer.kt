/*
 * Stand-in for an IPTV provider (no real provider can be had here). One plain-HTTP server on 127.0.0.1
 * serves, from the catalogue files in stubs/servers/provider/<username>.json (one file an account):
 * the Xtream player_api.php actions the app calls, xmltv.php, an M3U playlist (/get.php), artwork
 * (/art/<name>.png, a solid colour each), a live stream per channel (/live/U/P/ID.ts as paced MPEG-TS,
 * /live/U/P/ID.m3u8 as a live HLS playlist of two-second segments), catch-up (/timeshift/...) and
 * movie and episode files (/movie/..., /series/..., with Range; an MP4 one states its running time in its
 * header). Programme times are laid out around the current time. A channel whose "fails" is true answers
 * 404, so the app's failover can be seen. "/" is the provider's web page (HTML), for a user who types the
 * site instead of a playlist.
 * Start on its own: mvn -q test-compile exec:java -Dexec.mainClass=org.minerix.standin.ProviderServer -Dexec.args=8080
 */
package org.minerix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.TimeZone
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class ProviderServer private constructor(private val data: File, port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64).apply {
        executor = Executors.newCachedThreadPool { Thread(it, "provider-standin").apply { isDaemon = true } }
        createContext("/") { x -> x.use { handle(it) } }
        start()
    }

    val port: Int get() = server.address.port
    val address: String get() = "http://127.0.0.1:$port"

    fun stop() = server.stop(0)

    private fun handle(x: HttpExchange) {
        try {
            val path = x.requestURI.rawPath
            val q = query(x.requestURI.rawQuery)
            val p = path.split("/")
            when {
                path == "/" -> send(x, 200, "text/html", "<!DOCTYPE html>\n<html><body><h1>Provider portal</h1><p>Sign in to see your playlist address.</p></body></html>\n".toByteArray())
                path == "/player_api.php" -> api(x, q)
                path == "/xmltv.php" -> xmltv(x, q)
                path == "/get.php" -> playlist(x, q)
                p.size == 3 && p[1] == "art" -> send(x, 200, "image/png", art(p[2]))
                p.size == 5 && p[1] in setOf("live", "movie", "series", "hls") -> media(x, p[1], p[2], p[3], p[4])
                // A real Xtream timeshift address names a duration and a start time (p[4] and
                // p[5]) and plays the archived programme. Here both are ignored, and the channel's
                // live stream is served from the current moment.
                p.size == 7 && p[1] == "timeshift" -> media(x, "live", p[2], p[3], p[6])
                else -> send(x, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            runCatching { send(x, 500, "text/plain", e.toString().toByteArray()) }
        }
    }

    private fun account(user: String?, password: String?): JSONObject? {
        if (user == null || !user.matches(Regex("[A-Za-z0-9_-]{1,40}"))) return null
        val file = File(data, "$user.json").takeIf { it.isFile } ?: return null
        return JSONObject(file.readText()).takeIf { it.getString("password") == password }
    }

    private fun api(x: HttpExchange, q: Map<String, String>) {
        val action = q["action"].orEmpty()
        val a = account(q["username"], q["password"])
            ?: return json(x, if (action.isEmpty()) JSONObject().put("user_info", JSONObject().put("auth", 0)) else JSONArray())
        val category = q["category_id"]
        when (action) {
            "" -> json(x, JSONObject().put("user_info", JSONObject().put("auth", 1).put("status", a.optString("status", "Active"))
                .put("username", q["username"]).put("exp_date", (System.currentTimeMillis() / 1000 + 86400L * a.optInt("days", 30)).toString())
                .put("max_connections", "2").put("active_cons", "0").put("allowed_output_formats", a.getJSONArray("formats")))
                .put("server_info", JSONObject().put("timezone", "UTC")))
            "get_live_categories", "get_vod_categories", "get_series_categories" ->
                json(x, a.getJSONArray(action.removePrefix("get_")))
            "get_live_streams" -> json(x, list(x, a.getJSONArray("live"), category, "stream_icon"))
            "get_vod_streams" -> json(x, list(x, a.getJSONArray("movies"), category, "stream_icon"))
            "get_series" -> json(x, list(x, a.getJSONArray("series"), category, "cover"))
            "get_vod_info" -> {
                val m = find(a.getJSONArray("movies"), "stream_id", q["vod_id"]) ?: return json(x, JSONObject())
                json(x, JSONObject().put("info", JSONObject(m.optJSONObject("info")?.toString() ?: "{}").put("movie_image", art(x, m.optString("stream_icon"))))
                    .put("movie_data", JSONObject().put("stream_id", m.get("stream_id")).put("name", m.getString("name"))
                        .put("container_extension", m.optString("container_extension", "mp4"))))
            }
            "get_series_info" -> {
                val s = find(a.getJSONArray("series"), "series_id", q["series_id"]) ?: return json(x, JSONObject())
                val info = JSONObject(s.optJSONObject("info")?.toString() ?: "{}").put("name", s.getString("name")).put("cover", art(x, s.optString("cover")))
                json(x, JSONObject().put("info", info).put("episodes", s.getJSONObject("episodes")))
            }
            "get_short_epg", "get_simple_data_table" -> {
                val channel = find(a.getJSONArray("live"), "stream_id", q["stream_id"])
                val out = JSONArray()
                // A real Xtream get_short_epg honours a limit parameter, and get_simple_data_table
                // gives the channel's whole guide. Here both actions ignore limit and return the
                // same eighteen half-hour slots.
                if (channel != null) for ((start, stop) in slots()) {
                    val title = programme(channel, start)
                    out.put(JSONObject().put("start_timestamp", start.toString()).put("stop_timestamp", stop.toString())
                        .put("title", b64(title)).put("description", b64("About $title.")))
                }
                json(x, JSONObject().put("epg_listings", out))
            }
            else -> json(x, JSONArray())
        }
    }

    private fun list(x: HttpExchange, items: JSONArray, category: String?, imageKey: String) = JSONArray().apply {
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (category != null && category != item.optString("category_id")) continue
            val copy = JSONObject()
            for (key in item.keys()) if (key !in setOf("info", "episodes", "fails", "programmes")) copy.put(key, item.get(key))
            put(copy.put(imageKey, art(x, item.optString(imageKey))))
        }
    }

    private fun xmltv(x: HttpExchange, q: Map<String, String>) {
        val a = account(q["username"], q["password"]) ?: return send(x, 401, "text/plain", "denied".toByteArray())
        val format = SimpleDateFormat("yyyyMMddHHmmss Z").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val live = a.getJSONArray("live")
        val body = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (i in 0 until live.length()) live.getJSONObject(i).let {
            body.append("<channel id=\"${esc(it.optString("epg_channel_id"))}\"><display-name>${esc(it.getString("name"))}</display-name></channel>\n")
        }
        for (i in 0 until live.length()) live.getJSONObject(i).let { channel ->
            for ((start, stop) in slots()) body.append("<programme channel=\"${esc(channel.optString("epg_channel_id"))}\" start=\"${format.format(start * 1000)}\" " +
                "stop=\"${format.format(stop * 1000)}\"><title>${esc(programme(channel, start))}</title><desc>Guide entry</desc></programme>\n")
        }
        send(x, 200, "application/xml", body.append("</tv>\n").toString().toByteArray())
    }

    private fun playlist(x: HttpExchange, q: Map<String, String>) {
        val a = account(q["username"], q["password"]) ?: return send(x, 401, "text/plain", "denied".toByteArray())
        val base = "http://${x.requestHeaders.getFirst("Host")}"
        val credentials = "${q["username"]}/${q["password"]}"
        val body = StringBuilder("#EXTM3U\n")
        // The type and output parameters that a real get.php honours (output=m3u8 gives HLS
        // addresses) are ignored. Live entries always point at .ts files, and series are never
        // listed.
        for ((key, root, groups) in listOf(Triple("live", "live", "live_categories"), Triple("movies", "movie", "vod_categories"))) {
            val items = a.getJSONArray(key)
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val group = find(a.getJSONArray(groups), "category_id", item.optString("category_id"))?.getString("category_name").orEmpty()
                val extension = if (root == "live") "ts" else item.optString("container_extension", "mp4")
                body.append("#EXTINF:-1 tvg-id=\"${item.optString("epg_channel_id")}\" tvg-logo=\"${art(x, item.optString("stream_icon"))}\" group-title=\"$group\",")
                    .append(item.getString("name")).append('\n').append("$base/$root/$credentials/${item.get("stream_id")}.$extension\n")
            }
        }
        send(x, 200, "audio/x-mpegurl", body.toString().toByteArray())
    }

    private fun media(x: HttpExchange, root: String, user: String, password: String, file: String) {
        val a = account(user, password) ?: return send(x, 403, "text/plain", "denied".toByteArray())
        val id = file.substringBefore('.')
        val extension = file.substringAfter('.', "")
        if (root == "live" || root == "hls") {
            val channel = find(a.getJSONArray("live"), "stream_id", id.substringBefore('-'))
            if (channel == null || channel.optBoolean("fails")) return send(x, 404, "text/plain", "offline".toByteArray())
            if (extension == "m3u8") return send(x, 200, "application/vnd.apple.mpegurl", livePlaylist(user, password, id).toByteArray())
            if (root == "hls") return send(x, 200, "video/mp2t", Ts.segment(id.substringAfter('-').toLong() * 2000, 2000))
            x.responseHeaders.set("Content-Type", "video/mp2t")
            x.sendResponseHeaders(200, 0)
            try {
                x.responseBody.use { out ->
                    val start = System.currentTimeMillis()
                    var sent = 0L
                    // A real live stream runs until the player leaves. This one stops after
                    // 600,000 ms of paced output, which is ten minutes, and then closes the
                    // response.
                    while (sent < 600_000) {
                        out.write(Ts.segment(start + sent, 500))
                        out.flush()
                        sent += 500
                        Thread.sleep(maxOf(0, start + sent - 400 - System.currentTimeMillis()))
                    }
                }
            } catch (_: IOException) {
                // the player went away
            }
            return
        }
        val known = if (root == "movie") find(a.getJSONArray("movies"), "stream_id", id) else episodes(a).firstOrNull { it.optString("id") == id }
        if (known == null) return send(x, 404, "text/plain", "missing".toByteArray())
        // An MP4 file states its running time in its header (moov/mvhd), as a real film does.
        val info = known.optJSONObject("info") ?: JSONObject()
        val seconds = info.optLong("duration_secs").takeIf { it > 0 } ?: info.optString("duration").split(':').fold(0L) { all, part -> all * 60 + (part.toLongOrNull() ?: 0) }
        val body = Ts.segment(id.toLong() * 7, 4000).let { if (extension in listOf("mp4", "m4v") && seconds > 0) mp4(seconds * 1000, it) else it }
        val range = x.requestHeaders.getFirst("Range")
        // Only the start of a Range is read. An end, as in bytes=0-99, is ignored and the rest of
        // the file is sent. A suffix range such as bytes=-500, which HTTP defines as the last 500
        // bytes, gives the whole file with 206. A start past the end yields an empty 206 where a
        // standard server answers 416.
        val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()?.coerceIn(0, body.size) ?: 0
        x.responseHeaders.set("Accept-Ranges", "bytes")
        if (range != null) x.responseHeaders.set("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
        send(x, if (range == null) 200 else 206, "video/mp4", body.copyOfRange(from, body.size))
    }

    /** ftyp, a moov holding only the movie header (duration in ms), and the payload as mdat. */
    private fun mp4(durationMs: Long, payload: ByteArray): ByteArray {
        fun box(type: String, body: ByteArray) = java.nio.ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        val header = java.nio.ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs.toInt())
            .putInt(0x00010000).putShort(0x0100).put(ByteArray(10)).putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000)
            .putInt(0).putInt(0).putInt(0).putInt(0x40000000).put(ByteArray(24)).putInt(2).array()
        return box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()) + box("moov", box("mvhd", header)) + box("mdat", payload)
    }

    private fun episodes(a: JSONObject): List<JSONObject> {
        val series = a.getJSONArray("series")
        return (0 until series.length()).flatMap { i ->
            val seasons = series.getJSONObject(i).getJSONObject("episodes")
            seasons.keys().asSequence().toList().flatMap { season -> seasons.getJSONArray(season).let { l -> (0 until l.length()).map { l.getJSONObject(it) } } }
        }
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1:port (0 picks a free port) with the catalogue folder given. */
        fun start(data: File = File("stubs/servers/provider"), port: Int = 0) = ProviderServer(data, port)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(File(args.getOrElse(1) { "stubs/servers/provider" }), args.getOrElse(0) { "8080" }.toInt())
            println("Provider stand-in on ${server.address} (accounts: stubs/servers/provider/*.json)")
            Thread.currentThread().join()
        }

        private fun find(items: JSONArray, key: String, id: String?): JSONObject? =
            (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull { it.optString(key) == id }

        private fun art(x: HttpExchange, name: String) =
            if (name.isEmpty() || "://" in name) name else "http://${x.requestHeaders.getFirst("Host")}/art/$name.png"

        /** Half-hour programme slots from three hours ago to six hours ahead, in seconds. */
        private fun slots(): List<Pair<Long, Long>> {
            val first = System.currentTimeMillis() / 1000 / 1800 * 1800 - 6 * 1800
            return (0 until 18).map { first + it * 1800L to first + (it + 1) * 1800L }
        }

        private fun programme(channel: JSONObject, start: Long): String {
            val titles = channel.optJSONArray("programmes")
            return if (titles == null || titles.length() == 0) channel.getString("name") + " Live" else titles.getString((start / 1800 % titles.length()).toInt())
        }

        /** A sliding live window of six two-second segments, numbered by wall-clock time. */
        private fun livePlaylist(user: String, password: String, id: String): String {
            val now = System.currentTimeMillis() / 2000
            return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:${now - 6}\n" +
                (now - 6 until now).joinToString("") { "#EXTINF:2.000,\n/hls/$user/$password/$id-$it.ts\n" }
        }

        private fun art(name: String): ByteArray {
            val image = BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.55f, 0.65f)
                fillRect(0, 0, 120, 180)
                dispose()
            }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

        internal fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

        private fun json(x: HttpExchange, body: Any) = send(x, 200, "application/json", body.toString().toByteArray())

        internal fun send(x: HttpExchange, status: Int, type: String, body: ByteArray) {
            x.responseHeaders.set("Content-Type", type)
            x.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) x.responseBody.use { it.write(body) }
        }
    }
}
