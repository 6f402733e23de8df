/*
 * Streams media for a Media3 player from the mirror host over HTTPS, accepting only URIs under the
 * connection's base with the invited host and port and no query. open turns the DataSpec into a
 * Range request and records Content-Length; read counts that down so it never reads past it; close
 * releases everything.
 */
package org.minerix.launcher

import android.net.Uri
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.InputStream
import javax.net.ssl.HttpsURLConnection

class MirrorRemoteSource(private val connection: MirrorConnection) : BaseDataSource(true) {
    private var http: HttpsURLConnection? = null
    private var input: InputStream? = null
    private var uri: Uri? = null
    /**
     * -1 means the length is unknown; read then passes requests through until the stream itself
     * ends.
     */
    private var left = -1L
    override fun open(spec: DataSpec): Long {
        transferInitializing(spec)
        require(spec.uri.toString().startsWith("${connection.base}/"))
        require(spec.uri.host == connection.invitation.getString("host") && spec.uri.port == connection.invitation.getInt("port") && spec.uri.query == null)
        uri = spec.uri
        val request = connection.connect(spec.uri.path.orEmpty()).also { http = it }
        if (spec.position > 0L || spec.length != -1L)
            // Example: position 100 with length 50 sends bytes=100-149, while an unknown length
            // leaves the end open.
            request.setRequestProperty("Range", "bytes=${spec.position}-" + if (spec.length == -1L) "" else (spec.position + spec.length - 1).toString())
        require(request.responseCode in listOf(200, 206))
        // A read from a non-zero offset must be answered with a partial response.
        require(spec.position == 0L || request.responseCode == 206)
        input = request.inputStream
        left = request.getHeaderFieldLong("Content-Length", -1L)
        transferStarted(spec)
        return left
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (left == 0L) return -1
        val read = input!!.read(buffer, offset, if (left < 0) length else minOf(length.toLong(), left).toInt())
        if (read > 0) {
            if (left >= 0) left -= read
            bytesTransferred(read)
        }
        return read
    }
    override fun getUri(): Uri? = uri
    override fun close() {
        // Captured first so transferEnded fires only when open got as far as taking the stream.
        val was = input != null
        http?.disconnect()
        runCatching { input?.close() }
        input = null; http = null; uri = null
        if (was) transferEnded()
    }
}
