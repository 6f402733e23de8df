/*
 * Stores backup JSON files in a "Backups" folder on external app storage, or on internal storage
 * when there is none. save checks that the bytes parse as JSON, keeps the folder under 100 listed
 * copies and writes through AtomicFile. files lists eligible copies newest first. Reads go through
 * the companion reader, which stops at 2 MiB.
 */
package org.minerix.launcher

import android.content.Context
import android.util.AtomicFile
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.UUID

class BackupTransferStore(context: Context) {
    val directory = File(context.getExternalFilesDir(null) ?: context.filesDir, "Backups")

    /**
     * Keeps only regular files whose canonical parent is the folder itself, with a ksbackup or
     * json extension in any case and a size of 1 byte to 2 MiB. Results are the newest 100.
     */
    fun files(): List<File> = directory.listFiles().orEmpty()
        .filter { it.isFile && it.canonicalFile.parentFile == directory.canonicalFile && it.extension.lowercase(Locale.ROOT) in setOf("ksbackup", "json") && it.length() in 1..(2L * 1024 * 1024) }
        .sortedByDescending { it.lastModified() }.take(100)
    /**
     * A file outside the folder fails the require with IllegalArgumentException.
     */
    fun read(file: File): JSONObject { require(file.canonicalFile.parentFile == directory.canonicalFile); return file.inputStream().use(Companion::read) }
    fun save(bytes: ByteArray): File {
        // The throwaway JSONObject rejects non-JSON before anything reaches disk.
        require(bytes.size in 1..(2 * 1024 * 1024)); JSONObject(String(bytes, Charsets.UTF_8)); check(directory.isDirectory || directory.mkdirs())
        check(files().size < 100) { "The transfer folder is full. Move or remove an exported copy first." }
        // The six UUID characters keep names distinct when two saves share a millisecond.
        val target = File(directory, "MineRix-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}.ksbackup")
        val atomic = AtomicFile(target); val stream = atomic.startWrite()
        // failWrite drops the partial write, and the original error is rethrown.
        try { stream.write(bytes); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
        return target
    }

    companion object {
        @Throws(IOException::class, JSONException::class)
        fun read(input: InputStream): JSONObject {
            val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
            // The limit is checked before appending, so exactly 2 MiB is accepted and one more
            // byte throws.
            while (true) { val count = input.read(buffer); if (count < 0) break; require(output.size() + count <= 2 * 1024 * 1024) { "Backup file is too large." }; output.write(buffer, 0, count) }
            return JSONObject(String(output.toByteArray(), Charsets.UTF_8))
        }
    }
}
