/*
 * The resource method sends the playlist path to manifest and serves any other path as a segment
 * file beside the playlist. Manifest rereads the playlist on each request and gives each newly
 * seen segment a start time that follows on from the previous one. The times map and the end clock
 * persist across requests, so a segment keeps its stamp while the playlist rolls forward.
 */
package org.minerix.launcher

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Serves a local HLS playlist and its segments, stamping each segment with a program date-time. */
internal class MirrorLive(private val playlist: File) : MirrorContent {
    override val path = "/live.m3u8"
    /**
     * Maps segment name to its start time in epoch milliseconds, in insertion order, so the first
     * key is the oldest segment.
     */
    private val times = LinkedHashMap<String, Long>()
    /**
     * Start time to give the next newly seen segment; each new segment's duration moves it
     * forward.
     */
    private var end = System.currentTimeMillis()

    @Synchronized
    private fun manifest(): ByteArray {
        require(playlist.isFile && playlist.length() <= 1_048_576)
        val lines = playlist.readLines()
        val entries = buildList {
            var seconds = 0.0
            lines.forEach {
                // Remembers the duration from an EXTINF tag so that the next matching segment line
                // is paired with it.
                if (it.startsWith("#EXTINF:")) seconds = it.substringAfter(':').substringBefore(',').toDouble()
                else if (it.matches(Regex("s[0-9]+\\.ts"))) add(it to seconds)
            }
        }
        // On the first call the whole playlist is placed in the past, so it ends now: for segments
        // of 4 and 6 seconds, the first is stamped now minus 10000 ms and the second now minus
        // 6000 ms.
        if (times.isEmpty()) end = System.currentTimeMillis() - (entries.sumOf { it.second } * 1000).toLong()
        entries.forEach { (name, seconds) ->
            if (name !in times) {
                times[name] = end
                end += (seconds * 1_000).toLong()
            }
        }
        // Drops the oldest stamped segments once more than 1000 are held.
        while (times.size > 1_000) times.remove(times.keys.first())
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Puts a program date-time tag before each line that names a stamped segment and leaves
        // every other line as it was.
        return lines.joinToString("\n") { name ->
            times[name]?.let { "#EXT-X-PROGRAM-DATE-TIME:${format.format(Date(it))}\n$name" } ?: name
        }.toByteArray()
    }

    /**
     * The opener skips the first position bytes of the manifest snapshot, so reads that resume
     * part way through see the same bytes.
     */
    override fun resource(path: String) = if (path == this.path) manifest().let { bytes ->
        MirrorContent.Resource(bytes.size.toLong(), "application/vnd.apple.mpegurl") { position ->
            ByteArrayInputStream(bytes, position.toInt(), bytes.size - position.toInt())
        }
    } else {
        // Only names like /s12.ts are accepted, so the path cannot step outside the playlist
        // directory.
        require(path.matches(Regex("/s[0-9]+\\.ts")))
        val file = File(playlist.parentFile, path.removePrefix("/"))
        require(file.isFile && file.length() in 1..(16 * 1024 * 1024).toLong())
        // Each open starts a new stream and seeks its channel to the requested offset.
        MirrorContent.Resource(file.length(), "video/mp2t") { position -> FileInputStream(file).apply { channel.position(position) } }
    }

    override fun close() {}
}
