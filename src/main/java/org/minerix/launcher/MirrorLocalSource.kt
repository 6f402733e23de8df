/*
 * Open resolves the URI path to a resource, checks the start offset, and works out how many bytes
 * this read may return. Read then takes no more than that count from the buffered stream. Close
 * releases the stream and reports the end of the transfer only if a stream was open.
 */
package org.minerix.launcher

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream

/** Reads the requested byte span of a local MirrorContent resource for the player. */
internal class MirrorLocalSource(private val content: MirrorContent) : BaseDataSource(false) {
    private var uri: Uri? = null
    private var input: InputStream? = null
    private var left = 0L

    override fun open(spec: DataSpec): Long {
        transferInitializing(spec)
        uri = spec.uri
        val resource = content.resource(spec.uri.path.orEmpty()) ?: throw DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        // A start exactly at the end is allowed and gives an empty read; only a start past the end
        // fails.
        if (spec.position > resource.size) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        // Returns an empty stream at the end offset instead of asking the resource to open at its
        // size.
        val requested = if (spec.position == resource.size) ByteArrayInputStream(byteArrayOf()) else resource.open(spec.position)
        // Wraps the stream in a 32 KiB buffer unless it is already buffered.
        input = requested as? BufferedInputStream ?: BufferedInputStream(requested, 32 * 1024)
        // Caps the bytes returned: with size 100 and position 40, an unset length gives 60 and a
        // length of 100 also gives 60.
        left = if (spec.length == C.LENGTH_UNSET.toLong()) resource.size - spec.position else minOf(spec.length, resource.size - spec.position)
        transferStarted(spec)
        return left
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (left == 0L) return C.RESULT_END_OF_INPUT
        // Never asks for more than the bytes left, so reads stop at the span end even when the
        // stream holds more.
        val count = input!!.read(buffer, offset, minOf(left, length.toLong()).toInt())
        if (count > 0) { left -= count; bytesTransferred(count) }
        return count
    }

    override fun getUri(): Uri? = uri
    /**
     * Remembers whether a stream was open so transferEnded pairs only with an open that succeeded.
     */
    override fun close() { val wasOpen = input != null; input?.close(); input = null; uri = null; if (wasOpen) transferEnded() }
}
