/*
 * Holds sealed, retired drains; closed drops any already closed without waiting and reports
 * whether none remain.
 */
package org.minerix.launcher

/**
 * Process-wide list of retired upstream drains, kept until they have closed.
 */
internal object VodConnections {
    private val closing = mutableListOf<MirrorUpstreamDrain>()

    @Synchronized
    fun retire(drain: MirrorUpstreamDrain) {
        drain.seal()
        closing += drain
    }

    @Synchronized
    fun closed(): Boolean {
        closing.removeAll { it.awaitClosed(0) }
        return closing.isEmpty()
    }
}
