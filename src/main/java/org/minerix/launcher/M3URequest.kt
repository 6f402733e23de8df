/*
 * Downloads a provider's M3U playlist over HTTP(S) and passes it to M3UCatalog.update, unless the
 * stored snapshot is still fresh. ensure takes the provider's catalog lock, then importPlaylist
 * checks freshness, follows redirects by hand and streams the body through a byte- and
 * time-limited wrapper. cancel may be called from another thread: it sets the volatile flag and
 * disconnects the live connection, and every loop and read checks that flag. Failures other than
 * interrupts become ProviderFailure with a user-facing message.
 */
package org.minerix.launcher

import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

internal class M3URequest(private val provider: Provider) {
    /**
     * Set only by cancel and never reset, so a cancelled request stays cancelled.
     */
    @Volatile var cancelled = false
        private set
    /**
     * Holds the connection in flight so that cancel can disconnect it and unblock a pending read;
     * it is cleared after each attempt.
     */
    @Volatile private var connection: HttpURLConnection? = null

    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    /**
     * Returns once an import has finished or been skipped, and throws InterruptedException if
     * cancelled or interrupted before the lock is obtained.
     */
    fun ensure(force: Boolean = false) {
        // One writer owns this provider's snapshot.
        val gate = M3UCatalog.lock(provider)
        // Poll for the lock so cancellation and interrupts stay responsive while waiting.
        while (!cancelled && !Thread.currentThread().isInterrupted) {
            if (gate.tryLock(200L, TimeUnit.MILLISECONDS)) {
                try {
                    importPlaylist(force)
                } finally {
                    gate.unlock()
                }
                return
            }
        }
        // Reached only when the wait loop ended through cancellation or interrupt.
        throw InterruptedException()
    }

    private fun importPlaylist(force: Boolean) {
        if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
        val age = System.currentTimeMillis() - M3UCatalog.loaded(provider)
        // A snapshot counts as fresh for 15 s when forced and 5 min otherwise; a negative age, as
        // after the clock moves back, always reloads. For example, an age of 20 000 ms skips the
        // download only without force.
        if (age >= 0L && age < (if (force) 15_000L else 300_000L) && M3UCatalog.matchesFormat(provider)) return
        var current = provider.server
        try {
            // Each pass makes one request and a redirect moves on to the next pass, so at most
            // four redirects are followed; a fifth redirect response ends in the "too many times"
            // failure.
            repeat(5) {
                if (cancelled) throw InterruptedException()
                val http = (URL(current).openConnection() as HttpURLConnection).also { connection = it }
                try {
                    if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
                    http.connectTimeout = 12_000
                    http.readTimeout = 15_000
                    // Disabled so that every hop passes through the HTTPS check below.
                    http.instanceFollowRedirects = false
                    http.useCaches = false
                    http.setRequestProperty("User-Agent", "KierStick/M3U")
                    http.setRequestProperty("Accept", "application/x-mpegURL, audio/x-mpegurl, text/plain, */*")
                    val status = http.responseCode
                    if (status in 300..399) {
                        // Redirects are followed manually; an HTTPS address is never downgraded to HTTP.
                        val next = M3UParser.address(http.getHeaderField("Location").orEmpty(), current, provider.allowHttp)
                            ?: throw ProviderFailure("The playlist redirected to an unsupported address.")
                        if (current.startsWith("https:") && !next.startsWith("https:"))
                            throw ProviderFailure("The playlist redirected from HTTPS to HTTP. Use its final HTTPS address.")
                        current = next
                        return@repeat
                    }
                    if (status != HttpURLConnection.HTTP_OK)
                        throw ProviderFailure(if (status in listOf(401, 403)) "Playlist access was denied. Check its URL or subscription." else "The playlist is unavailable. Try again later.")
                    var size = 0L
                    val started = System.nanoTime()
                    // Enforce the byte and time budgets while streaming.
                    val input = object : FilterInputStream(http.inputStream) {
                        private fun checkBytes(n: Int) {
                            size += n
                            if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
                            // 16_777_216 bytes is 16 MiB and 120_000_000_000 ns is two minutes,
                            // timed from when the status arrived.
                            if (size > 16_777_216L || System.nanoTime() - started > 120_000_000_000L)
                                throw ProviderFailure("The playlist exceeds the 16 MB or two-minute import limit.")
                        }
                        override fun read(): Int = super.read().also { checkBytes(if (it < 0) 0 else 1) }
                        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                            `in`.read(buffer, offset, length).also { checkBytes(it.coerceAtLeast(0)) }
                    }
                    input.bufferedReader(Charsets.UTF_8).use { reader ->
                        M3UCatalog.update(provider, reader, current) { !cancelled && !Thread.currentThread().isInterrupted }
                    }
                    return
                } finally {
                    // Runs on success, redirect and failure alike, so each hop's connection is
                    // closed before the next one opens.
                    http.disconnect()
                    connection = null
                }
            }
            throw ProviderFailure("The playlist redirected too many times.")
        } catch (e: ProviderFailure) { throw e
        } catch (e: InterruptedException) { throw e
        } catch (e: SSLException) { throw ProviderFailure("The playlist's HTTPS certificate could not be verified.")
        } catch (e: Exception) {
            throw ProviderFailure("Could not import this playlist. Check its address, connection and device storage. Your previous playlist is kept.")
        }
    }
}
