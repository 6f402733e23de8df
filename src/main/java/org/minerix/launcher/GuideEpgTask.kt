/*
 * One queued EPG fetch of the guide: runs its block and carries the channel key it was queued
 * for, so GuideEpgOrder can recognise it in the worker's queue.
 */
package org.minerix.launcher

class GuideEpgTask(val key: String, private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
