/*
 * Keeps the electronic programme guide for a provider, either from its own listings or from an
 * XMLTV download stored in an on-disk database. Each query first loads the provider's guide
 * settings, hashes them with the active profile into a source id, and looks that id up in the
 * database. If the lookup is empty and fallback is allowed, the caller's native lambda supplies
 * the listings, and window results from it are held in a shared in-memory cache. refresh downloads
 * the XMLTV through size and time limited streams, replaces the stored rows for the source id,
 * then bumps the guide configuration.
 */
package org.minerix.launcher

import android.content.Context
import android.os.SystemClock
import android.util.LruCache
import java.io.FilterInputStream
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.SSLException
import org.json.JSONObject

class EpgService(
    private val context: Context,
    private val databaseName: String = "epg-listings.db"
) {
    /**
     * time is the SystemClock.elapsedRealtime value when rows were fetched, used to expire the
     * entry.
     */
    private data class NativeWindow(val time: Long, val rows: List<Programme>)

    companion object {
        /**
         * Shared by every instance and always accessed under its own lock; the budget is in
         * estimated bytes, not entries.
         */
        private val nativeWindows = object : LruCache<String, NativeWindow>(2_097_152) {
            // Estimate: 10 rows with 20-char titles and 80-char descriptions cost 128 + 10 × (128
            // + 200) = 3408 of the 2,097,152 budget.
            override fun sizeOf(key: String, value: NativeWindow) =
                128 + value.rows.sumOf { 128 + (it.title.length + it.description.length) * 2 }
        }
        fun invalidateNative() = synchronized(nativeWindows) { nativeWindows.evictAll() }
    }

    private fun config(provider: Provider): JSONObject {
        val configuration = GuideConfiguration(context)
        return configuration.load(configuration.providerKey(provider))
    }

    /**
     * Any change to the profile owner, active profile, provider identity, mode, URL or http flag
     * yields a different digest, so rows stored under the old id no longer match.
     */
    fun source(provider: Provider, settings: JSONObject = config(provider)): String =
        ProfileRules.digest(
            listOf(
                ProfileStore.owner(context),
                ProfileStore.activeId(context),
                CloudRules.providerIdentity(provider),
                settings.optString("mode"),
                settings.optString("url"),
                settings.optBoolean("http")
            ).joinToString("|")
        )

    fun status(provider: Provider): Triple<Long, Int, Int> =
        EpgDatabase(context, databaseName).use { it.status(source(provider)) }

    fun programmes(
        provider: Provider,
        id: String,
        name: String,
        native: () -> List<Programme>
    ): List<Programme> {
        val settings = config(provider)
        if (settings.optString("mode") == "native") return native()
        val cached = EpgDatabase(context, databaseName).use {
            it.programmes(source(provider, settings), id, name)
        }
        // An empty database result falls back to native listings unless "fallback" is explicitly
        // false; it defaults to true.
        return cached.ifEmpty { if (settings.optBoolean("fallback", true)) native() else cached }
    }

    fun window(
        provider: Provider,
        id: String,
        name: String,
        from: Long,
        to: Long,
        native: () -> List<Programme>
    ): List<Programme> {
        val settings = config(provider)
        if (settings.optString("mode") != "native") {
            val cached = EpgDatabase(context, databaseName).use {
                it.window(source(provider, settings), id, name, from, to)
            }
            // Returns database rows when present, or an empty list when fallback is disabled;
            // otherwise it falls through to native listings.
            if (cached.isNotEmpty() || !settings.optBoolean("fallback", true)) return cached
        }
        // Native listings are cached in memory for five minutes per source and channel
        val key = "${source(provider, settings)}:$id"
        val now = SystemClock.elapsedRealtime()
        // A hit counts only if younger than 300,000 ms; on a miss or expiry native() runs outside
        // the lock and its full result replaces the entry.
        val all = synchronized(nativeWindows) {
            nativeWindows[key]?.takeIf { now - it.time < 300_000L }
        }?.rows ?: native().also { rows ->
            synchronized(nativeWindows) { nativeWindows.put(key, NativeWindow(now, rows)) }
        }
        // Keeps programmes overlapping [from, to): one running 10:00–11:00 is kept for a window
        // starting 10:30, while one ending exactly at from is dropped.
        return all.filter { it.end > from && it.start < to }
    }

    fun refresh(provider: Provider) {
        val settings = config(provider)
        val id = source(provider, settings)
        // Native mode has nothing to download, so only the configuration is bumped so that
        // listeners reload.
        if (settings.optString("mode") == "native") {
            GuideConfiguration.bump(context)
            return
        }
        val rawUrl = if (settings.optString("mode") == "provider") {
            if (provider.isM3u) throw IllegalArgumentException(
                "M3U sources need a custom XMLTV URL."
            )
            provider.server +
                "/xmltv.php?username=${Provider.encode(provider.username)}&password=${Provider.encode(provider.password)}"
        } else EpgRules.url(settings.optString("url"), settings.optBoolean("http"))
        val allowHttp = if (settings.optString("mode") == "provider") {
            provider.allowHttp
        } else settings.optBoolean("http")
        EpgRules.url(rawUrl, allowHttp)
        val connection = (URL(rawUrl).openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 12000
            connection.readTimeout = 15000
            // Redirects are not followed, so any 3xx response fails the status check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "MineRix EPG")
            connection.setRequestProperty("Accept-Encoding", "gzip")
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IllegalArgumentException(
                    "EPG source unavailable or redirected. Enter its final XMLTV address."
                )
            val started = System.nanoTime()
            // The raw stream is capped at 32 MiB, and the decompressed stream below is capped at
            // 96 MiB; both share started, so the 90 s deadline covers the whole download.
            val stream = Limited(started, connection.inputStream, 32L * 1024 * 1024)
            val pushback = PushbackInputStream(stream, 2)
            val first = pushback.read()
            val second = pushback.read()
            // Bytes are pushed back in reverse order so first is read again first; a stream ending
            // early leaves -1, which is not pushed back.
            if (second >= 0) pushback.unread(second)
            if (first >= 0) pushback.unread(first)
            // gzip magic bytes
            val plain =
                if (first == 0x1f && second == 0x8b) GZIPInputStream(pushback) else pushback
            Limited(started, plain, 96L * 1024 * 1024).use { xml ->
                EpgDatabase(context, databaseName).use { database ->
                    database.replace(id, xml) { channels ->
                        val source = SearchSource(provider)
                        try {
                            source.epgMappings(channels)
                        } catch (failure: ProviderFailure) {
                        } finally { source.cancel() }
                    }
                }
            }
            // Runs only after replace returned, so a failed import never signals a guide change.
            GuideConfiguration.bump(context)
        } catch (error: SSLException) {
            throw ProviderFailure("The EPG HTTPS connection could not be verified.")
        } catch (error: Exception) {
            throw ProviderFailure(
                (error as? ProviderFailure)?.message
                    ?: "EPG update failed. Check the XMLTV URL, HTTP permission and storage. Previous guide retained."
            )
        } finally { connection.disconnect() }
    }

    // Stream that fails once the byte count or the elapsed time since start exceeds its limits
    private class Limited(
        private val started: Long,
        input: InputStream,
        private val max: Long
    ) : FilterInputStream(input) {
        var size = 0L
        fun checkSize(n: Int) {
            size += n
            // 90_000_000_000 ns is 90 seconds, measured from the shared start time and checked on
            // every counted read.
            if (size > max || System.nanoTime() - started >= 90_000_000_000L)
                throw IllegalArgumentException(
                    "EPG source exceeds the size/time limit; previous guide retained."
                )
        }
        /**
         * End of stream (-1) is not counted; each real byte adds 1.
         */
        override fun read() = super.read().also { if (it >= 0) checkSize(1) }
        override fun read(b: ByteArray, o: Int, l: Int) =
            `in`.read(b, o, l).also { if (it > 0) checkSize(it) }
    }
}
