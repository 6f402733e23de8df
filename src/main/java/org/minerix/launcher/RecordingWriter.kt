/*
 * Copies each incoming segment file into the recording folder, renumbering from zero. After every
 * copy it rewrites the still-open playlist and saves the updated totals. add throws once stop has
 * changed the status away from "recording".
 */
package org.minerix.launcher

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/** Copies source TS segments into a recording's playlist and enforces its storage limits. */
class RecordingWriter(private val store: RecordingStore, var item: SavedRecording, private val quota: Long, private var used: Long, private val free: () -> Long) {
    private val segments = arrayListOf<DvrSegment>()
    private var lastSequence = -1L

    @Synchronized @Throws(IOException::class)
    fun add(source: File, segment: DvrSegment) {
        check(item.status == "recording")
        // Repeated or older source sequences are dropped silently.
        if (segment.sequence <= lastSequence) return
        if (used + source.length() > quota || free() < source.length() + RecordingStore.RESERVE) throw IOException("Recording stopped: storage limit reached. The saved part is available in Recordings.")
        // Names follow the accepted count: the third accepted segment becomes part2.ts with
        // sequence 2.
        val relative = "part${segments.size}.ts"
        val target = File(store.directory(item.id), relative); val temporary = File(target.parentFile, "$relative.part")
        try {
            // Data goes to a .part file and is then renamed, so the playlist never names a
            // half-copied file; finally removes any temporary left behind.
            FileInputStream(source).use { input -> FileOutputStream(temporary).use { output -> input.copyTo(output, 32 * 1024) } }
            check(temporary.renameTo(target))
        } finally { temporary.delete() }
        val saved = segment.copy(sequence = segments.size.toLong(), filename = relative, bytes = target.length())
        segments += saved; used += saved.bytes; lastSequence = segment.sequence
        item = item.copy(seconds = item.seconds + saved.duration, bytes = item.bytes + saved.bytes)
        DvrManifest.write(store.playlist(item.id), DvrManifest.render(segments, ended = false, recording = true)); store.save(item)
    }

    @Synchronized
    fun stop(status: String = "completed", message: String = "") {
        if (item.status != "recording") return
        // With nothing copied, the recording ends as "failed" whatever status is passed, and later
        // calls return early.
        item = item.copy(status = if (segments.isEmpty()) "failed" else status, message = message)
        DvrManifest.write(store.playlist(item.id), DvrManifest.render(segments, ended = true, recording = true)); store.save(item)
    }
}
