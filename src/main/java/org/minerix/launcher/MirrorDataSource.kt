/*
 * Collects a whole stream in 4096-byte reads, capped at a caller-given size.
 */
package org.minerix.launcher

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Read at most [limit] bytes, throwing if the stream is longer. */
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Exactly limit bytes is allowed; for example, a 16385-byte reply against 16384 throws.
        require(out.size() + read <= limit)
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}
