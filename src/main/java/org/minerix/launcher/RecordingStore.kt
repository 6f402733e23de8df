/*
 * Keeps recordings under root, one folder per UUID id holding recording.json and recording.m3u8.
 * Every metadata read and write takes one lock shared by all stores, and because it is reentrant,
 * list can call read and save while holding it. begin checks space, saves an entry marked
 * "recording" and returns a RecordingWriter. list later turns such entries left from a closed
 * session into "interrupted".
 */
package org.minerix.launcher

import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

/** Stores saved recordings, one directory per recording id. */
class RecordingStore(val root: File) {
    init { check(root.mkdirs() || root.isDirectory) }

    /**
     * Throws IllegalArgumentException unless id is 36 characters of lowercase hex or dashes, as
     * UUID.toString gives, and its canonical folder sits directly under root, so an id such as
     * "../x" is refused.
     */
    fun directory(id: String) = File(root, id).also { require(id.matches(Regex("[a-f0-9-]{36}"))); require(it.canonicalFile.parentFile == root.canonicalFile) }
    fun playlist(id: String) = File(directory(id), "recording.m3u8")

    fun save(recording: SavedRecording) = synchronized(lock) {
        val folder = directory(recording.id); check(folder.mkdirs() || folder.isDirectory)
        val json = JSONObject().put("id", recording.id).put("name", recording.name.take(200)).put("started", recording.started)
            .put("seconds", recording.seconds).put("bytes", recording.bytes).put("status", recording.status)
            .put("message", recording.message.take(200))
        DvrManifest.write(File(folder, "recording.json"), json.toString())
    }

    /**
     * Any failure, including a malformed id or bad JSON, yields null; metadata files over 8192
     * bytes are skipped unread.
     */
    fun read(id: String): SavedRecording? = synchronized(lock) { runCatching {
        val file = File(directory(id), "recording.json"); if (!file.isFile || file.length() > 8192) return null
        with(JSONObject(file.readText())) { SavedRecording(id, optString("name").take(200), optLong("started"), optDouble("seconds", 0.0), optLong("bytes"), optString("status"), optString("message").take(200)) }
    }.getOrNull() }

    fun list(activeId: String? = null, recover: Boolean = true): List<SavedRecording> = synchronized(lock) {
        root.listFiles().orEmpty().filter { it.isDirectory && it.name.matches(Regex("[a-f0-9-]{36}")) }.mapNotNull { dir ->
            read(dir.name)?.let { item ->
                if (recover && item.status == "recording" && item.id != activeId) {
                    val playlist = playlist(item.id)
                    if (playlist.isFile && playlist.length() < 2 shl 20 && "#EXT-X-ENDLIST" !in playlist.readText()) DvrManifest.write(playlist, playlist.readText() + "#EXT-X-ENDLIST\n")
                    item.copy(status = "interrupted", message = "Recording stopped when the app or device closed.").also { save(it) }
                } else item
            }
        }.sortedByDescending { it.started }
    }

    /**
     * Counts every file under root, including metadata and leftover .part files; it is not locked
     * itself, but begin calls it under the lock.
     */
    fun usedBytes() = root.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    fun delete(id: String, activeId: String?) = synchronized(lock) {
        require(id != activeId) { "Stop this recording before deleting it." }
        val dir = directory(id); check(!dir.exists() || dir.deleteRecursively()) { "Could not delete this recording." }
    }

    @Throws(IOException::class)
    fun begin(name: String, quota: Long, free: () -> Long = { root.usableSpace }): RecordingWriter = synchronized(lock) {
        // Needs usage below quota and at least RESERVE plus 16 MiB (272 MiB in all) free before
        // starting.
        val used = usedBytes(); if (used >= quota || free() < RESERVE + (16L shl 20)) throw IOException("Not enough recording space. Delete an old recording or free device storage.")
        val item = SavedRecording(UUID.randomUUID().toString(), name, System.currentTimeMillis(), 0.0, 0, "recording")
        save(item); RecordingWriter(this, item, quota, used, free)
    }

    companion object {
        const val RESERVE = 256L shl 20
        private val lock = Any()
    }
}
