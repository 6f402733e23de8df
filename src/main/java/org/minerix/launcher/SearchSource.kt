/*
 * Streams search catalog records from a provider, either from a prepared M3U playlist through
 * M3UCatalog or from an Xtream-style JSON API over HttpURLConnection. Each record-reading entry
 * point goes through readCatalog, which checks for cancellation before work and again for each
 * record. cancel() may run on another thread: it sets a volatile flag and tears down the open
 * connection, category client and playlist request, so blocked reads fail and the next checkActive
 * throws InterruptedException. Network bytes pass through BoundedInput for size and time caps, and
 * artwork URLs are filtered by safeArtwork before records reach the caller.
 */
package org.minerix.launcher

import android.database.sqlite.SQLiteException
import android.util.JsonReader
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import javax.net.ssl.SSLException
import kotlin.io.use

internal class SearchSource(private val provider: Provider) {
    /**
     * Non-null only for M3U providers, and its presence selects the playlist branch in categories
     * and readCatalog.
     */
    private val playlist = if (provider.isM3u) M3URequest(provider) else null
    /**
     * Held so cancel() can disconnect an in-flight request from another thread.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Created lazily by categories and reused by later calls until cancel stops it.
     */
    @Volatile private var categoryClient: XtreamClient? = null
    @Volatile private var cancelled = false
    private var playlistPrepared = false

    fun cancel() {
        cancelled = true
        connection?.disconnect()
        categoryClient?.cancelPermanently()
        playlist?.cancel()
    }

    // Stops work once the source was cancelled or the thread was interrupted.
    private fun checkActive() {
        if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
    }

    private fun preparePlaylist() {
        checkActive()
        // The playlist is ensured on first use, and again whenever matchesFormat reports false for
        // this provider, even after an earlier preparation.
        if (!playlistPrepared || !M3UCatalog.matchesFormat(provider)) {
            playlist!!.ensure(true)
            checkActive()
            playlistPrepared = true
        }
    }

    fun categories(): List<LiveCategory> = categories("live")

    fun categories(kind: String): List<LiveCategory> {
        checkActive()
        val result = if (playlist != null) {
            // Playlists yield no series categories, so the playlist is not prepared for this kind.
            if (kind == "series") emptyList()
            else {
                preparePlaylist()
                M3UCatalog.categories(provider, kind)
            }
        } else {
            val client = categoryClient ?: XtreamClient(provider).also { categoryClient = it }
            checkActive()
            if (kind == "live") client.categories() else client.catalogCategories(kind)
        }
        checkActive()
        return result
    }

    fun read(kind: String, accept: (SearchRecord) -> Unit) {
        readCatalog(kind, null, accept = accept)
    }

    fun epgMappings(accept: (String, String) -> Unit) {
        // Records are discarded here, and only the stream-to-EPG id pairs reach the caller.
        readCatalog("live", null, epg = accept) {}
    }

    fun readBounded(kind: String, maxBytes: Long, accept: (SearchRecord) -> Unit) {
        readCatalog(kind, null, maxBytes, accept = accept)
    }

    fun catalogPreview(kind: String, limit: Int = 2): List<CatalogItem> {
        require(kind in setOf("movie", "series"))
        val out = ArrayList<CatalogItem>()
        // 2L shl 20 is a 2 MiB byte cap; the item limit is clamped, so limit 10 stops after 4
        // items and limit 0 after 1.
        readCatalog(kind, null, 2L shl 20) { r ->
            out.add(CatalogItem(r.id, r.name, kind, r.image, r.extension, r.added))
            // Throwing aborts the stream early; readCatalog swallows PreviewComplete, so the
            // partial list is returned.
            if (out.size >= limit.coerceIn(1, 4)) throw PreviewComplete()
        }
        return out
    }

    fun moviePreview(category: String, limit: Int = 14): List<CatalogItem> {
        val out = ArrayList<CatalogItem>(limit.coerceIn(1, 20))
        readCatalog("movie", category) { r ->
            if (r.category == category) {
                out.add(CatalogItem(r.id, r.name, "movie", r.image, r.extension, r.added))
                if (out.size >= limit.coerceIn(1, 20)) throw PreviewComplete()
            }
        }
        return out
    }

    private fun readCatalog(
        kind: String,
        category: String?,
        byteLimit: Long = 100_663_296L,
        epg: ((String, String) -> Unit)? = null,
        accept: (SearchRecord) -> Unit,
    ) {
        checkActive()
        if (playlist != null) {
            if (kind == "series") return
            preparePlaylist()
            // With an EPG callback the playlist branch emits only mappings and never calls accept.
            if (epg != null) {
                M3UCatalog.epgMappings(provider) { streamId, epgId ->
                    checkActive()
                    epg(streamId, epgId)
                }
            } else {
                // The playlist branch returns before the outer try, so it needs its own
                // PreviewComplete catch.
                try {
                    M3UCatalog.read(provider, kind, category) {
                        checkActive()
                        accept(it)
                    }
                } catch (complete: PreviewComplete) {}
            }
            return
        }
        val action = when (kind) { "live" -> "get_live_streams"; "series" -> "get_series"; else -> "get_vod_streams" }
        val requestUrl = provider.api(action, category)
        // Stored before any I/O so cancel() can disconnect it during connect or read.
        val c = (URL(requestUrl).openConnection() as HttpURLConnection).also { connection = it }
        try {
            checkActive()
            // openConnection does not send anything, so this check rejects plain HTTP before a
            // request leaves the device.
            if (c.url.protocol == "http" && !provider.allowHttp) throw ProviderFailure("Reconnect your provider with the correct transport setting.")
            c.connectTimeout = 12_000; c.readTimeout = 15_000
            // With redirects off, a 3xx reaches the status check below and fails instead of being
            // followed to another address.
            c.instanceFollowRedirects = false; c.useCaches = false
            c.setRequestProperty("User-Agent", "MineRix/0.4")
            c.setRequestProperty("Accept", "application/json")
            // Reading responseCode is what performs the request.
            if (c.responseCode != HttpURLConnection.HTTP_OK) {
                when (c.responseCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> throw ProviderFailure("Access denied. Check your provider account in Settings.")
                    in 300..399 -> throw ProviderFailure("The catalog server redirected the request. Check its final address in Settings.")
                    else -> throw ProviderFailure("The catalog is temporarily unavailable. Use Retry to try again.")
                }
            }
            val input = BoundedInput(c.inputStream, byteLimit)
            JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                SearchStream.read(reader, kind, epg) { record ->
                    checkActive()
                    // Rejected artwork arrives as an empty image string.
                    accept(record.copy(image = safeArtwork(record.image)))
                }
            }
        } catch (complete: PreviewComplete) {
        } catch (e: SQLiteException) {
            // Cancellation, storage errors and ProviderFailure pass through unchanged; they must
            // be caught before the generic Exception handler, which would otherwise rewrap them.
            throw e
        } catch (e: InterruptedException) {
            throw e
        } catch (e: ProviderFailure) {
            throw e
        } catch (e: SSLException) {
            throw ProviderFailure("The server's secure connection could not be verified. Check its HTTPS address.")
        } catch (e: Exception) {
            throw ProviderFailure("Could not read this search catalog. Check your connection and use Retry.")
        } finally {
            c.disconnect()
            // The identity check leaves the field alone if another read has already replaced it.
            if (connection === c) connection = null
        }
    }

    fun safeArtwork(value: String): String = runCatching {
        if (value.isBlank() || value == "null") return ""
        val base = URI(provider.server.trimEnd('/') + "/")
        val candidate = base.resolve(value.trim())
        // Only this known TMDB image host is upgraded from HTTP to HTTPS.
        val url = if (candidate.scheme == "http" && candidate.host == "image.tmdb.org") URI("https" + candidate.toString().removePrefix("http")) else candidate
        if (url.scheme !in setOf("https", "http") || url.host == null || url.rawUserInfo != null ||
            (url.scheme == "http" && !provider.allowHttp)) return ""
        val address = url.toString()
        // Plus signs are removed before decoding because URLDecoder would turn them into spaces
        // and hide a match.
        val decodedOnce = URLDecoder.decode(address.replace("+", ""), "UTF-8")
        // User credentials must never appear in image URLs. The address is decoded
        // first so a secret cannot hide behind percent-encoding.
        if (provider.password.isNotEmpty() && decodedOnce.contains(provider.password)) return ""
        if (provider.username.isNotEmpty() && decodedOnce.contains(provider.username)) return ""
        // Any value in the playlist address's query may be a credential, whatever its key.
        if (provider.isM3u) {
            // For playlist providers any artwork URL carrying a query is refused outright.
            if (url.rawQuery != null) return ""
            // With server query "user=ab&token=xyz1" only "xyz1" is checked, since values shorter
            // than 3 characters are dropped; each is matched raw, decoded, and decoded without
            // plus signs.
            val secrets = URI(provider.server).rawQuery.orEmpty().split('&')
                .map { it.substringAfter('=', "") }.filter { it.length >= 3 }
            if (secrets.any { secret -> listOf(secret, URLDecoder.decode(secret, "UTF-8"), URLDecoder.decode(secret.replace("+", ""), "UTF-8")).any { it in decodedOnce } }) return ""
        }
        address
    }.getOrDefault("")

    /**
     * Counts bytes read and enforces both the byte cap and a wall-clock deadline fixed at
     * construction.
     */
    private class BoundedInput(input: InputStream, private val limit: Long) : FilterInputStream(input) {
        private var bytes = 0L
        // Larger downloads get a longer but still finite time window.
        private val deadline = System.nanoTime() + if (limit > 100_663_296L) 300_000_000_000L else 120_000_000_000L
        private fun check(count: Int) {
            // The -1 returned at end of stream is not counted.
            if (count > 0) bytes += count
            if (bytes > limit) throw ProviderFailure("This catalog exceeds the search download safety limit.")
            if (Thread.currentThread().isInterrupted || System.nanoTime() > deadline) {
                throw ProviderFailure("Catalog indexing timed out. Use Retry.")
            }
        }
        override fun read(): Int = super.read().also { check(if (it >= 0) 1 else 0) }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            `in`.read(buffer, offset, length).also(::check)
    }

    /**
     * Control-flow signal for stopping a preview once enough items are collected.
     */
    private class PreviewComplete : RuntimeException()
}
