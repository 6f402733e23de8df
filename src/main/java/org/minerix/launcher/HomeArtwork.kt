/*
 * Decodes named artwork bitmaps at a given edge size on one background thread and hands them to
 * callbacks on the main thread. A pass runs as begin, then bind for each target, then start.
 * Cached bitmaps apply at once. Other keys wait until start submits them, and after start, bind
 * submits new keys directly. Each pass carries a ticket from the gate, captured with every decode,
 * and a posted result is dropped unless the gate still reports that ticket runnable.
 */
package org.minerix.launcher

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.io.Closeable
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class HomeArtwork(private val artwork: Artwork) : Closeable {
    private data class Key(val name: String, val edge: Int)

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread with a four-slot queue that stops after 30 idle seconds; bind allows at most four
     * pending keys, so one decode can run while the rest wait in the queue.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(4),
        ThreadFactory { job -> Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            job.run()
        }, "Home decoration").also { it.isDaemon = true } }
    ).apply { allowCoreThreadTimeOut(true) }
    private val gate = DeferredAssetGate()
    private var ticket = gate.begin()
    private var started = false
    private val targets = LinkedHashMap<Key, MutableList<(Bitmap) -> Unit>>()
    private val submitted = LinkedHashSet<Key>()

    fun begin() {
        ticket = gate.begin()
        started = false
        targets.clear()
        submitted.clear()
        // Unstarted decodes from the old pass are dropped; one already running still posts, but
        // that result is judged by its captured ticket.
        worker.queue.clear()
        // Removes only work posted through this handler, including results not yet delivered.
        main.removeCallbacksAndMessages(null)
    }

    fun bind(name: String, edge: Int, apply: (Bitmap) -> Unit) {
        if (!gate.current(ticket)) return
        // A cache hit is applied synchronously and nothing is registered.
        artwork.cached(name, edge)?.let { apply(it); return }
        val key = Key(name, edge)
        // A fifth distinct key throws IllegalStateException; another callback for a key already
        // pending is always accepted.
        check(targets.containsKey(key) || targets.size < 4)
        targets.getOrPut(key) { mutableListOf() }.add(apply)
        if (started) submit(key)
    }

    fun start() {
        if (!gate.start(ticket)) return
        started = true
        for (key in targets.keys.toList()) submit(key)
    }

    private fun submit(key: Key) {
        // A key already in flight is not decoded twice; later callbacks join its list and all
        // receive the same bitmap.
        if (!submitted.add(key)) return
        val captured = ticket
        worker.execute {
            val bitmap = artwork.bitmap(key.name, key.edge)
            main.post {
                if (!gate.runnable(captured)) return@post
                // Clearing the key even on a null bitmap lets a later bind submit it again; its
                // callbacks are dropped without a call.
                submitted.remove(key)
                val callbacks = targets.remove(key).orEmpty()
                if (bitmap != null) {
                    CataloguePerf.event("home.artwork.bound")
                    callbacks.forEach { it(bitmap) }
                }
            }
        }
    }

    override fun close() {
        gate.close()
        targets.clear()
        submitted.clear()
        main.removeCallbacksAndMessages(null)
        // Interrupts a running decode and rejects any later execute.
        worker.shutdownNow()
    }
}
