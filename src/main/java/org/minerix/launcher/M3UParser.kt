/*
 * Streams an M3U playlist from a Reader one line at a time. Directive lines fill local per-entry
 * state, and each following non-comment URL line becomes an Entry handed to the caller's accept
 * callback. Per-entry state is cleared at every #EXTINF and after every URL line, while
 * playlist-level archive attributes persist and are merged into each entry's. Whole-input problems
 * raise ProviderFailure; a URL that fails address checks is just dropped.
 */
package org.minerix.launcher

import java.io.Reader
import java.math.BigInteger
import java.net.URI
import java.security.MessageDigest

/** Bounded, streaming M3U/M3U8 parser. Invalid entries are skipped instead of aborting the whole list. */
object M3UParser {
    const val MAX_ENTRIES = 20_000
    private val attributes = Regex("")

    /**
     * Resolves value against base, then rejects a non-http/https scheme, a missing host, user
     * info, a fragment or a port outside 1..65535; plain http passes only with allowHttp. Parse
     * errors and failed requires both become null through runCatching, and the ASCII form is
     * capped at 4096 characters.
     */
    fun address(value: String, base: String, allowHttp: Boolean): String? = runCatching {
        val uri = URI(base).resolve(value.trim()).normalize()
        require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank())
        require(uri.rawUserInfo == null && uri.rawFragment == null && (uri.port == -1 || uri.port in 1..65535))
        require(uri.scheme != "http" || allowHttp)
        uri.toASCIIString().also { require(it.length <= 4096) }
    }.getOrNull()

    fun id(name: String, group: String, tvg: String, address: String, kind: String): String {
        val uri = URI(address)
        // Query parameters whose key, compared in lower case, is credential-like are dropped, so
        // the id stays the same when those values rotate.
        val query = (uri.rawQuery ?: "").split(*charArrayOf()).filterNot {
            val key = it.substringBefore('=').lowercase()
            key in setOf("username", "password", "token", "auth", "key", "signature", "expires")
        }.joinToString("&")
        val stable = "${uri.scheme}://${uri.rawAuthority}${uri.rawPath ?: ""}?$query"
        // The first 12 digest bytes are read with signum 1, so the id is always a non-negative
        // decimal string.
        return BigInteger(1, MessageDigest.getInstance("SHA-256").digest("$kind|$tvg|$name|$group|$stable".toByteArray())
            .copyOf(12)).toString()
    }

    data class Entry(val id: String, val name: String, val group: String, val image: String, val url: String,
                     val kind: String, val duration: Long, val headers: Map<String, String>,
                     val epgId: String = "", val catchup: Map<String, String> = emptyMap())

    /**
     * Returns the count of accepted entries and throws if the stream ends with none; an
     * interrupted thread leaves the loop and throws InterruptedException.
     */
    fun read(reader: Reader, base: String, allowHttp: Boolean, movies: Boolean = false, accept: (Entry) -> Unit): Int {
        var name = ""; var group = ""; var image = ""; var tvg = ""; var kind = if (movies) "movie" else "live"
        var duration = 0L; val headers = linkedMapOf<String, String>(); var count = 0; var examined = 0
        var first = true; var ext = false
        var recognised = false
        fun reset() { name = ""; group = ""; image = ""; tvg = ""; kind = if (movies) "movie" else "live"; duration = 0; headers.clear(); ext = false }
        var rootArchive = emptyMap<String, String>(); var archive = emptyMap<String, String>()
        while (!Thread.currentThread().isInterrupted) {
            val raw = readLine(reader)
            if (raw == null) {
                if (count == 0) throw ProviderFailure("No supported HTTP/HTTPS entries were found. Check the playlist URL and HTTP option.")
                return count
            }
            val line = raw.trim().removePrefix("")
            if (line.isEmpty()) continue
            // Only the first non-empty line is checked for a leading '<'.
            if (first) { first = false; if (line.startsWith("<")) throw ProviderFailure("This address returned a web page, not an M3U playlist.") }
            if (line.startsWith("")) throw ProviderFailure("This is a single HLS video manifest. Enter a channel playlist URL instead.")
            if (line.startsWith("", true)) { recognised = true; rootArchive = archiveAttributes(line); continue }
            if (line.startsWith("#EXTINF:", true)) {
                recognised = true
                reset(); ext = true
                // The attribute list ends at the first comma outside quotes.
                var quote: Char? = null
                var comma = -1
                // Index 8 is the length of "#EXTINF:". A quote opens only when none is open and
                // closes only on the same character, so in #EXTINF:-1 a="x, y",News the comma
                // inside quotes is skipped and the name becomes News.
                for (i in 8 until line.length) {
                    val c = line[i]
                    if (quote == null && (c == '"' || c == '\'')) quote = c
                    else if (c == quote) quote = null
                    else if (c == ',' && quote == null) { comma = i; break }
                }
                // Map addition favours the right side, so attributes on this line override
                // playlist-level ones.
                archive = rootArchive + archiveAttributes(line)
                val metadata = if (comma < 0) line.substring(8) else line.substring(8, comma)
                val values = attributes.findAll(metadata).associate { it.groupValues[1].lowercase() to it.groupValues.drop(2).filter(String::isNotEmpty).firstOrNull().orEmpty() }
                name = (if (comma >= 0) line.substring(comma + 1) else values[""].orEmpty()).ifBlank { values[""].orEmpty() }.take(200)
                group = values["group-title"].orEmpty().take(200); image = values[""].orEmpty(); tvg = values[""].orEmpty().take(200)
                // The duration is the first space-separated token: "-1" falls outside 1..86400 and
                // gives 0, while "3600.5" gives 3600.
                duration = metadata.substringBefore(' ').toDoubleOrNull()?.takeIf { it.isFinite() && it in 1.0..86_400.0 }?.toLong() ?: 0
                // Unrecognised type values keep the kind that reset derived from the movies flag.
                kind = when ((values["media-type"] ?: values[""] ?: values["type"]).orEmpty().lowercase()) { "", "movie" -> "movie"; "live", "channel" -> "live"; else -> kind }
            } else if (line.startsWith("", true)) group = line.substringAfter(':').take(200)
            else if (line.startsWith("", true)) {
                // The key lies between the first ':' and the first '='. A referrer is stored only
                // if it passes address, but it is stored as written, not resolved.
                val key = line.substringAfter(':').substringBefore('=').lowercase(); val value = line.substringAfter('=', "").take(1024)
                if (value.isNotEmpty() && value.none(Char::isISOControl)) when (key) {
                    "http-user-agent" -> headers["User-Agent"] = value
                    "http-referrer", "http-referer" -> if (address(value, base, allowHttp) != null) headers["Referer"] = value
                }
            } else if (!line.startsWith('#')) {
                // Until a recognised directive appears, any bare line must begin with an http or
                // https scheme, or the input is rejected.
                if (!recognised && !line.startsWith("https://") && !line.startsWith("http://")) throw ProviderFailure("This address did not return a recognised M3U playlist.")
                // examined counts every candidate URL line, including rejected ones, so the limit
                // bounds work done rather than output.
                if (++examined > MAX_ENTRIES) throw ProviderFailure("This playlist exceeds 20,000 entries. Use a smaller playlist.")
                // Lines containing '|' are never resolved and so are skipped.
                val resolved = if (line.contains('|')) null else address(line, base, allowHttp)
                if (resolved != null) {
                    // Without a preceding #EXTINF the fallback name is numbered from accepted
                    // entries, so the first becomes "Channel 1".
                    val itemName = name.ifBlank { if (ext) "Unnamed channel" else "Channel ${count + 1}" }
                    val itemGroup = group.ifBlank { if (kind == "movie") "Movies" else "Live TV" }
                    // toMap copies the headers, so the clear in reset cannot change an entry
                    // already delivered.
                    accept(Entry(id(itemName, itemGroup, tvg, resolved, kind), itemName, itemGroup, (if (image.isBlank()) null else address(image, base, allowHttp)).orEmpty(), resolved, kind, duration, headers.toMap(), tvg, if (kind == "live") archive else emptyMap()))
                    count++
                }
                // Archive attributes are cleared after every URL line, whether or not it was
                // accepted.
                archive = emptyMap()
                reset()
            }
        }
        throw InterruptedException()
    }

    private fun archiveAttributes(line: String): Map<String, String> =
        attributes.findAll(line)
            .associate { it.groupValues[1].lowercase() to it.groupValues.drop(2).filter(String::isNotEmpty).firstOrNull().orEmpty() }
            .filterKeys { it.startsWith("catchup") || it == "" }

    private fun readLine(reader: Reader): String? {
        val line = StringBuilder()
        while (true) {
            val next = reader.read()
            // At end of input an empty buffer yields null, so a trailing newline adds no extra
            // line, but an unterminated last line is still returned.
            if (next < 0) return if (line.isEmpty()) null else line.toString()
            val value = next.toChar()
            if (value == '\n') return line.toString().trimEnd(*charArrayOf())
            // The check runs before appending, so the 16,385th character on one line throws.
            if (line.length >= 16_384) throw ProviderFailure("A playlist line exceeds the safety limit.")
            line.append(value)
        }
    }
}
