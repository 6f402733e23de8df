/*
 * Imports the selected providers into the combined catalogue (combined-catalog.db), the combined
 * counterpart of SearchCatalog. request queues one task per provider and kind on a process-wide
 * worker, so imports never write the file at the same time. A task re-imports a kind only when
 * forced, stale (six hours) or read under another source format; it replaces rows incrementally,
 * so screens keep reading the previous rows meanwhile, then prepares the presentation groups.
 * Progress reaches the owner's changed callback on the main thread; pause and close stop this
 * owner's tasks.
 */
package org.minerix.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class CombinedCatalog(context: Context, private val changed: () -> Unit) : Closeable {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var closed = false
    // Raised by pause and close; a task runs only while the generation it was queued in is current.
    @Volatile private var generation = 0
    private val pending = mutableMapOf<String, Int>()
    private var requested = emptyList<Pair<SavedProvider, String>>()
    private var source: SearchSource? = null
    private val notifying = AtomicBoolean()

    /** The shared combined catalogue; it stays open for the whole process. */
    val database: SearchDatabase get() = shared(app)

    fun request(entries: List<SavedProvider>, scope: SearchScope, force: Boolean) {
        if (closed) return
        val ticket = generation
        val work = entries.distinctBy(SavedProvider::key).take(8).flatMap { entry -> scope.kinds.map { entry to it } }
        synchronized(lock) { requested = work }
        work.forEach { (entry, kind) ->
            val key = "${entry.key}:$kind"
            val accepted = synchronized(lock) { (pending[key] != ticket).also { if (it) { pending[key] = ticket; states[key] = "checking catalog…" } } }
            if (accepted) worker.execute { import(entry, kind, key, force, ticket) }
        }
        notifyChanged()
    }

    private fun import(entry: SavedProvider, kind: String, key: String, force: Boolean, ticket: Int) {
        val valid = { !closed && ticket == generation }
        try {
            if (!valid()) return
            val db = database
            val format = entry.provider.format
            if (force || !db.fresh(entry.key, kind) || !db.matchesSourceFormat(entry.key, kind, format)) {
                synchronized(lock) { states[key] = "importing catalog…" }
                notifyChanged()
                val reader = SearchSource(entry.provider)
                synchronized(lock) { source = reader }
                if (!valid()) return
                db.replaceIncrementally(
                    entry.key, kind, if (kind == "live") reader.categories() else emptyList(),
                    { accept -> reader.read(kind, accept) }, valid, progress = ::notifyChanged,
                )
                db.rememberSourceFormat(entry.key, kind, format)
            }
            db.preparePresentation(entry.key, kind, valid, ::notifyChanged)
            synchronized(lock) { states[key] = "" }
        } catch (error: Exception) {
            // A task stopped by pause or close leaves no message.
            synchronized(lock) {
                states[key] = if (!valid() || error is InterruptedException) ""
                else (error as? ProviderFailure)?.message ?: "Import unavailable. Use Refresh."
            }
        } finally {
            synchronized(lock) { if (pending[key] == ticket) pending.remove(key); source = null }
            notifyChanged()
        }
    }

    /** Posts changed once on the main thread; calls made while one is waiting are merged into it. */
    private fun notifyChanged() {
        if (!closed && notifying.compareAndSet(false, true)) main.post {
            notifying.set(false)
            if (!closed) changed()
        }
    }

    /** Stops this owner's running and queued imports; a later request starts them again. */
    fun pause() {
        generation++
        synchronized(lock) { source }?.cancel()
    }

    /** Builds the optional read indexes once the catalogue exists; repeat calls after that are free. */
    fun optimizeReads() {
        if (closed || !optimizing.compareAndSet(false, true)) return
        worker.execute {
            val done = runCatching { database.optimizeCategoryReads() and database.optimizeSearchReads() }.getOrDefault(false)
            if (!done) optimizing.set(false)
        }
    }

    /** Per provider and kind import state, null when nothing is in progress or failed. */
    fun status(): String? = synchronized(lock) {
        requested.mapNotNull { (entry, kind) ->
            states["${entry.key}:$kind"]?.takeIf(String::isNotEmpty)?.let { "${entry.name} ${SearchRules.typeName(kind)}: $it" }
        }.joinToString("  •  ").ifEmpty { null }
    }

    override fun close() {
        closed = true
        pause()
        main.removeCallbacksAndMessages(null)
    }

    companion object {
        private val lock = Any()
        private val worker = Executors.newSingleThreadExecutor { job -> Thread(job, "Combined catalogue").apply { isDaemon = true } }
        private val states = mutableMapOf<String, String>()
        private val optimizing = AtomicBoolean()
        private var opened: SearchDatabase? = null

        private fun shared(context: Context): SearchDatabase = synchronized(lock) {
            opened ?: SearchDatabase(context, "combined-catalog.db").also { opened = it }
        }
    }
}
