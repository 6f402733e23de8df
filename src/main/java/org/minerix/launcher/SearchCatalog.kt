/*
 * Runs search indexing for an account on one background thread and reports per-kind progress text
 * to subscribed screens. request queues one task per kind, deduplicated through pending. Each task
 * rechecks the epoch and the provider revision, rebuilds the index only when forced or stale, and
 * stores a status string that status joins for display. invalidate bumps the epoch, cancels the
 * running source and queues a database clear, so older tasks stop early. Shared fields are guarded
 * by lock, and listener callbacks always run on the main thread.
 */
package org.minerix.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide owner of the search index worker and its per-kind status.
 * The epoch guards against stale indexing results after invalidate().
 */
internal object SearchCatalog {
    /**
     * One thread runs index tasks and clears in submission order, so a clear queued by invalidate
     * runs after the tasks already queued.
     */
    private val worker = Executors.newSingleThreadExecutor()

    private val main = Handler(Looper.getMainLooper())

    /**
     * Incremented only by invalidate; each request captures it so its tasks can detect staleness.
     */
    private val epoch = AtomicInteger()

    private val lock = Any()

    private val pending = mutableSetOf<String>()

    /**
     * Keyed "account:kind"; an empty value means the kind finished without error, and status skips
     * it.
     */
    private val states = mutableMapOf<String, String>()

    /**
     * One listener per owner; subscribing again with the same owner replaces the earlier one.
     */
    private val listeners = mutableMapOf<Any, Pair<String, () -> Unit>>()

    private var active: SearchSource? = null

    private var database: SearchDatabase? = null

    /** Hash current ciphertext so an edited provider invalidates its index. */
    fun revision(context: Context): String {
        // Without stored ciphertext the revision is an empty string.
        val encoded = context
            .getSharedPreferences("provider_secure", Context.MODE_PRIVATE)
            .getString("ciphertext", null)
            ?: return ""
        return MessageDigest.getInstance("SHA-256")
            .digest(encoded.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun database(context: Context): SearchDatabase = synchronized(lock) {
        // Created lazily once under the lock, using the application context rather than the
        // caller's.
        database ?: SearchDatabase(context.applicationContext).also { database = it }
    }

    fun subscribe(owner: Any, account: String, update: () -> Unit) {
        synchronized(lock) { listeners[owner] = account to update }
    }

    fun unsubscribe(owner: Any) {
        synchronized(lock) { listeners.remove(owner) }
    }

    fun status(account: String, scope: SearchScope): String = synchronized(lock) {
        // E.g. two kinds, one "indexing catalog…" and one empty, yield a single "<type>: indexing
        // catalog…" entry.
        scope.kinds.mapNotNull { kind ->
            states["$account:$kind"]?.takeIf(String::isNotEmpty)
                ?.let { "${SearchRules.typeName(kind)}: $it" }
        }.joinToString("  •  ")
    }

    private fun notifyAccount(account: String) {
        main.post {
            // Callbacks are copied under the lock and invoked after releasing it, so an update may
            // subscribe or unsubscribe without changing the map while it is iterated.
            val updates = synchronized(lock) {
                listeners.values
                    .filter { it.first == account }
                    .map { it.second }
            }
            updates.forEach { it() }
        }
    }

    fun request(
        context: Context,
        account: String,
        provider: Provider,
        scope: SearchScope,
        force: Boolean = false,
    ) {
        val app = context.applicationContext
        val generation = epoch.get()
        scope.kinds.forEach { kind ->
            val key = "$account:$kind"
            val accepted = synchronized(lock) {
                // A key that is already pending is skipped, so repeated requests while a task is
                // queued or running add no second task.
                if (!pending.add(key)) return@synchronized false
                states[key] = "checking catalog…"
                true
            }
            if (!accepted) return@forEach
            // The task is the Runnable SearchCatalogTask, which hands its captured values to
            // runTask.
            worker.execute(SearchCatalogTask(generation, app, account, force, key, provider, kind))
        }
        // Notifies once after queuing so subscribers see "checking catalog…" right away.
        notifyAccount(account)
    }

    /** One queued index task for key "account:kind", run on the worker. */
    @JvmStatic
    fun runTask(generation: Int, app: Context, account: String, force: Boolean, key: String, provider: Provider, kind: String) {
        try {
            // Drops the task if invalidate ran since the request, or if the stored
            // provider changed so its revision no longer equals account.
            if (
                epoch.get() != generation ||
                revision(app) != account
            ) {
                return
            }
            val index = database(app)
            if (force || !index.fresh(account, kind)) {
                synchronized(lock) {
                    states[key] = "indexing catalog…"
                }
                notifyAccount(account)
                val source = SearchSource(provider)
                synchronized(lock) { active = source }
                // replace gets a valid check tied to the captured epoch, so an
                // invalidate during indexing can stop the write; only the live kind
                // supplies categories.
                index.replace(
                    account = account,
                    kind = kind,
                    categories = if (kind == "live") {
                        source.categories()
                    } else {
                        emptyList()
                    },
                    produce = { accept -> source.read(kind, accept) },
                    valid = {
                        epoch.get() == generation
                    },
                )
            }
            synchronized(lock) { states[key] = "" }
        } catch (error: Exception) {
            // An error raised after invalidate writes no message, because the states were
            // cleared for the new epoch.
            if (epoch.get() != generation) return
            synchronized(lock) {
                states[key] = (error as? ProviderFailure)?.message
                    ?: "Index unavailable. Use Retry."
            }
        } finally {
            // Runs even on early return, so the key is freed for later requests and active
            // no longer points at a finished source.
            synchronized(lock) {
                pending.remove(key)
                active = null
            }
            notifyAccount(account)
        }
    }

    fun invalidate(context: Context) {
        epoch.incrementAndGet()
        synchronized(lock) {
            active?.cancel()
            states.clear()
        }
        val app = context.applicationContext
        worker.execute {
            runCatching { database(app).clear() }
        }
    }
}
