/*
 * Loads poster bitmaps into ImageViews through PosterImages and gives each view a fresh token, so
 * a late result only lands on that view's latest request. load reposts itself to the main looper.
 * It shows cache hits at once and otherwise queues a Target that walks its candidate addresses.
 * Views waiting on the same key share one Flight and one subscription. complete either binds the
 * bitmap or moves each target on to its next candidate. A namespace change, going to the
 * background, or close cancels the outstanding work.
 */
package org.minerix.launcher

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class PosterLoader(private val allowHttp: Boolean, private val maxEdge: Int = 512) {
    private data class Binding(val token: Any, val addresses: List<String>, val scope: Long)
    private class Target(
        val view: WeakReference<ImageView>,
        val token: Any,
        val candidates: List<String>,
        val scope: Long,
        var next: Int = 0,
        var cancelled: Boolean = false
    )
    /**
     * One pending subscription per key. ticket is assigned in next right after construction, and
     * targets holds every request waiting on that key.
     */
    private class Flight(val key: PosterImages.Key) { lateinit var ticket: PosterImages.Ticket; val targets = mutableListOf<Target>() }

    private val handler = Handler(Looper.getMainLooper())
    private val owner = Any()
    private val order = PosterImages.ownerOrder()
    /**
     * Volatile because load reads it before posting itself from other threads.
     */
    @Volatile private var closed = false
    private var visible = true
    /**
     * Stays -1 until load adopts the value from PosterImages.namespace.
     */
    private var scope = -1L
    private val targets = WeakHashMap<ImageView, Target>()
    private val bindings = WeakHashMap<ImageView, Binding>()
    private val flights = linkedMapOf<PosterImages.Key, Flight>()

    init { require(maxEdge in 64..1024) }

    fun load(view: ImageView, address: String, alternative: String = "") {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (!closed) handler.post { load(view, address, alternative) }
            return
        }
        if (closed) return
        PosterImages.track(view.context, this)
        val nextScope = PosterImages.namespace(view.context)
        // Keys, bindings and flights belong to the old namespace, so they are all cancelled and
        // cleared before the view is bound.
        if (scope != nextScope) {
            PosterImages.cancelOwner(owner)
            targets.values.forEach { it.cancelled = true }
            targets.clear()
            flights.clear()
            bindings.clear()
            scope = nextScope
        }
        val candidates = listOf(address, alternative).filter { it.isNotBlank() }.distinct()
        val bound = bindings[view]
        // Skips the rebind when the view still carries its token, scope and identical candidates
        // and is either loading or already showing an image. An example is a recycled row that is
        // bound again with unchanged addresses.
        if (bound != null && bound.scope == scope && view.tag === bound.token && bound.addresses == candidates && (targets.containsKey(view) || view.drawable != null)) return
        targets.remove(view)?.cancelled = true
        prune()
        val token = Any()
        // Replacing the token makes any older Target for this view fail current, so its late
        // bitmap is dropped.
        view.tag = token
        bindings[view] = Binding(token, candidates, scope)
        if (candidates.isEmpty()) {
            view.setImageDrawable(null)
            return
        }
        val loaded = candidates.firstNotNullOfOrNull { candidate ->
            PosterImages.key(view.context, candidate, allowHttp, maxEdge, order)?.let { PosterImages.cached(it) }
        }
        if (loaded != null) {
            view.setImageBitmap(loaded)
            return
        }
        view.setImageDrawable(null)
        val target = Target(WeakReference(view), token, candidates, scope)
        targets[view] = target
        // While hidden, the target only waits in targets until foreground(true) starts it.
        if (visible) next(target)
    }

    private fun current(target: Target): ImageView? {
        val view = target.view.get() ?: return null
        // A target counts as live only while the loader is open, the target is not cancelled, its
        // scope is current, and the view still carries its token.
        return view.takeIf { !closed && !target.cancelled && target.scope == scope && PosterImages.current(scope) && view.tag === target.token }
    }

    /**
     * Drops dead targets from every flight and unsubscribes any flight that nobody waits on
     * anymore.
     */
    private fun prune() {
        val iterator = flights.values.iterator()
        while (iterator.hasNext()) {
            val flight = iterator.next()
            flight.targets.removeAll { current(it) == null }
            if (flight.targets.isEmpty()) {
                PosterImages.unsubscribe(flight.ticket)
                iterator.remove()
            }
        }
    }

    private fun next(target: Target) {
        val view = current(target) ?: return
        // A null key or a known failure skips to the next candidate, and a scope mismatch stops
        // the walk. A cache hit binds at once, an existing flight is joined, and otherwise a new
        // subscription starts. Running out of candidates removes the target.
        while (target.next < target.candidates.size) {
            val address = target.candidates[target.next++]
            val key = PosterImages.key(view.context, address, allowHttp, maxEdge, order) ?: continue
            if (key.scope != target.scope) return
            PosterImages.cached(key)?.let {
                view.setImageBitmap(it)
                targets.remove(view)
                return
            }
            if (PosterImages.failed(key)) continue
            flights[key]?.let {
                it.targets.add(target)
                return
            }
            val flight = Flight(key).also { it.targets.add(target) }
            flights[key] = flight
            flight.ticket = PosterImages.subscribe(owner, order, key, address) { bitmap -> complete(flight, bitmap) }
            return
        }
        targets.remove(view)
    }

    private fun complete(flight: Flight, bitmap: Bitmap?) {
        // Ignores callbacks for flights that were already removed or replaced, for example after
        // going to the background cleared flights.
        if (closed || flights[flight.key] !== flight) return
        flights.remove(flight.key)
        flight.targets.forEach { target ->
            val view = current(target)
            if (view == null) {
                CataloguePerf.event("poster.bind.stale")
            } else if (bitmap != null) {
                view.setImageBitmap(bitmap)
                targets.remove(view)
            } else if (visible) {
                next(target)
            }
        }
    }

    internal fun foreground(value: Boolean) {
        if (closed || visible == value) return
        visible = value
        if (!value) {
            PosterImages.cancelOwner(owner)
            flights.clear()
            // Rewinding to 0 lets each target start again from its first candidate when the loader
            // returns to the foreground.
            targets.values.forEach { it.next = 0 }
        } else targets.values.filterNotNull().forEach { if (current(it) != null) next(it) }
    }

    fun close() {
        closed = true
        PosterImages.release(owner, order)
        handler.removeCallbacksAndMessages(null)
        targets.values.forEach { it.cancelled = true }
        targets.clear()
        bindings.clear()
        flights.clear()
    }
}
