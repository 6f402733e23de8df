/*
 * Lets one read run at a time and tracks staleness: `invalidate` bumps the version, and `begin` or
 * `invalidate` during a run sets `pending`.
 */
package org.minerix.launcher

class CombinedReadGate {
    private var version = 0
    private var running = false
    private var pending = false

    fun current(ticket: Int): Boolean = running && ticket == version

    fun invalidate() {
        version++
        if (running) pending = true
    }

    fun begin(): Int? {
        if (running) {
            pending = true
            return null
        }
        running = true
        return version
    }

    fun complete(ticket: Int): Pair<Boolean, Boolean> {
        check(running)
        running = false
        // Returns whether the ticket is still current, then whether a rerun was requested, and
        // clears `pending`.
        return (ticket == version) to pending.also { pending = false }
    }
}
