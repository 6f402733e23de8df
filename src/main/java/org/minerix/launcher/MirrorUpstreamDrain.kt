/*
 * One retired upstream provider connection of shared on-demand playback. seal stops its use and
 * closes its stream and connection on a background thread, since a disconnect can block on a slow
 * provider; awaitClosed waits up to the given time for that to finish and tells whether it has.
 */
package org.minerix.launcher

import java.io.InputStream
import java.net.HttpURLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class MirrorUpstreamDrain(private val connection: HttpURLConnection, private val stream: InputStream?) {
    private val closed = CountDownLatch(1)
    @Volatile private var sealed = false

    @Synchronized fun seal() {
        if (sealed) return
        sealed = true
        Thread({
            try { runCatching { stream?.close() }; connection.disconnect() } finally { closed.countDown() }
        }, "MineRix-upstream-drain").apply { isDaemon = true }.start()
    }

    fun awaitClosed(timeoutMs: Long): Boolean = closed.await(timeoutMs, TimeUnit.MILLISECONDS)
}
