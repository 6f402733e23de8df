/*
 * render checks every segment before building any text, so a bad filename or duration throws
 * IllegalArgumentException and produces nothing. write then saves that text to a sibling .new file
 * and moves it over the destination, atomically where the platform allows.
 */
package org.minerix.launcher

import android.os.Build
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import kotlin.math.ceil

/** Builds live and completed HLS playlists for recordings and writes them to disk. */
object DvrManifest {
    fun render(
        segments: List<DvrSegment>,
        ended: Boolean,
        recording: Boolean = false,
        discontinuities: Int = 0
    ): String {
        require(segments.all { it.filename.matches(Regex("[a-zA-Z0-9_-]+\\.ts")) })
        require(segments.all {
            !it.duration.isInfinite() && !it.duration.isNaN() && it.duration in 0.01..120.0
        })
        // Target duration is the longest segment rounded up: durations 4.2 and 6.001 give 7, and
        // an empty list gives 4.
        val target = ceil(segments.maxOfOrNull { it.duration } ?: 4.0).toInt().coerceAtLeast(1)
        return buildString {
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:3")
            appendLine("#EXT-X-TARGETDURATION:$target")
            // Recordings always start at sequence 0. Otherwise the first segment's sequence is
            // used, or 0 when the list is empty.
            appendLine("#EXT-X-MEDIA-SEQUENCE:${if (recording) 0L else segments.firstOrNull()?.sequence ?: 0L}")
            if (discontinuities > 0) appendLine("#EXT-X-DISCONTINUITY-SEQUENCE:$discontinuities")
            // EVENT marks an in-progress recording whose playlist only grows, and it is left out
            // once the recording has ended.
            if (recording && !ended) appendLine("#EXT-X-PLAYLIST-TYPE:EVENT")
            segments.forEach { segment ->
                if (segment.discontinuity) appendLine("#EXT-X-DISCONTINUITY")
                // Locale.ROOT keeps a dot as the decimal separator, so 6.0 renders as 6.000.
                appendLine("#EXTINF:${"%.3f".format(Locale.ROOT, segment.duration)},")
                appendLine(segment.filename)
            }
            if (ended) appendLine("#EXT-X-ENDLIST")
        }
    }

    fun write(file: File, value: String) {
        val temp = File(file.parentFile, "${file.name}.new")
        temp.writeText(value)
        // Before API 26, java.nio.file is unavailable, so File.renameTo is used instead and a
        // false result becomes an exception.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                if (!temp.renameTo(file)) {
                    throw IllegalStateException("Could not atomically update recording metadata.")
                }
            } finally {
                temp.delete()
            }
            return
        }
        try {
            Files.move(
                temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            temp.delete()
        }
    }
}
