/*
 * Orders the guide's EPG fetches. discardQueued drops fetches still waiting in the worker's queue
 * and frees their keys in the pending set, so the rows now visible can be queued afresh. indices
 * gives the channel rows to fetch, nearest first: the selected row, the visible page from the
 * first visible row, then the rows around the selection, at most 30.
 */
package org.minerix.launcher

import java.util.concurrent.BlockingQueue

object GuideEpgOrder {
    private const val PAGE = 12
    private const val LIMIT = 30

    /** Runs on the UI thread, which owns pending; a task already running keeps its key. */
    fun discardQueued(queue: BlockingQueue<Runnable>, pending: MutableSet<String>) {
        val dropped = mutableListOf<Runnable>()
        queue.drainTo(dropped)
        dropped.forEach { task -> (task as? GuideEpgTask)?.let { pending.remove(it.key) } ?: queue.offer(task) }
    }

    fun indices(selected: Int, first: Int, lastIndex: Int): List<Int> {
        if (lastIndex < 0) return emptyList()
        val around = (1..LIMIT).flatMap { listOf(selected + it, selected - it) }
        return (listOf(selected) + (first until first + PAGE) + around)
            .filter { it in 0..lastIndex }.distinct().take(LIMIT)
    }
}
