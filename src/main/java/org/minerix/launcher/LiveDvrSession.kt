/*
 * Keeps a rolling on-disk buffer of a provider's live stream as numbered MPEG-TS files plus a
 * local live.m3u8, and can copy the same segments into a recording. A single worker thread started
 * by start() runs run(), which calls hls() for m3u8 providers or transportStream() for a raw
 * transport stream. Both download through connect() and hand each finished file to publish(),
 * which feeds any active RecordingWriter, trims old segments and rewrites the playlist. Status
 * fields are volatile so other threads can read them, and changed() is invoked after they move.
 * recordLock orders recording start and stop against publishing, and close() cancels the worker by
 * disconnecting and interrupting it.
 */
package org.minerix.launcher

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.ArrayDeque

class LiveDvrSession(
    val directory: File, val provider: Provider, val variant: ChannelVariant, val name: String,
    private val store: RecordingStore, private val bufferLimit: Long,
    private val stallSeconds: Int, private val changed: () -> Unit) {
    /**
     * Builds a new File on each access; publish() rewrites it while live, and run() writes a final
     * version with the end flag.
     */
    val playlist get() = File(directory, "live.m3u8")
    /**
     * Set by the first publish(); from then on connect() uses the stall-based read timeout and
     * recording is allowed.
     */
    @Volatile var ready = false
        private set
    @Volatile var ended = false
        private set
    @Volatile var unsupported = false
        private set
    @Volatile var rejected = false
        private set
    @Volatile var error: String? = null
        private set
    /**
     * Set only by close(); every download loop polls it so it can stop between reads.
     */
    @Volatile private var closed = false
    /**
     * Holds the request in flight so close() on another thread can disconnect it and unblock a
     * read that is waiting.
     */
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile var recording: RecordingWriter? = null
        private set
    /**
     * An elapsedRealtime value in milliseconds, read and written under recordLock.
     */
    private var recordingDeadline = 0L
    private val recordLock = Any()
    /**
     * Oldest segment first, touched only by the worker; bytes is the sum of their sizes.
     */
    private val segments = ArrayDeque<DvrSegment>()
    private var bytes = 0L
    /**
     * Number given to the next published segment and used in its file name s<sequence>.ts.
     */
    private var sequence = 0L
    /**
     * Counts trimmed segments that carried a discontinuity, passed to DvrManifest.render with the
     * segments that remain.
     */
    private var discontinuities = 0
    private var latestSegment: DvrSegment? = null
    private var lastAdvance = SystemClock.elapsedRealtime()
    private val worker = Thread({ run() }, "MineRix-live-buffer")
    /**
     * Throws if the directory cannot be made; a second call fails because a Thread can start only
     * once.
     */
    fun start() { check(directory.mkdirs() || directory.isDirectory); worker.start() }

    /**
     * Throws until the buffer is ready; while a recording runs, a call does nothing. With minutes
     * 0 the default is 60,000 ms, and with 500 it is 7,200,000 ms.
     */
    fun startRecording(quota: Long, minutes: Int, durationMs: Long = minutes.coerceIn(1, 120) * 60_000L) = synchronized(recordLock) {
        if (closed || ended || error != null || !ready) throw IOException("Wait for live TV to start before recording.")
        if (recording == null) {
            recording = store.begin(name, quota)
            try {
                // Seeds the recording with the segment already published, so it begins from the
                // current picture; on failure the recording is stopped as interrupted and the
                // error rethrown.
                latestSegment?.let { segment -> recording?.add(File(directory, segment.filename), segment) }
            } catch (error: Exception) { stopRecording("Unable to save the first segment.", true); throw error }
            // Without durationMs the duration is kept between 1 and 120 minutes.
            recordingDeadline = SystemClock.elapsedRealtime() + durationMs; changed()
        }
    }

    /**
     * Re-entrant lock, so publish() and run() can call this while holding it; with no recording it
     * only clears the field and calls changed().
     */
    fun stopRecording(message: String = "", interrupted: Boolean = false) = synchronized(recordLock) {
        recording?.stop(if (interrupted) "interrupted" else "completed", message); recording = null; changed()
    }

    /**
     * disconnect() breaks a blocked read and interrupt() wakes the Thread.sleep in hls(); run()
     * then deletes the directory.
     */
    fun close() { closed = true; connection?.disconnect(); worker.interrupt() }

    /** Closes and waits up to five seconds for the capture thread to end; true once it has. */
    fun awaitClosed(): Boolean { close(); worker.join(5_000); return !worker.isAlive }

    /**
     * Follows at most four responses by hand so every redirect hop is rechecked for scheme,
     * embedded credentials and the provider's http permission. Offset 100 with length 50 sends
     * bytes=100-149; a negative length sends no Range.
     */
    private fun connect(address: String, rangeOffset: Long = 0, rangeLength: Long = -1): HttpURLConnection {
        var url = URL(address)
        repeat(4) {
            if (closed) throw IOException("Cancelled")
            if (url.protocol !in listOf("http", "https") || url.userInfo != null ||
                (url.protocol == "http" && !provider.allowHttp)) throw DvrUnsupported()
            val candidate = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                // Once ready, stallSeconds is clamped to 5 to 30 seconds: 60 gives 30,000 ms and 2
                // gives 5,000 ms.
                readTimeout = if (ready) stallSeconds.coerceIn(5, 30) * 1000 else 30_000
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("User-Agent", "MineRix/0.9")
                if (rangeLength >= 0) setRequestProperty("Range", "bytes=$rangeOffset-${rangeOffset + rangeLength - 1}")
            }
            // Stored before responseCode blocks, so close() can abort the connect itself.
            connection = candidate
            val status = candidate.responseCode
            if (status in 300..399) {
                val location = candidate.getHeaderField("Location") ?: throw IOException("Stream redirect failed")
                // A relative Location is resolved against the current URL; return@repeat starts
                // the next hop.
                url = URL(url, location); candidate.disconnect(); return@repeat
            }
            // && binds tighter than ||, so a ranged request also fails unless the status is
            // exactly 206.
            if (status !in 200..299 || rangeLength >= 0 && status != 206) {
                candidate.disconnect()
                // run() turns DvrStreamRejected into the rejected flag and shows its message.
                if (status in listOf(401, 403, 404, 410)) throw DvrStreamRejected()
                throw IOException("Stream unavailable")
            }
            return candidate
        }
        throw IOException("Too many stream redirects")
    }

    /**
     * Buffers the whole body up to maximum bytes and returns it with the URL reached after
     * redirects, which hls() uses as the base for relative links.
     */
    private fun fetch(address: String, maximum: Int): Pair<ByteArray, String> {
        val http = connect(address)
        try {
            http.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(16_384)
                while (true) {
                    val count = input.read(buffer); if (count < 0) break
                    if (closed || output.size() + count > maximum) throw DvrUnsupported()
                    output.write(buffer, 0, count)
                }
                return output.toByteArray() to http.url.toString()
            }
        } finally { http.disconnect(); connection = null }
    }

    /**
     * Requires 285,212,672 free bytes (272 MiB) before each download. It writes to s<n>.part and
     * renames to s<n>.ts, so the playlist never names a half-written file; the finally delete only
     * removes a part left by failure.
     */
    private fun segment(address: String, offset: Long, length: Long): File {
        if (directory.usableSpace < 285_212_672) throw DvrUnsupported("Not enough storage for live pause. Free device storage or turn off the live buffer. Direct playback is available.")
        val output = File(directory, "s$sequence.ts"); val part = File(directory, "s$sequence.part"); val http = connect(address, offset, length)
        try {
            http.inputStream.use { input -> part.outputStream().use { target ->
                val buffer = ByteArray(32_768); var written = 0L
                while (true) {
                    val count = input.read(buffer); if (count < 0) break
                    written += count
                    // Caps one segment at 16 MiB and at half of bufferLimit, so a 20 MiB limit
                    // allows 10 MiB.
                    if (closed || written > 16_777_216 || written > bufferLimit / 2) throw DvrUnsupported()
                    target.write(buffer, 0, count)
                }
            }}
            if (part.length() == 0L || !part.renameTo(output)) throw IOException("Empty live segment")
            return output
        } finally { part.delete(); http.disconnect(); connection = null }
    }

    /**
     * Accepts durations from 0.01 to 120 seconds; the segment takes the current sequence and the
     * counter moves on for the next file name.
     */
    private fun publish(file: File, duration: Double, discontinuity: Boolean = false) {
        if (duration !in 0.01..120.0) throw DvrUnsupported()
        val segment = DvrSegment(sequence++, file.name, duration, file.length(), discontinuity)
        segments += segment; bytes += segment.bytes
        // Once the deadline passes, the recording ends as completed and this segment is not added
        // to it; a write failure stops it as interrupted.
        synchronized(recordLock) { latestSegment = segment; recording?.let { writer ->
            try {
                if (SystemClock.elapsedRealtime() >= recordingDeadline) stopRecording("Selected recording duration reached.")
                else writer.add(file, segment)
            } catch (_: Exception) { stopRecording("Recording stopped: storage is full or the recording limit was reached. The saved part is available.", true) }
        } }
        // Trim the oldest segments once the buffer exceeds its byte limit or ten minutes.
        val expired = mutableListOf<DvrSegment>()
        // Always keeps at least one segment, and the duration sum is recomputed after each
        // removal. With 4-second segments, the 151st segment brings the total to 604 s, so the
        // oldest is dropped.
        while (segments.size > 1 && (bytes > bufferLimit || segments.sumOf { it.duration } > 600.0)) {
            val oldest = segments.removeFirst(); bytes -= oldest.bytes; expired += oldest
            if (oldest.discontinuity) discontinuities++
        }
        // The playlist is rewritten before expired files are deleted, so it never lists a file
        // that is gone.
        DvrManifest.write(playlist, DvrManifest.render(segments.toList(), false, discontinuities = discontinuities))
        expired.forEach { File(directory, it.filename).delete() }
        ready = true; lastAdvance = SystemClock.elapsedRealtime(); changed()
    }

    private fun hls() {
        // seen is the last media sequence published (-1 before any), and address follows the final
        // URL of each fetch.
        var address = provider.stream(variant.id); var seen = -1L; var previousDiscontinuity = 0
        while (!closed) {
            val response = fetch(address, 1_048_576); address = response.second
            when (val playlist = HlsPlaylistParser().parse(Uri.parse(address), response.first.inputStream())) {
                is HlsMultivariantPlaylist -> {
                    // Separate audio renditions, subtitles and session keys are refused. The
                    // variant with the lowest positive bitrate at up to 1080 lines or unknown
                    // height is picked, with a zero bitrate ranking last; the loop then fetches
                    // that media playlist.
                    if (playlist.audios.any { it.url != null } || playlist.subtitles.isNotEmpty() || playlist.sessionKeyDrmInitData.isNotEmpty()) throw DvrUnsupported()
                    address = playlist.variants.filter { it.format.height <= 1080 || it.format.height == Format.NO_VALUE }
                        .minByOrNull { it.format.bitrate.takeIf { value -> value > 0 } ?: Int.MAX_VALUE }
                        ?.url?.toString() ?: throw DvrUnsupported()
                }
                is HlsMediaPlaylist -> {
                    if (playlist.protectionSchemes != null || playlist.segments.isEmpty() && playlist.hasEndTag) throw DvrUnsupported()
                    // On the first pass of a live playlist, start three segments behind the live edge.
                    val first = if (seen < 0 && !playlist.hasEndTag) (playlist.segments.size - 3).coerceAtLeast(0) else 0
                    for (index in first until playlist.segments.size) {
                        if (closed) break
                        val sequence = playlist.mediaSequence + index
                        // Skips segments already taken on an earlier poll of the same window.
                        if (sequence <= seen) continue
                        val item = playlist.segments[index]
                        if (item.initializationSegment != null || item.fullSegmentEncryptionKeyUri != null ||
                            item.drmInitData != null || item.hasGapTag) throw DvrUnsupported()
                        val target = segment(URL(URL(address), item.url).toString(), item.byteRangeOffset, item.byteRangeLength)
                        // Only MPEG-TS segments are supported; they begin with the 0x47 sync byte.
                        if (target.inputStream().use { it.read() } != 0x47) throw DvrUnsupported()
                        val discontinuityNumber = playlist.discontinuitySequence + item.relativeDiscontinuitySequence
                        // The first segment is never flagged; later ones are flagged when the
                        // sequence jumps or the discontinuity number changes.
                        val discontinuity = seen >= 0 && (sequence != seen + 1 || discontinuityNumber != previousDiscontinuity)
                        publish(target, item.durationUs / 1_000_000.0, discontinuity)
                        seen = sequence; previousDiscontinuity = discontinuityNumber
                    }
                    if (playlist.hasEndTag) { ended = true; break }
                    // Allowed silence is the larger of stallSeconds (30 before ready) and twice
                    // the target duration plus 2 s: a 6 s target with stallSeconds 10 gives
                    // max(10,000, 14,000) = 14,000 ms.
                    val quiet = listOf((if (ready) stallSeconds else 30) * 1000L, playlist.targetDurationUs / 1000 * 2 + 2000).max()
                    if (SystemClock.elapsedRealtime() - lastAdvance >= quiet) throw IOException("The live stream stopped responding.")
                    // Polls every half target duration within 500 to 2000 ms: 6 s gives 2000 and
                    // 0.6 s gives 500.
                    Thread.sleep(minOf(2000L, (playlist.targetDurationUs / 2000).coerceAtLeast(500)))
                }
                else -> throw DvrUnsupported()
            }
        }
    }

    private fun transportStream() {
        // Reads one continuous response as 188-byte packets and cuts files whenever pcr
        // timestamps, in milliseconds, advance 4000 since the current file began.
        val http = connect(provider.stream(variant.id)); val pcr = TsSegmentClock(); val tables = TsTables()
        var file = File(directory, "s$sequence.ts"); var output = file.outputStream().buffered(32_768)
        var start: Long? = null; var newest = 0L; var written = 0L; var nextSpaceCheck = 256L * 1024
        try {
            http.inputStream.buffered(32_768).use { input ->
                val packet = ByteArray(188)
                while (true) {
                    if (closed) break
                    var read = 0
                    // Fills the whole packet across short reads; end of stream leaves it partly
                    // filled.
                    while (read < packet.size) {
                        val count = input.read(packet, read, packet.size - read); if (count < 0) break; read += count
                    }
                    // Ending exactly on a packet boundary is a normal finish; a partial packet or
                    // a missing 0x47 sync byte is refused.
                    if (read == 0) break
                    if (read != packet.size || packet[0].toInt() != 0x47) throw DvrUnsupported()
                    tables.sample(packet)
                    val value = pcr.timestamp(packet)
                    if (value != null) {
                        newest = value
                        val first = start ?: value.also { start = it }
                        // Cut a new segment after about four seconds, starting it with the latest PAT/PMT tables.
                        if (value - first >= 4000 && written > 0) {
                            output.close(); publish(file, (value - first) / 1000.0)
                            file = File(directory, "s$sequence.ts"); output = file.outputStream().buffered(32_768); start = value; written = 0
                            tables.writeTo(output); nextSpaceCheck = 256L * 1024
                        }
                    }
                    // The 16 MiB cap applies to the current file, since written resets at each
                    // cut.
                    output.write(packet); written += packet.size; if (written > 16_777_216) throw DvrUnsupported()
                    // Every 256 KiB checks free space and the recording deadline, so a recording
                    // ends on time even before the next cut.
                    if (written >= nextSpaceCheck) {
                        nextSpaceCheck = written + 256L * 1024
                        if (directory.usableSpace < 256L * 1024 * 1024) throw DvrUnsupported("Not enough storage for the live buffer. Direct playback is available.")
                        synchronized(recordLock) { if (recording != null && SystemClock.elapsedRealtime() >= recordingDeadline) stopRecording("Selected recording duration reached.") }
                    }
                }
                output.close()
                val final = start
                // The tail file is published only if it holds data and spans positive time;
                // otherwise it is deleted.
                if (!closed && written > 0 && final != null && newest > final) publish(file, (newest - final) / 1000.0) else file.delete()
                ended = true
            }
        } finally { runCatching { output.close() }; http.disconnect(); connection = null }
    }

    private fun run() {
        try {
            // Removes every other directory beside this one before capture starts.
            directory.parentFile?.listFiles()?.filter { it.isDirectory && it != directory }?.forEach { it.deleteRecursively() }
            if (provider.format == "m3u8") hls() else transportStream()
            // A normal finish ends the recording and writes the playlist with the end flag, but
            // only if something was published.
            if (!closed) { stopRecording("Stream finished."); if (ready) DvrManifest.write(playlist, DvrManifest.render(segments.toList(), true, discontinuities = discontinuities)); changed() }
        }
        catch (_: InterruptedException) { } catch (problem: Exception) { if (!closed) {
            unsupported = problem is DvrUnsupported
            // A read timeout before the first segment counts as rejected.
            rejected = problem is DvrStreamRejected || problem is SocketTimeoutException && !ready
            // Only DvrUnsupported and DvrStreamRejected messages are shown; other failures get one
            // generic message.
            error = if (unsupported || problem is DvrStreamRejected) problem.message
            else "Live capture stopped. The stream or device storage is unavailable."
            stopRecording(error.orEmpty(), true)
            changed() } }
        finally { connection?.disconnect(); stopRecording(if (closed) "Recording was interrupted." else "", closed); if (closed) directory.deleteRecursively() }
    }
}
