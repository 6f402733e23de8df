/*
 * Serves whichever MirrorContent is current behind a /m<revision> path prefix. Each replace bumps
 * the revision, so every path and stream handed out earlier stops working. resource strips the
 * prefix and delegates, and the wrapped stream rechecks the revision on every read.
 */
package org.minerix.launcher

import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.InputStream

/** Swaps the served content and changes all session URL paths with each revision. */
internal class MirrorSwitchboard : MirrorContent {
    @Volatile private var source: MirrorContent? = null
    /**
     * Volatile so that unsynchronized readers in resource and in the stream wrappers see each
     * bump.
     */
    @Volatile var revision = 0L
        private set

    override val path: String
        get() = "/m${revision}${source?.path ?: "/media.mp4"}"

    @Synchronized
    fun replace(next: MirrorContent?) {
        // The source is cleared before the bump and the close. A concurrent resource call then
        // fails with "Changing programme" instead of reaching content that is being closed.
        val old = source
        source = null
        revision++
        old?.close()
        source = next
    }

    override fun resource(path: String): MirrorContent.Resource {
        // Captured once, so the prefix check and every later stream check compare against the same
        // revision.
        val current = revision
        val prefix = "/m$current"
        require(path.startsWith("$prefix/"))
        val active = source ?: error("Changing programme")
        val resource = active.resource(path.removePrefix(prefix)) ?: throw FileNotFoundException(path)
        // open rechecks the revision, and both read overloads fail once any replace has happened.
        return resource.copy(open = { offset ->
            check(current == revision)
            val input = resource.open(offset)
            object : FilterInputStream(input) {
                override fun read() =
                    if (current == revision) super.read() else error("Check failed.")
                override fun read(b: ByteArray, o: Int, n: Int) =
                    if (current == revision) super.read(b, o, n) else error("Check failed.")
            }
        })
    }

    override fun close() = replace(null)
}
