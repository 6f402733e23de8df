/*
 * Keeps downloaded subtitles in one directory under a total byte limit, naming each file by a
 * SHA-256 of owner and id. A .owner marker ties the files to one owner: activate clears them when
 * the marker differs, and get and put refuse to work until it matches. Every public call
 * synchronizes on one lock that all instances share. put evicts the payloads with the oldest
 * modification time first, and get refreshes a hit's time, so eviction follows least-recently-used
 * order.
 */
package org.minerix.launcher

import java.io.File
import java.security.MessageDigest

class SubtitleCache(
    private val directory: File,
    private val owner: String,
    private val limit: Long = 20L * 1024L * 1024L,
) {
    companion object {
        private val lock = Any()
        /**
         * Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives a
         * 64-character file name.
         */
        fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    fun activate() = synchronized(lock) {
        directory.mkdirs()
        val identity = File(directory, ".owner")
        if (identity.readTextOrEmpty() != owner) {
            // Deletes every file, including the old marker, before the new owner's marker is
            // written.
            clearFiles()
            identity.writeText(owner)
        }
    }

    private fun File.readTextOrEmpty() = if (isFile) readText().take(100) else ""
    private fun owns(): Boolean = File(directory, ".owner").readTextOrEmpty() == owner
    private fun payloads(): List<File> =
        directory.listFiles().orEmpty().filter { it.isFile && it.name != ".owner" }

    fun size(): Long = synchronized(lock) { payloads().sumOf(File::length) }
    fun clear() = synchronized(lock) { clearFiles(); if (directory.isDirectory) File(directory, ".owner").writeText(owner) }

    private fun clearFiles() {
        directory.listFiles().orEmpty().filter(File::isFile).forEach {
            if (!it.delete()) throw SubtitleFailure("Could not clear a downloaded subtitle. Try again.")
        }
    }

    fun get(id: String): File? = synchronized(lock) {
        if (!owns()) return null
        val name = hash("$owner|$id")
        // Tries srt, then vtt, and accepts only files from 1 byte to 2 MiB; touching a hit marks
        // it as recently used.
        listOf("srt", "vtt").map { File(directory, "$name.$it") }
            .firstOrNull { it.isFile && it.length() in 1L..2097152L }
            ?.also { it.setLastModified(System.currentTimeMillis()) }
    }

    fun put(id: String, document: SubtitleDocument): File = synchronized(lock) {
        if (!owns()) throw SubtitleFailure("The subtitle account changed. Search again with the current key.")
        val bytes = document.bytes()
        if (document.extension !in listOf("srt", "vtt")) throw SubtitleFailure("Unsupported subtitle format.")
        if (bytes.size > 2097152 || bytes.size > limit) throw SubtitleFailure("This subtitle is too large to cache.")
        get(id)?.let { return it }
        var used = payloads().sumOf(File::length)
        // Evict least recently used files until the new subtitle fits.
        payloads().sortedBy(File::lastModified).forEach { file ->
            if (used + bytes.size <= limit) return@forEach
            val before = file.length()
            if (!file.delete()) throw SubtitleFailure("Could not make room in the subtitle cache.")
            used -= before
        }
        if (used + bytes.size > limit) throw SubtitleFailure("Could not make room in the subtitle cache.")
        val stem = hash("$owner|$id")
        val temporary = File(directory, "$stem.part")
        val destination = File(directory, "$stem.${document.extension}")
        // The bytes go to a .part file that is then renamed, so a failed write never leaves a
        // partial file under the final name.
        try {
            temporary.writeBytes(bytes)
            if (!temporary.renameTo(destination)) throw SubtitleFailure("Could not save the downloaded subtitle.")
        } finally { temporary.delete() }
        destination
    }
}
