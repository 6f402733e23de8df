/*
 * Caches the first page of a catalogue screen as one JSON file per key, named by the SHA-256 hex
 * of the key and written through AtomicFile. enqueue passes writes to a single background thread.
 * write encodes the data, decodes it again to check it, stores it and then prunes old files. read
 * checks the header, the age and every field limit, and returns null on any failure. One lock
 * shared by all instances serialises reads, writes and clear. clear raises a generation counter so
 * writes queued before it are dropped.
 */
package org.minerix.launcher

import android.os.Process
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Persistent cache for first catalogue pages, bounded to 512 KiB per file, 8 files and 2 MiB in total; writes run in the background and future, expired or malformed entries are rejected. */
class CombinedSnapshotStore(private val directory: File) {
  companion object {
    /**
     * The lock lives in the companion, so instances using different directories still serialise
     * against each other.
     */
    private val lock = Any(); private const val MAX_BYTES = 512 * 1024
    private const val MAX_TOTAL = 2 * 1024 * 1024; private const val MAX_FILES = 8; private const val MAX_AGE = 24L * 60 * 60 * 1000
    /**
     * Matches only names this store creates, plus AtomicFile's backup suffix, so pruning and clear
     * leave other files in the directory alone.
     */
    private val filename = Regex("[a-f0-9]{64}\\.json(?:\\.bak)?")
    /**
     * Raised only by clear and compared by queued writes. It is guarded by lock.
     */
    private var generation = 0L
    /**
     * Uses one worker with a queue of MAX_FILES tasks. When the queue is full, the oldest pending
     * write is reported and then discarded. The worker may exit after 30 idle seconds.
     */
    private val io = ThreadPoolExecutor(
      1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(MAX_FILES),
      { runnable -> Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); runnable.run() }, "Catalogue page cache").apply { isDaemon = true } },
      object : ThreadPoolExecutor.DiscardOldestPolicy() { override fun rejectedExecution(task: Runnable, executor: ThreadPoolExecutor) { CataloguePerf.event("snapshot.disk.write_queue_full"); super.rejectedExecution(task, executor) } },
    ).apply { allowCoreThreadTimeOut(true) }
    /**
     * Produces 64 lowercase hex characters, matching the filename pattern and the stored scope.
     */
    private fun hash(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
  }

  fun read(key: String, now: Long = System.currentTimeMillis()): CombinedScreenData? = synchronized(lock) { runCatching {
    val scope = hash(key); val raw = File(directory, "$scope.json")
    // Reads in 8 KiB chunks and fails as soon as the total would pass 512 KiB, so an oversized
    // file is never fully buffered.
    val bytes = AtomicFile(raw).openRead().use { input -> ByteArrayOutputStream().also { output -> val chunk = ByteArray(8 * 1024); while (true) { val count = input.read(chunk); if (count < 0) break; require(output.size() + count <= MAX_BYTES); output.write(chunk, 0, count) } }.toByteArray() }
    val value = JSONObject(String(bytes))
    // The stored scope must equal the hash of the requested key, so a file's content is tied to
    // its own name.
    if (value.getInt("version") != 1 || value.getString("scope") != scope) { CataloguePerf.event("snapshot.disk.header_rejected"); return@runCatching null }
    val age = now - value.getLong("time")
    // Both ends are inclusive. With time 1000 and now 500, age is -500, which is reported as
    // future. An age one millisecond over 24 hours is expired.
    if (age !in 0..MAX_AGE) { CataloguePerf.event(if (age < 0) "snapshot.disk.future" else "snapshot.disk.expired"); return@runCatching null }
    decode(value.getJSONObject("data")).also { require(it.page == 0); CataloguePerf.event("snapshot.disk.hit") }
  }.onFailure { CataloguePerf.event(if (it is FileNotFoundException) "snapshot.disk.key_miss" else "snapshot.disk.read_rejected") }.getOrNull() }

  fun enqueue(key: String, data: CombinedScreenData) {
    // The ticket is taken at enqueue time. If it is 3 and clear runs before the task does,
    // generation becomes 4 and the write is skipped.
    val ticket = synchronized(lock) { generation }
    io.execute { synchronized(lock) { if (ticket == generation) write(key, data) else CataloguePerf.event("snapshot.disk.write_invalidated") } }
  }

  /**
   * Pages other than 0 are ignored without any event. Failures are reported and not thrown.
   */
  fun write(key: String, data: CombinedScreenData, now: Long = System.currentTimeMillis()) = synchronized(lock) { if (data.page == 0) runCatching {
    // Decoding the encoded data applies the same limits read uses, so data that read would reject
    // is never written.
    val encoded = encode(data); decode(encoded)
    val bytes = JSONObject().put("version", 1).put("scope", hash(key)).put("time", now).put("data", encoded).toString().toByteArray()
    require(bytes.size <= MAX_BYTES)
    require(directory.isDirectory || directory.mkdirs())
    val file = AtomicFile(File(directory, "${hash(key)}.json")); val output = file.startWrite()
    // failWrite discards the partial write, so any earlier file for the key survives.
    try { output.write(bytes); file.finishWrite(output) } catch (error: Exception) { file.failWrite(output); throw error }
    // Files are walked newest first. For example, with nine 100 KiB files, only the ninth and
    // oldest is deleted because of the count limit.
    var total = 0L; var count = 0
    (directory.listFiles() ?: emptyArray()).filter { filename.matches(it.name) && !it.name.endsWith(".bak") }.sortedByDescending(File::lastModified).forEach {
      total += it.length(); count++
      if (total > MAX_TOTAL || count > MAX_FILES) AtomicFile(it).delete()
    }
    CataloguePerf.event("snapshot.disk.write")
  }.onFailure { CataloguePerf.event("snapshot.disk.write_rejected") } }

  /**
   * Also deletes backup files, and raises generation so that pending queued writes are skipped.
   */
  fun clear() = synchronized(lock) { generation++; CataloguePerf.event("snapshot.disk.clear"); (directory.listFiles() ?: emptyArray()).filter { filename.matches(it.name) }.forEach(File::delete) }

  private fun encodeRows(values: List<CombinedBrowseRow>) = JSONArray(values.map { row ->
    val result = row.result
    // A positional 12-element array. decodeRows reads it back by the same indexes.
    JSONArray(listOf(result.kind, result.key, result.id, result.name, result.image, result.extension, result.category, result.providerKey, result.providers, row.added, row.updated, row.rating))
  })
  private fun encode(value: CombinedScreenData) = JSONObject()
    .put("categories", JSONArray(value.categories.map { JSONArray(listOf(it.id, it.name)) })).put("rows", encodeRows(value.rows))
    .put("recent", encodeRows(value.recent)).put("rated", encodeRows(value.rated)).put("total", value.total).put("page", value.page).put("countries", JSONArray(value.countries))
  /**
   * Non-string values are rejected instead of converted, and each string is capped at 8192
   * characters.
   */
  private fun decodeText(value: JSONArray, index: Int) = (value.get(index) as? String ?: error("Invalid cache string")).also { require(it.length <= 8 * 1024) }
  private fun decodeRows(value: JSONObject, name: String, max: Int): List<CombinedBrowseRow> { val rows = value.getJSONArray(name); require(rows.length() <= max); return (0 until rows.length()).map { index ->
    val row = rows.getJSONArray(index); require(row.length() == 12); val kind = decodeText(row, 0); val key = decodeText(row, 1); val id = decodeText(row, 2)
    val providerKey = decodeText(row, 7); val providerCount = row.getInt(8)
    // Requires one of three kinds, a 64-hex-character provider key and 1 to 8 providers.
    require(kind in listOf("movie", "series", "live") && "[a-f0-9]{64}".toRegex().matches(providerKey) && providerCount in 1..8)
    require(key.isNotEmpty() && id.isNotEmpty())
    CombinedBrowseRow(SearchResult(kind, key, id, decodeText(row, 3), decodeText(row, 4), decodeText(row, 5), decodeText(row, 6), providerKey, providerCount), row.getLong(9), row.getLong(10), row.getDouble(11).also { require(it.isFinite()) })
  } }
  /**
   * Caps categories at 400 and countries at 100. total may be -1 or higher.
   */
  private fun decode(value: JSONObject): CombinedScreenData { val categories = value.getJSONArray("categories"); require(categories.length() <= 400); val countries = value.getJSONArray("countries"); require(countries.length() <= 100); val total = value.getInt("total"); val page = value.getInt("page"); require(total >= -1 && page == 0)
    // Row lists are capped at 30, 20 and 20. Each country code is capped at 32 characters.
    return CombinedScreenData((0 until categories.length()).map { val row = categories.getJSONArray(it); LiveCategory(decodeText(row, 0), decodeText(row, 1)) }, decodeRows(value, "rows", 30), decodeRows(value, "recent", 20), decodeRows(value, "rated", 20), total, page, "", (0 until countries.length()).map { countries.getString(it).also { code -> require(code.length <= 32) } })
  }
}
