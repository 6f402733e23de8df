/*
 * Keeps small JSON snapshots of featured-card choices on disk, one file per key, named by the
 * SHA-256 hex of the key. read() loads a snapshot and returns null if anything is missing or
 * invalid. write() saves a snapshot, then trims older files. enqueue() and clear() run their work
 * on one shared background thread. The lock, the generation counter and the executor live in the
 * companion object, so every instance shares them. A clear() therefore cancels writes that were
 * queued earlier by any instance.
 */
package org.minerix.launcher

import android.os.Process
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class FeaturedSnapshotStore(private val directory: File) {
    fun read(key: String, now: Long = System.currentTimeMillis()): List<CombinedFeatureChoice?>? = synchronized(lock) {
        runCatching {
            // The file name is hashed the same way as the scope checked below. Any key maps to a
            // fixed 64-hex-character name that the pruning regex recognises.
            val file = File(directory, "${hash(key)}.json")
            val bytes = AtomicFile(file).openRead().use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    // Fails as soon as the file would exceed 128 KiB. runCatching turns that into
                    // a null result instead of reading the whole file.
                    require(output.size() + count <= MAX_BYTES)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            // The stored scope must equal the hash of the requested key. A file whose contents do
            // not match the key is rejected.
            require(root.getInt("version") == 1 && root.getString("scope") == hash(key))
            // Snapshots older than a day (or from the future) are ignored.
            require(now - root.getLong("time") in 0..86_400_000L)
            FeaturedSnapshotCodec.decode(root.getJSONArray("cards"))
        }.getOrNull()
    }

    fun enqueue(key: String, choices: List<CombinedFeatureChoice?>) {
        // Records the generation at the time of the request. If clear() bumps it before the job
        // runs, the job skips the write.
        val ticket = synchronized(lock) { generation }
        io.execute { synchronized(lock) { if (ticket == generation) write(key, choices) } }
    }

    fun write(key: String, choices: List<CombinedFeatureChoice?>, now: Long = System.currentTimeMillis()) = synchronized(lock) {
        runCatching {
            val bytes = JSONObject()
                .put("version", 1)
                .put("scope", hash(key))
                .put("time", now)
                .put("cards", FeaturedSnapshotCodec.encode(choices))
                .toString()
                .toByteArray(Charsets.UTF_8)
            // Uses the same 128 KiB cap as read(), so an oversized snapshot is never written.
            require(bytes.size <= MAX_BYTES)
            require(directory.isDirectory || directory.mkdirs())
            val file = AtomicFile(File(directory, "${hash(key)}.json"))
            // AtomicFile writes to a temporary stream. finishWrite commits it, and failWrite
            // discards it, so an error leaves the previous snapshot in place.
            val stream = file.startWrite()
            try {
                stream.write(bytes)
                file.finishWrite(stream)
            } catch (error: Exception) {
                file.failWrite(stream)
                throw error
            }
            // Keep only the newest snapshots within the file count and total size limits.
            directory.listFiles().orEmpty().filter { it.name.matches(filename) && !it.name.endsWith(".bak") }
                .sortedByDescending { it.lastModified() }
                .fold(0L to 0) { (bytes, count), file ->
                    val nextBytes = bytes + file.length()
                    val nextCount = count + 1
                    if (nextCount > MAX_FILES || nextBytes > MAX_TOTAL_BYTES) AtomicFile(file).delete()
                    nextBytes to nextCount
                }
        }
        // Any failure inside runCatching is dropped, and the caller always gets Unit.
        Unit
    }

    fun clear() {
        synchronized(lock) { generation += 1 }
        io.execute {
            synchronized(lock) {
                // Unlike the pruning pass, this also matches .bak files, so backups are removed
                // too.
                directory.listFiles().orEmpty().filter { it.name.matches(filename) }.forEach { AtomicFile(it).delete() }
            }
        }
    }

    companion object {
        private const val MAX_BYTES = 128 * 1024
        private const val MAX_FILES = 4
        /**
         * The total is 4 × 128 KiB = 524,288 bytes.
         */
        private const val MAX_TOTAL_BYTES = MAX_BYTES * MAX_FILES.toLong()
        private val filename = Regex("[a-f0-9]{64}\\.json(?:\\.bak)?")
        private val lock = Any()
        private var generation = 0L
        /**
         * Single worker thread, at most eight queued jobs. When the queue is full, the oldest
         * waiting job is dropped for the new one. The idle thread exits after 30 seconds.
         */
        private val io = ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(8),
            { job -> Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); job.run() }, "Featured snapshot").apply { isDaemon = true } },
            ThreadPoolExecutor.DiscardOldestPolicy()
        ).apply { allowCoreThreadTimeOut(true) }

        private fun hash(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
