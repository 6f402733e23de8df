/*
 * Keeps a size-bounded, in-memory cache of decoded poster bitmaps and shares one background
 * download among all callers that ask for the same image. The `subscribe` call either joins an
 * existing flight or creates one, and `drain` starts the highest-ordered waiting flights on a
 * four-thread pool. Each finished job posts `complete` back to the main looper, which fills the
 * cache or records a timed failure and then notifies the subscribers. A `Namespace` watches
 * preference files; when their stamped values change, `scope` advances and `clear` cancels all
 * flights and empties both caches. The bookkeeping collections have no locking, and `complete`
 * changes them from the main looper.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import android.util.LruCache
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object PosterImages {
    /**
     * Byte budget for the LRU cache, which is 4 MiB, since `sizeOf` counts the bitmap's allocation
     * bytes.
     */
    private const val BUDGET = 4 * 1024 * 1024
    /**
     * The time is `elapsedRealtime` at insertion and is used by `cached` to expire entries.
     */
    private data class Image(val bitmap: Bitmap, val time: Long)
    /**
     * One download shared by every subscriber of a key. `owner` is the first subscriber's owner
     * and is used for the per-owner running limit, and `order` only ever grows as others join.
     */
    class Flight(val key: Key, val address: String, val owner: Any, var order: Long) {
        lateinit var job: Runnable
        val subscribers = linkedMapOf<Any, Subscriber>()
        /**
         * Volatile because the worker thread sets these fields while `cancel` reads or sets them
         * from the caller's thread to stop a download early.
         */
        @Volatile var connection: HttpURLConnection? = null
        @Volatile var cancelled = false
    }
    data class Subscriber(val owner: Any, val done: (Bitmap?) -> Unit)
    /**
     * Identifies one subscription by the identity of `id`, so `unsubscribe` removes exactly that
     * entry even when one owner subscribes twice.
     */
    class Ticket(internal val flight: Flight, internal val id: Any)
    private val main = Handler(Looper.getMainLooper())
    private val sequence = AtomicLong()
    /**
     * Gives strictly increasing values that serve both as a flight priority and as the
     * `privateOwner` tag in keys.
     */
    fun ownerOrder(): Long = sequence.incrementAndGet()
    private val cache = object : LruCache<Key, Image>(BUDGET) {
        override fun sizeOf(key: Key, value: Image) = value.bitmap.allocationByteCount
    }
    /**
     * Generation counter. Every `Key` records the scope it was made in, and a key whose scope no
     * longer matches is treated as stale by `cached` and `complete`.
     */
    private var scope = 0L
    private var peak = 0

    /**
     * Derives a scope from several preference files and from the provider version, and marks
     * itself dirty whenever any watched file changes.
     */
    private class Namespace(context: Context) : SharedPreferences.OnSharedPreferenceChangeListener {
        private val application = WeakReference(context)
        private val watched = ArrayList<SharedPreferences>()
        fun context(): Context? = application.get()
        private fun watch(name: String): SharedPreferences {
            val context = checkNotNull(context())
            return context.getSharedPreferences(name, Context.MODE_PRIVATE).also {
                it.registerOnSharedPreferenceChangeListener(this)
                watched += it
            }
        }
        private val membership = watch("membership_secure")
        private val provider = watch("provider_secure")
        private val library = watch("provider-library")
        private var profiles: SharedPreferences? = null
        private var owner = ""
        private var version = -1L
        private var dirty = true
        /**
         * The last list of values that produced a scope, compared by list equality in `current`.
         */
        private var stamp: List<Any?>? = null
        /**
         * Non-zero while membership data exists without an owner, so the stamp is rebuilt after
         * this time even without change notifications.
         */
        private var retryAt = 0L
        /**
         * Preference keys that existed at the last refresh. If one of them disappears, the next
         * call counts as dirty.
         */
        private var present: List<Pair<SharedPreferences, String>> = emptyList()
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            dirty = true
        }
        // Any change in the stamped values starts a new scope and drops cached posters.
        fun current(): Long {
            val app = application.get() ?: return scope
            if (!dirty && present.any { (prefs, key) -> !prefs.contains(key) }) dirty = true
            val resolvedVersion = CloudDatabase.providerVersion(owner)
            if (!dirty && resolvedVersion == version &&
                (retryAt == 0L || SystemClock.elapsedRealtime() < retryAt)
            ) return scope
            CataloguePerf.event("poster.scope.refresh")
            val nextOwner = ProviderLibraryOptions.owner(app)
            // When the owner changes, the listener moves from the old profile file to the new one
            // so that edits made only to the old file stop marking this object dirty.
            if (profiles == null || nextOwner != owner) {
                profiles?.let {
                    it.unregisterOnSharedPreferenceChangeListener(this)
                    watched.remove(it)
                }
                profiles = watch("profiles.${ProfileRules.digest(nextOwner.ifEmpty { "local" })}")
            }
            owner = nextOwner
            version = CloudDatabase.providerVersion(owner)
            // The membership values count only when there is no owner, so a change to them while
            // an owner is set does not start a new scope.
            val membershipVersion = if (owner.isEmpty()) {
                "${membership.getString("data", "") ?: ""}|${membership.getString("iv", "") ?: ""}"
            } else ""
            retryAt = if (membership.contains("data") && owner.isEmpty()) {
                SystemClock.elapsedRealtime() + 5000
            } else 0L
            val next = listOf(
                owner, membershipVersion, ProfileStore(app, owner).active().id,
                profiles!!.getString("roster", "") ?: "", provider.getString("ciphertext", "") ?: "",
                (library.getStringSet("selected", emptySet()) ?: emptySet()).toSet(),
                library.getString("pinned", "") ?: "",
                version
            )
            present = listOf(membership to "data", membership to "iv",
                provider to "ciphertext", profiles!! to "roster",
                profiles!! to "selected").filter { (prefs, key) -> prefs.contains(key) }
            dirty = false
            // A refresh that yields equal values keeps the scope, and therefore keeps cached
            // posters and running flights.
            if (next != stamp) {
                stamp = next
                scope++
                clear()
            }
            return scope
        }

        /**
         * Unregisters from every watched file so that a replaced `Namespace` no longer reacts to
         * changes.
         */
        fun close() { watched.forEach { it.unregisterOnSharedPreferenceChangeListener(this) }; watched.clear() }
    }
    private var environment: Namespace? = null
    /**
     * Builds a fresh `Namespace` whenever the application context differs from the tracked one,
     * and bumps the scope and clears the caches in that case, before asking for the current scope.
     */
    fun namespace(context: Context): Long {
        val application = context.applicationContext
        if (environment?.context() !== application) {
            environment?.close()
            environment = Namespace(application)
            scope++
            clear()
        }
        return environment!!.current()
    }
    private fun refresh() {
        environment?.current()
    }
    /**
     * Cache and flight identity. Two requests share an entry only if the scope, the http
     * permission, the target edge, the address digest and the private owner all match.
     */
    data class Key(val scope: Long, val http: Boolean, val edge: Int, val digest: String, val privateOwner: Long)
    /**
     * Returns null for addresses that cannot be parsed, that use a disallowed scheme, that carry
     * user info, or that have an empty host.
     */
    fun key(context: Context, address: String, http: Boolean, edge: Int, order: Long): Key? {
        val namespace = namespace(context)
        val parsed = runCatching { URL(address) }.getOrNull() ?: return null
        if ((parsed.protocol != "https" && !(parsed.protocol == "http" && http)) ||
            parsed.userInfo != null || parsed.host.isEmpty()) return null
        /**
         * The digest is SHA-256 of the full address string, encoded as unpadded URL-safe Base64.
         */
        val identity = MessageDigest.getInstance("SHA-256").digest(address.toByteArray())
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        // Addresses with a query or fragment are kept private to the requesting owner.
        val owner = if (parsed.query != null || parsed.ref != null) order else 0L
        return Key(namespace, http, edge, identity, owner)
    }
    /**
     * Tells whether a scope value is still the live generation.
     */
    fun current(value: Long) = value == scope
    fun cached(key: Key): Bitmap? {
        if (!current(key.scope)) return null
        val entry = cache[key] ?: return null
        val age = SystemClock.elapsedRealtime() - entry.time
        // Entries older than 300000 ms (five minutes), entries with a negative age, and recycled
        // bitmaps are dropped and reported as misses.
        return if (entry.bitmap.isRecycled || age !in 0..300000) {
            cache.remove(key)
            null
        } else {
            hits++
            CataloguePerf.event("poster.cache.hit")
            entry.bitmap
        }
    }
    /**
     * Maps a key to the `elapsedRealtime` time until which it counts as failed, holding at most
     * 128 keys.
     */
    private val failures = LruCache<Key, Long>(128)
    /**
     * Holds the pending and running flights in insertion order, with at most one per key.
     */
    private val flights = linkedMapOf<Key, Flight>()
    /**
     * Flights handed to the pool whose completion has not yet been processed.
     */
    private val running = linkedSetOf<Flight>()
    /**
     * Number of running flights per owner, kept in step by `drain` and `released`.
     */
    private val counts = linkedMapOf<Any, Int>()
    /**
     * Four daemon threads at background priority. Because `allowCoreThreadTimeOut` is on, the
     * threads end after 30 s idle.
     */
    private val worker by lazy {
        ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { job ->
            Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); job.run() }, "Artwork")
                .apply { isDaemon = true }
        }.apply { allowCoreThreadTimeOut(true) }
    }
    /**
     * True until 60 s after the last failed fetch of this key.
     */
    fun failed(key: Key) = (failures[key] ?: 0L) > SystemClock.elapsedRealtime()
    fun subscribe(owner: Any, order: Long, key: Key, address: String, done: (Bitmap?) -> Unit): Ticket {
        val id = Any()
        // A running or queued flight for the same key absorbs the request and is raised to the
        // higher order, so no second download starts.
        flights[key]?.let {
            it.order = maxOf(it.order, order)
            joins++
            CataloguePerf.event("poster.flight.join")
            it.subscribers[id] = Subscriber(owner, done)
            return Ticket(it, id)
        }
        val flight = Flight(key, address, owner, order)
        flight.subscribers[id] = Subscriber(owner, done)
        // The job never throws. Any exception becomes a null image, and an OutOfMemoryError also
        // empties the bitmap cache before reporting null.
        flight.job = Runnable {
            val image = try {
                fetch(flight)
            } catch (_: Exception) {
                null
            } catch (_: OutOfMemoryError) {
                cache.evictAll()
                null
            }
            // Completion goes through the main handler, so the shared maps are updated on the main
            // looper.
            main.post { complete(flight, image) }
        }
        flights[key] = flight
        drain()
        return Ticket(flight, id)
    }
    /**
     * Fills up to four running slots. Each pass takes the highest-order flight that is not
     * cancelled, not already running, and whose owner has fewer than two running. For example, if
     * owner A has orders 5, 7 and 9 and owner B has 3, the passes pick 9 and then 7, then 3
     * because A is at its limit, and then stop because 5 is blocked.
     */
    private fun drain() {
        while (running.size < 4) {
            val candidate = flights.values.asSequence()
                .filter { !it.cancelled && it !in running && (counts[it.owner] ?: 0) < 2 }
                .maxByOrNull { it.order } ?: return
            running += candidate
            counts[candidate.owner] = (counts[candidate.owner] ?: 0) + 1
            peak = maxOf(peak, running.size)
            worker.execute(candidate.job)
        }
    }
    /**
     * Only a flight still in `running` decrements its owner's count. An owner whose count reaches
     * zero is removed from the map.
     */
    private fun released(flight: Flight) {
        if (running.remove(flight)) {
            val next = (counts[flight.owner] ?: 1) - 1
            if (next == 0) counts.remove(flight.owner) else counts[flight.owner] = next
        }
    }
    /**
     * Marks the flight cancelled and closes any open connection. The running slot is freed here
     * only if the job was still in the pool queue; otherwise `complete` frees it when the job
     * returns.
     */
    private fun cancel(flight: Flight) {
        if (flights[flight.key] === flight) flights.remove(flight.key)
        flight.cancelled = true
        flight.connection?.disconnect()
        if (flight in running && worker.remove(flight.job)) released(flight)
    }
    fun unsubscribe(ticket: Ticket) {
        ticket.flight.subscribers.remove(ticket.id)
        if (ticket.flight.subscribers.isEmpty()) cancel(ticket.flight)
        drain()
    }
    /**
     * Removes this owner's subscriptions from every flight by identity and cancels the flights
     * that end up with no subscribers.
     */
    fun cancelOwner(owner: Any) {
        flights.values.toList().forEach { flight ->
            flight.subscribers.entries.removeAll { it.value.owner === owner }
            if (flight.subscribers.isEmpty()) cancel(flight)
        }
        drain()
    }
    /**
     * Also evicts the cached entries tagged with this order, which are those made from addresses
     * with a query or fragment.
     */
    fun release(owner: Any, order: Long) {
        cancelOwner(owner)
        cache.snapshot().keys.filter { it.privateOwner == order }.forEach(cache::remove)
    }
    /**
     * Always frees the running slot and refreshes the scope first. Caching, failure recording and
     * callbacks happen only for a flight that is not cancelled, is in the current scope, and is
     * still the registered flight for its key; otherwise its subscribers are never called.
     */
    private fun complete(flight: Flight, image: Bitmap?) {
        released(flight); refresh()
        if (!flight.cancelled && current(flight.key.scope) && flights[flight.key] === flight) {
            flights.remove(flight.key)
            if (image != null) {
                cache.put(flight.key, Image(image, SystemClock.elapsedRealtime()))
                failures.remove(flight.key)
            } else {
                failures.put(flight.key, SystemClock.elapsedRealtime() + 60_000)
            }
            // Subscribers are copied and cleared before the callbacks run, so a callback that
            // subscribes again starts a new flight instead of touching this list.
            val waiters = flight.subscribers.values.toList()
            flight.subscribers.clear()
            waiters.forEach { it.done(image) }
        }
        drain()
    }
    /**
     * Iterates over a copy because `cancel` removes entries from `flights`.
     */
    private fun clear() { flights.values.toList().forEach(::cancel); cache.evictAll(); failures.evictAll() }
    /**
     * Background and harsher levels, and running-critical, empty the cache. Running-low and the
     * levels between it and background, such as UI hidden, halve its byte size.
     */
    fun trim(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ||
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) cache.evictAll()
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) cache.trimToSize(cache.size() / 2)
    }
    /**
     * The `queued` count holds flights not yet handed to the pool, because cancelled flights have
     * already been removed from `flights`.
     */
    fun stats(): JSONObject = JSONObject().put("cacheBytes", cache.size())
        .put("budgetBytes", BUDGET).put("hits", hits).put("joins", joins)
        .put("starts", starts.get()).put("peak", peak).put("active", running.size)
        .put("queued", flights.values.count { it !in running }).put("decodedBytes", decoded.get())
        .put("downloadBytes", bytes.get())
    private var hits = 0L
    private var joins = 0L
    private val starts = AtomicLong()
    private val decoded = AtomicLong()
    private val bytes = AtomicLong()
    /**
     * Weak on both sides, so neither activities nor loaders are kept alive by this registry.
     */
    private val owners = WeakHashMap<Activity, MutableList<WeakReference<PosterLoader>>>()
    /**
     * Unwraps at most 12 layers of `ContextWrapper` to find an activity. It returns null for a
     * context that is not a wrapper, or for a wrapper whose base is itself.
     */
    private fun activity(context: Context): Activity? {
        var value = context
        repeat(12) {
            if (value is Activity) return value
            val next = (value as? ContextWrapper)?.baseContext ?: return null
            if (next === value) return null
            value = next
        }
        return null
    }
    /**
     * Registers a loader under its activity at most once by identity, and prunes cleared
     * references on each call.
     */
    fun track(context: Context, loader: PosterLoader) {
        val owner = activity(context) ?: return
        val values = owners.getOrPut(owner) { mutableListOf() }
        values.removeAll { it.get() == null }
        if (values.none { it.get() === loader }) values += WeakReference(loader)
    }
    /**
     * Forwards the foreground state to each live loader of the activity, iterating over a copy of
     * the list.
     */
    fun foreground(activity: Activity, value: Boolean) {
        owners[activity]?.toList()?.forEach { it.get()?.foreground(value) }
    }
    /**
     * Re-evaluates the scope on resume, but only after a namespace has been created once.
     */
    fun resumed(activity: Activity) {
        if (environment != null) namespace(activity)
    }
    // Redirects are followed by hand so every hop is checked again.
    private fun fetch(flight: Flight): Bitmap? {
        // Runs on a worker thread. Any `require` or `error` failure throws, and the job turns that
        // into a null image.
        var url = URL(flight.address)
        var body: ByteArray? = null
        // One 12 s deadline covers all hops and the body read, and each connection's timeouts are
        // capped at the time remaining.
        val deadline = SystemClock.elapsedRealtime() + 12_000
        starts.incrementAndGet()
        CataloguePerf.event("poster.network.start")
        // Allows at most four requests. If all four are redirects, `body` stays null and the
        // result is null.
        for (attempt in 0 until 4) {
            if (flight.cancelled || Thread.currentThread().isInterrupted) return null
            require((url.protocol == "https" || (url.protocol == "http" && flight.key.http)) &&
                url.userInfo == null)
            val budget = deadline - SystemClock.elapsedRealtime()
            require(budget > 0)
            val connection = url.openConnection() as HttpURLConnection
            flight.connection = connection
            try {
                if (flight.cancelled) return null
                connection.connectTimeout = minOf(6_000L, budget).toInt()
                connection.readTimeout = minOf(6_000L, budget).toInt()
                connection.instanceFollowRedirects = false
                val code = connection.responseCode
                if (code in 300..399) {
                    // The Location header is resolved against the current URL, so relative
                    // redirects work. A missing header throws.
                    url = URL(url, connection.getHeaderField("Location") ?: error("No redirect"))
                } else {
                    // The status must be exactly 200. A declared length above 2 MiB is refused up
                    // front, while an unknown length of -1 passes and is checked by the read loop.
                    require(code == 200 && connection.contentLengthLong <= 2_097_152)
                    body = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8_192)
                        while (true) {
                            // Cancellation, interruption and the deadline are checked before every
                            // 8 KiB read, so a stalled or cancelled download stops between chunks.
                            require(!flight.cancelled && !Thread.currentThread().isInterrupted &&
                                SystemClock.elapsedRealtime() < deadline)
                            val read = input.read(buffer)
                            if (read < 0) break
                            require(output.size() + read <= 2_097_152)
                            output.write(buffer, 0, read)
                            bytes.addAndGet(read.toLong())
                        }
                        output.toByteArray()
                    }
                    break
                }
            } finally {
                if (flight.connection === connection) flight.connection = null
                connection.disconnect()
            }
        }
        val data = body ?: return null
        if (flight.cancelled) return null
        // The first decode reads only the dimensions, which must each lie between 1 and 20000,
        // before any pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        require(bounds.outWidth in 1..20_000 && bounds.outHeight in 1..20_000)
        return BitmapFactory.Options().apply { inSampleSize = 1 }
            .also {
                // Doubles the sample size until the longer side fits the key's edge. For example,
                // 3000 by 2000 with edge 500 goes through 3000, 1500 and 750, then reaches 375 at
                // size 8, giving about 375 by 250.
                while (maxOf(bounds.outWidth, bounds.outHeight) / it.inSampleSize > flight.key.edge) it.inSampleSize *= 2
            }.let { sample ->
                BitmapFactory.decodeByteArray(data, 0, data.size, sample)?.also {
                    decoded.addAndGet(it.allocationByteCount.toLong())
                    CataloguePerf.event("poster.decode.bytes", it.allocationByteCount.toLong())
                }
            }
    }
}
