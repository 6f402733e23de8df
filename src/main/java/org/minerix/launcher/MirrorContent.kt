/*
 * Maps virtual paths in a closeable content root to Resource values, which open streams lazily
 * from any offset; resource may return null instead.
 */
package org.minerix.launcher

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/** A mirrorable content root. */
interface MirrorContent : Closeable {
    val path: String
    /**
     * Open a served resource by a virtual, slash-separated path within the content.
     */
    @Throws(IOException::class)
    fun resource(path: String): Resource?

    /** A readable resource: its size, its media type, and a way to open a stream positioned at a byte offset. */
    data class Resource(val size: Long, val mime: String, val open: (Long) -> InputStream)
}
