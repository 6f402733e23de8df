/*
 * Issues numbered tickets so only work from the latest begin may proceed: start marks that ticket
 * started, runnable requires both, and close invalidates every ticket permanently.
 */
package org.minerix.launcher

class DeferredAssetGate {
    private var epoch = 0
    private var started = false
    private var closed = false

    fun begin(): Int {
        epoch += 1
        started = false
        return epoch
    }

    fun current(ticket: Int): Boolean = !closed && ticket == epoch

    fun start(ticket: Int): Boolean {
        if (!current(ticket)) return false
        started = true
        return true
    }

    fun runnable(ticket: Int): Boolean = current(ticket) && started

    fun close() {
        closed = true
        begin()
    }
}
