/*
 * Mirrors a remote video over HTTP range requests into a small on-disk cache of fixed-size blocks
 * and serves it as one seekable resource. resource() first fetches block 0 to learn the total
 * size, then hands out streams whose reads go through block(). block() returns a cached block file
 * or copies the block from the single upstream connection, calling connect() again only when the
 * stream is not already at that block's start. Every shared field is guarded by lock, and close()
 * sets closed, drops the connection and deletes the cached block files.
 */
package org.minerix.launcher

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Size of one cached block of the upstream file, in bytes
private const val BLOCK = 524_288L

class MirrorVod(private val url: String, private val allowHttp: Boolean, private val directory: File, extension: String) : MirrorContent {
    override val path = "/media." + ContentJson.extension(extension)
    private val lock = Any()
    // Access-ordered, so the least recently used block is evicted first
    private val blocks = LinkedHashMap<Long, File>(64, .75f, true)
    @Volatile private var http: HttpURLConnection? = null
    private var stream: InputStream? = null
    /**
     * Upstream byte position of stream, or -1 while disconnected; block() reuses the open stream
     * only when this equals the wanted block's start.
     */
    private var offset = -1L
    @Volatile private var closed = false
    @Volatile private var openedConnections = 0
    @Volatile private var missedBlocks = 0
    @Volatile private var bytesDelivered = 0L
    /**
     * Stays -1 until the first successful connect; every later response must report this same
     * total.
     */
    private var size = -1L
    init { require(directory.mkdirs() || directory.isDirectory) }
    internal fun diagnostics() = JSONObject().put("upstreamOpens", openedConnections).put("misses", missedBlocks).put("delivered", bytesDelivered).put("size", size)
    private fun disconnect() { runCatching { stream?.close() }; http?.disconnect(); stream = null; http = null; offset = -1 }
    private fun connect(start: Long) {
        openedConnections++
        disconnect()
        check(!closed)
        var target = URL(url)
        // Each pass follows at most one redirect, so a fourth redirect in a row ends in the error
        // below; a redirect may not switch protocol.
        repeat(4) {
            require(target.protocol in listOf("http", "https") && target.userInfo == null && (target.protocol != "http" || allowHttp))
            http = (target.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 15_000; instanceFollowRedirects = false; useCaches = false
                setRequestProperty("Accept-Encoding", "identity"); setRequestProperty("User-Agent", "MineRix/WatchTogether"); setRequestProperty("Range", "bytes=$start-")
            }
            val code = http!!.responseCode
            if (code in 300..399) { target = URL(target, http!!.getHeaderField("Location") ?: error("Stream redirect unavailable")).also { require(it.protocol == target.protocol) }; http!!.disconnect(); return@repeat }
            // A plain 200 carries the whole body from byte 0, so it is accepted only when starting
            // at 0.
            require(code == 206 || code == 200 && start == 0L) { "This provider does not support shared seeking." }
            // For start 1048576 and "Content-Range: bytes 1048576-2097151/5000000" the start check
            // passes and total is 5000000.
            val total = when (code) { 206 -> Regex("""bytes ([0-9]+)-([0-9]+)/([0-9]+)""").matchEntire(http!!.getHeaderField("Content-Range").orEmpty())?.also { require(it.groupValues[1].toLong() == start) }?.groupValues?.get(3)?.toLong() ?: error("Invalid stream range"); else -> http!!.getHeaderFieldLong("Content-Length", -1) }
            require(total in 1..10_000_000_000_000 && (size < 0 || size == total)) { "The provider cannot supply a seekable shared file." }
            size = total
            http!!.inputStream.also { stream = if (it is BufferedInputStream) it else BufferedInputStream(it, 32_768) }
            offset = start
            return
        }
        error("Stream redirected too often")
    }
    private fun block(index: Long): File = synchronized(lock) {
        check(!closed)
        blocks[index]?.takeIf(File::isFile)?.let { return it }
        val start = index * BLOCK; missedBlocks++
        if (offset != start || stream == null) try { connect(start) } catch (error: Exception) { disconnect(); throw error }
        // Trims the final block: with size 1200000, block 2 starts at 1048576, so needed is
        // 151424; more than 64 MiB must also be free.
        val needed = minOf(BLOCK, size - start).toInt(); require(needed > 0); require(directory.usableSpace > 64L shl 20) { "Not enough space for Watch Together." }
        val output = File(directory, "b$index"); val partial = File(directory, "b$index.part")
        try {
            partial.outputStream().use { out ->
                val data = ByteArray(32_768); var copied = 0
                while (copied < needed) {
                    check(!closed)
                    val count = stream!!.read(data, 0, minOf(data.size, needed - copied))
                    if (count < 0) throw EOFException("Shared download stopped")
                    out.write(data, 0, count); copied += count; offset += count
                }
            }
            // Data lands in the .part file first, so an interrupted copy never appears as a cached
            // block; finally removes any leftover .part.
            check(partial.renameTo(output))
            blocks[index] = output
            // Evicts least recently used blocks until at most 32 MiB, which is 64 blocks, stays on
            // disk.
            while (blocks.size * BLOCK > 32L shl 20) { val oldest = blocks.entries.iterator(); val item = oldest.next(); oldest.remove(); item.value.delete() }
            output
        } catch (error: Exception) { disconnect(); throw error } finally { partial.delete() }
    }
    override fun resource(path: String) = path.also { require(it == this.path) }.let {
        // Loading block 0 here sets size before the Resource is built with it.
        synchronized(lock) { check(!closed); if (size < 0) block(0) }
        MirrorContent.Resource(size, if (path.endsWith(".mkv")) "video/x-matroska" else "video/mp4") { start ->
            object : InputStream() {
                var position = start as Long
                override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 255 }
                override fun read(bytes: ByteArray, off: Int, len: Int): Int {
                    synchronized(lock) {
                        if (len == 0) return 0
                        check(!closed); if (position >= size) return -1
                        val source = block(position / BLOCK); val sourceIndex = position % BLOCK
                        // Reads stop at the end of the current block, so a caller may get a short
                        // count: at position 524000 only 288 bytes come back.
                        val count = minOf(len.toLong(), source.length() - sourceIndex).toInt()
                        RandomAccessFile(source, "r").use { it.seek(sourceIndex); it.readFully(bytes, off, count) }
                        position += count
                        bytesDelivered += count
                        return count
                    }
                }
            }
        }
    }
    override fun close() {
        closed = true
        // Called before taking lock so that a read holding lock inside block() is cut off; the
        // closed flag then makes its copy loop fail.
        http?.disconnect()
        synchronized(lock) {
            disconnect()
            directory.listFiles()?.filter { it.name.matches(Regex("""b[0-9]+(\.part)?""")) }?.forEach(File::delete)
            directory.delete()
            blocks.clear()
        }
    }
}
