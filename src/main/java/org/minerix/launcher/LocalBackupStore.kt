/*
 * Keeps up to ten backups on this device, in app-private storage apart from the portable copies of
 * BackupTransferStore. With a password a backup is a BackupFormat envelope ("MineRix local
 * backup"). Without one it is sealed with a key of this app install held in the Android Keystore,
 * as SubdlKeyStore keeps its key: {format "MineRix device backup", v 1, iv, data}, so it restores
 * without a password here and nowhere else. Files are written through AtomicFile and read with the
 * 2 MiB cap of BackupTransferStore; every unlocked snapshot passes BackupSnapshot.validate.
 */
package org.minerix.launcher

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONObject

class LocalBackupStore(context: Context) {
    private val directory = File(context.applicationContext.filesDir, "local-backups")
    private val alias = "minerix.backup.v1"

    private fun inside(file: File) = require(file.canonicalFile.parentFile == directory.canonicalFile)

    /** Newest first: regular files of this folder with the backup extension, 1 byte to 2 MiB. */
    fun files(): List<File> = directory.listFiles().orEmpty()
        .filter { it.isFile && it.canonicalFile.parentFile == directory.canonicalFile && it.extension == "ksbackup" && it.length() in 1..BackupFormat.MAX_BYTES.toLong() }
        .sortedByDescending { it.lastModified() }

    fun save(snapshot: JSONObject, password: CharArray?): File {
        BackupSnapshot.validate(snapshot)
        check(files().size < 10) { "Ten backups are already saved on this device. Delete one before creating another." }
        val envelope = if (password != null) BackupFormat.encrypt(snapshot, password) else {
            val (iv, data) = SecurePreference.seal(alias, snapshot.toString().toByteArray(Charsets.UTF_8))
            JSONObject().put("format", FORMAT).put("v", 1).put("iv", CloudCrypto.b64(iv)).put("data", CloudCrypto.b64(data))
        }
        val bytes = envelope.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= BackupFormat.MAX_BYTES) { "Backup metadata is too large." }
        check(directory.isDirectory || directory.mkdirs())
        val target = File(directory, "MineRix-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}.ksbackup")
        val atomic = AtomicFile(target); val stream = atomic.startWrite()
        try { stream.write(bytes); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
        return target
    }

    fun read(file: File): JSONObject { inside(file); return file.inputStream().use(BackupTransferStore::read) }

    fun delete(file: File) { inside(file); check(file.delete()) }

    fun unlock(envelope: JSONObject, password: CharArray): JSONObject =
        BackupFormat.decrypt(envelope, password).also(BackupSnapshot::validate)

    /** Opens a password-less backup; one made by another device or install cannot be opened here. */
    fun unlock(envelope: JSONObject): JSONObject {
        val text = try {
            require(envelope.getString("format") == FORMAT && envelope.getInt("v") == 1)
            String(SecurePreference.open(alias, CloudCrypto.bytes(envelope.getString("iv")), CloudCrypto.bytes(envelope.getString("data"))), Charsets.UTF_8)
        } catch (_: Exception) {
            throw IllegalStateException("This backup belongs to another device or app installation. Restore a password-protected or portable copy instead.")
        }
        return JSONObject(text).also(BackupSnapshot::validate)
    }

    private companion object {
        const val FORMAT = "MineRix device backup"
    }
}
