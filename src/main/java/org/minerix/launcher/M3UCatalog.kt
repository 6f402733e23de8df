/*
 * Keeps each M3U provider's parsed playlist: one snapshot per playlist address, held in memory and
 * saved as JSON under no-backup storage so it survives a restart. update parses through
 * M3UParser.read and swaps the snapshot in only after the whole playlist was read and saved, so a
 * failed or cancelled import keeps the previous playlist. The read side serves categories (group
 * titles), items, index records, EPG ids, metadata and media addresses of that snapshot.
 */
package org.minerix.launcher

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.Reader
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

internal object M3UCatalog {
    private class Snapshot(val time: Long, val format: String, val allowHttp: Boolean, val entries: List<M3UParser.Entry>) {
        val byId = entries.associateBy { it.id }
    }

    @Volatile private var directory: File? = null
    private val locks = ConcurrentHashMap<String, ReentrantLock>()
    // Snapshots in use, most recently read last; at most eight stay in memory, the rest reload
    // from disk when asked for again.
    private val snapshots = object : LinkedHashMap<String, Snapshot>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Snapshot>?) = size > 8
    }

    fun initialize(context: Context) {
        directory = File(context.applicationContext.noBackupFilesDir, "m3u-catalog")
    }

    private fun key(provider: Provider) = MessageDigest.getInstance("SHA-256")
        .digest(provider.server.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** One writer per playlist address; readers do not take it. */
    fun lock(provider: Provider): Lock = locks.getOrPut(key(provider)) { ReentrantLock() }

    /** When the stored playlist was imported, 0 when there is none. */
    fun loaded(provider: Provider): Long = snapshot(provider)?.time ?: 0L

    /** Whether the stored playlist was parsed with the provider's current format and HTTP option. */
    fun matchesFormat(provider: Provider): Boolean =
        snapshot(provider)?.let { it.format == provider.format && it.allowHttp == provider.allowHttp } == true

    fun update(provider: Provider, reader: Reader, base: String, valid: () -> Boolean) {
        val entries = LinkedHashMap<String, M3UParser.Entry>()
        M3UParser.read(reader, base, provider.allowHttp, provider.format == "m3u-vod") { entry ->
            if (!valid()) throw InterruptedException()
            entries.putIfAbsent(entry.id, entry)
        }
        if (!valid()) throw InterruptedException()
        val snapshot = Snapshot(System.currentTimeMillis(), provider.format, provider.allowHttp, entries.values.toList())
        val key = key(provider)
        // Saved before it replaces the one in memory, so a failed write leaves both as they were.
        directory?.let { save(it, key, snapshot) }
        synchronized(snapshots) { snapshots[key] = snapshot }
    }

    fun categories(provider: Provider, kind: String): List<LiveCategory> =
        entries(provider, kind).map { it.group }.distinct().map { LiveCategory(it, it) }

    fun items(provider: Provider, kind: String, category: String?): List<CatalogItem> =
        entries(provider, kind, category).map { CatalogItem(it.id, it.name, it.kind, it.image, extension(it)) }

    fun read(provider: Provider, kind: String, category: String?, accept: (SearchRecord) -> Unit) {
        entries(provider, kind, category).forEach { accept(SearchRecord(it.id, it.name, it.image, extension(it), it.group)) }
    }

    fun epgMappings(provider: Provider, accept: (streamId: String, epgId: String) -> Unit) {
        entries(provider, "live").forEach { if (it.epgId.isNotBlank()) accept(it.id, it.epgId) }
    }

    /** The playlist's own details of one entry, under the names provider info uses. */
    fun metadata(provider: Provider, id: String): JSONObject {
        val entry = entry(provider, id)
        return JSONObject().put("name", entry.name).put("movie_image", entry.image)
            .apply { if (entry.duration > 0) put("duration_secs", entry.duration) }
    }

    /** The entry's address, plus its catch-up attributes for live channels that have them. */
    fun media(provider: Provider, id: String, kind: String): JSONObject {
        val entry = entry(provider, id).takeIf { it.kind == kind } ?: throw missing()
        return JSONObject().put("url", entry.url)
            .apply { if (entry.catchup.isNotEmpty()) put("catchup", JSONObject(entry.catchup)) }
    }

    private fun missing() = ProviderFailure("This playlist entry is no longer available. Refresh the playlist.")

    private fun entry(provider: Provider, id: String) = snapshot(provider)?.byId?.get(id) ?: throw missing()

    private fun entries(provider: Provider, kind: String, category: String? = null): List<M3UParser.Entry> =
        snapshot(provider)?.entries.orEmpty().filter { it.kind == kind && (category == null || it.group == category) }

    // The container type named by the address's file name, "mp4" when it names none.
    private fun extension(entry: M3UParser.Entry) =
        ContentJson.extension(entry.url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', ""))

    private fun snapshot(provider: Provider): Snapshot? {
        val key = key(provider)
        synchronized(snapshots) { snapshots[key]?.let { return it } }
        val file = directory?.let { File(it, "$key.json") }?.takeIf { it.isFile } ?: return null
        // A missing or unreadable file counts as no playlist.
        val loaded = runCatching { load(AtomicFile(file).readFully()) }.getOrNull() ?: return null
        return synchronized(snapshots) { snapshots.getOrPut(key) { loaded } }
    }

    private fun save(directory: File, key: String, snapshot: Snapshot) {
        val rows = JSONArray()
        snapshot.entries.forEach {
            rows.put(JSONArray().put(it.id).put(it.name).put(it.group).put(it.image).put(it.url).put(it.kind)
                .put(it.duration).put(JSONObject(it.headers)).put(it.epgId).put(JSONObject(it.catchup)))
        }
        val bytes = JSONObject().put("version", 1).put("time", snapshot.time).put("format", snapshot.format)
            .put("allowHttp", snapshot.allowHttp).put("entries", rows).toString().toByteArray(Charsets.UTF_8)
        check(directory.isDirectory || directory.mkdirs())
        val file = AtomicFile(File(directory, "$key.json"))
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    private fun load(bytes: ByteArray): Snapshot {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        require(root.getInt("version") == 1)
        val rows = root.getJSONArray("entries")
        fun strings(value: JSONObject) = value.keys().asSequence().associateWith { value.getString(it) }
        val entries = (0 until rows.length()).map { index ->
            val row = rows.getJSONArray(index)
            M3UParser.Entry(row.getString(0), row.getString(1), row.getString(2), row.getString(3), row.getString(4),
                row.getString(5), row.getLong(6), strings(row.getJSONObject(7)), row.getString(8), strings(row.getJSONObject(9)))
        }
        return Snapshot(root.getLong("time"), root.getString("format"), root.getBoolean("allowHttp"), entries)
    }
}
