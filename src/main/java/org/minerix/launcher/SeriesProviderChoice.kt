/*
 * Keeps a small in-memory cache of series metadata for each provider, scoped by library owner and
 * active profile, and picks which of several provider rows for the same series has the best
 * episode coverage. choose serves cached rows first and fetches the rest on a two-thread pool. On
 * the main thread, a 200 ms validity watch and an 8-second deadline run alongside the fetches.
 * Whichever of watch, deadline or last worker arrives first runs finish once. finish cancels
 * leftover work, refreshes names and identities, keeps only compatible rows and reports the
 * winner. Cache reads and writes are synchronized on the object, and clear bumps epoch so running
 * choices give up.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object SeriesProviderChoice {
    /**
     * at is an elapsedRealtime stamp; details may be null when the data was too large or lost its
     * full-detail slot, while coverage is always kept.
     */
    private data class Cached(val at: Long, val name: String, val identity: ContentIdentity?, val coverage: SeriesCoverage, val details: SeriesDetails?)

    private const val TTL = 2 * 60_000L
    private val io = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * choose captures this value at start and treats any later increment by clear as invalidation.
     */
    private val epoch = AtomicInteger()
    /**
     * Insertion-ordered, so the first key is always the least recently written entry.
     */
    private val cache = linkedMapOf<String, Cached>()

    /**
     * Hashing owner and active profile together keeps different owners or profiles from sharing
     * keys, and clear removes entries by this prefix.
     */
    private fun scope(c: Context) = ProfileRules.digest(ProviderLibraryOptions.owner(c) + "|" + ProfileStore.activeId(c)) + ":"
    private fun key(scope: String, provider: String, id: String) = scope + provider + ":" + id

    /**
     * Re-assesses the row against a copy carrying the cached name and identity, so an entry whose
     * stored name no longer matches the row counts as a miss.
     */
    private fun usable(row: SourceCandidate, value: Cached) =
        SourceMatchRules.assess(row, row.copy(result = row.result.copy(name = value.name), identity = value.identity)).confidence != SourceMatchRules.Confidence.NONE

    /**
     * A hit must exist, be younger than TTL and still be usable. Example: stored at 10000, read at
     * 130000 gives age 120000, which is not below TTL, so it returns null.
     */
    @Synchronized private fun read(scope: String, row: SourceCandidate): Cached? {
        val value = cache[key(scope, row.result.providerKey, row.result.id)] ?: return null
        val age = SystemClock.elapsedRealtime() - value.at
        return value.takeIf { age in 0 until TTL && usable(row, it) }
    }

    /**
     * Each episode costs 256 plus two per character of four strings. Example: 1000 episodes of 200
     * characters each estimate 656000, so details are kept. Details are dropped above 1500
     * episodes or 1,048,576.
     */
    @Synchronized private fun put(scope: String, provider: String, data: SeriesDetails): Cached {
        // Rough in-memory size; oversized details are not kept.
        val approximate = data.episodes.sumOf { 256L + 2L * (it.item.name.length + it.item.image.length + it.description.length + it.item.seriesImage.length) } +
            2L * (data.description.length + data.cast.length + data.backdrop.length)
        val value = Cached(SystemClock.elapsedRealtime(), data.summary.name, data.identity, SeriesCoverage.from(data),
            data.takeIf { it.episodes.size <= 1500 && approximate <= 1_048_576L })
        store(key(scope, provider, data.summary.id), value)
        return value
    }

    /**
     * Removing before reinserting moves the key to the end, so eviction beyond 32 entries drops
     * the oldest writes first.
     */
    @Synchronized private fun store(key: String, value: Cached) {
        cache.remove(key); cache[key] = value
        while (cache.size > 32) cache.remove(cache.keys.first())
        // Only the two most recent entries keep their full details.
        cache.filterValues { it.details != null }.keys.toList()
            .dropLast(2).forEach { key -> cache[key]?.let { cache[key] = it.copy(details = null) } }
    }

    /**
     * The provider key comes from SeriesHistory.identity, the same key details later builds its
     * lookup from.
     */
    fun remember(c: Context, p: Provider, data: SeriesDetails) {
        put(scope(c), SeriesHistory.identity(p), data)
    }

    fun coverage(c: Context, row: SourceCandidate) = read(scope(c), row)?.coverage

    /**
     * A synthetic candidate built from the summary lets the usable check compare the cached name
     * against the show's name.
     */
    fun details(c: Context, p: Provider, show: SeriesSummary): SeriesDetails? =
        read(scope(c), SourceCandidate(SearchResult("series", show.id, show.id, show.name, show.image,
            "", "", SeriesHistory.identity(p)), null))?.details

    /**
     * Only the current scope's entries go, but the epoch bump invalidates every running choose.
     */
    @Synchronized fun clear(c: Context) {
        val prefix = scope(c)
        cache.keys.removeAll { it.startsWith(prefix) }
        epoch.incrementAndGet()
    }

    /**
     * done gets null when there are no candidates or none are eligible. canceled is used only when
     * finish finds the context changed, and early returns skip both when allowed() is false.
     */
    fun choose(activity: Activity, entries: List<SavedProvider>, anchor: SourceCandidate,
               ordered: List<SourceCandidate>, allowed: () -> Boolean, canceled: () -> Unit = {},
               family: List<SourceCandidate> = ordered,
               done: (SearchResult?) -> Unit) {
        val scope = scope(activity); val owner = ProviderLibraryOptions.owner(activity)
        val profile = ProfileStore.activeId(activity); val revision = epoch.get()
        // Only the first row per provider key counts, at most eight of them.
        val candidates = ordered.distinctBy { it.result.providerKey }.take(8)
        if (candidates.isEmpty()) { if (allowed()) done(null); return }
        // A single candidate identical to the anchor needs no fetch.
        if (candidates.size == 1 && SmartSourceRules.reference(candidates.single().result) ==
            SmartSourceRules.reference(anchor.result)) {
            if (allowed()) done(candidates.single().result); return
        }
        // left counts unresolved candidates; whichever decrement reaches zero triggers finish.
        val finished = AtomicBoolean(); val left = AtomicInteger(candidates.size)
        val deadline = SystemClock.elapsedRealtime() + 8_000L
        val found = ConcurrentHashMap<String, Cached>(); val bestLock = Any()
        val bestDetails = AtomicReference<Pair<String, Cached>?>()
        val active = ConcurrentHashMap<String, XtreamClient>()
        val futures = CopyOnWriteArrayList<Future<*>>()
        fun valid() = !finished.get() && SystemClock.elapsedRealtime() < deadline && allowed() &&
            !activity.isFinishing && !activity.isDestroyed && owner == ProviderLibraryOptions.owner(activity) &&
            profile == ProfileStore.activeId(activity) && revision == epoch.get()
        // lateinit lets finish remove these callbacks and lets watch repost itself.
        lateinit var timeout: Runnable; lateinit var watch: Runnable
        val checking = Runnable {
            if (valid()) Toast.makeText(activity, "Checking which provider has the latest episodes…", Toast.LENGTH_SHORT).show()
        }
        fun finish() {
            // The compareAndSet means only the first of timeout, watch or last worker proceeds.
            if (!finished.compareAndSet(false, true)) return
            main.removeCallbacks(timeout); main.removeCallbacks(checking); main.removeCallbacks(watch)
            active.values.forEach(XtreamClient::cancel)
            futures.forEach { it.cancel(true) }
            // Unlike valid, this ignores the deadline and finished flag, so a timeout still
            // reports a choice from partial results.
            if (!allowed() || activity.isFinishing || activity.isDestroyed || owner != ProviderLibraryOptions.owner(activity) ||
                profile != ProfileStore.activeId(activity) || revision != epoch.get()) { canceled(); return }
            // Fetched or cached names and identities replace the originals, matched by reference.
            val refreshed = family.map { row ->
                found[SmartSourceRules.reference(row.result)]?.let { value ->
                    row.copy(result = row.result.copy(name = value.name), identity = value.identity)
                } ?: row
            }
            val current = refreshed.find { SmartSourceRules.reference(it.result) == SmartSourceRules.reference(anchor.result) } ?: anchor
            // Compatibility uses the refreshed rows and stored match decisions, then filters
            // candidates so their original order is kept.
            val eligible = SmartSourceRules.compatible(current, refreshed, SourceMatchDecisions(activity)::status)
                .mapTo(HashSet()) { SmartSourceRules.reference(it.result) }.let { allowedRefs ->
                    candidates.filter { SmartSourceRules.reference(it.result) in allowedRefs }
                }
            val coverageMap = found.mapValues { it.value.coverage }
            val references = eligible.map { SmartSourceRules.reference(it.result) }
            val best = SeriesCoverage.best(references, coverageMap)
            val bestRow = eligible.firstOrNull { SmartSourceRules.reference(it.result) == best }
            // Re-storing the leading details makes them the newest entry again, so they keep full
            // details even if later puts stripped them.
            if (bestRow != null) synchronized(bestLock) {
                val current = bestDetails.get()
                if (current != null && current.first == best) store(key(scope, bestRow.result.providerKey, bestRow.result.id), current.second)
            }
            CataloguePerf.event("series.choice.completed")
            done(bestRow?.result)
        }
        // Polls every 200 ms so a closed activity or profile switch ends the choice promptly.
        watch = Runnable { if (!valid()) finish() else main.postDelayed(watch, 200L) }
        main.postDelayed(watch, 200L)
        timeout = Runnable { CataloguePerf.event("series.choice.deadline"); finish() }
        main.postDelayed(timeout, 8_000L)
        main.postDelayed(checking, 400L)
        candidates.forEach { row ->
            val reference = SmartSourceRules.reference(row.result)
            // A cache hit resolves the row immediately; if every row hits, finish runs
            // synchronously inside choose.
            val cached = read(scope, row)
            if (cached != null) {
                found[reference] = cached
                if (left.decrementAndGet() == 0) finish()
                return@forEach
            }
            futures += io.submit {
                try {
                    if (!valid()) return@submit
                    // Unknown providers and M3U providers give no result but are still counted
                    // down below.
                    val entry = entries.find { it.key == row.result.providerKey } ?: return@submit
                    if (entry.provider.isM3u) return@submit
                    val source = XtreamClient(entry.provider, true)
                    active[reference] = source
                    try {
                        if (!valid()) return@submit
                        val data = source.seriesDetails(
                            SeriesSummary(row.result.id, row.result.name, row.result.image)
                        )
                        // This detail-free value exists only to test usability before anything is
                        // cached.
                        val value = Cached(SystemClock.elapsedRealtime(), data.summary.name, data.identity,
                            SeriesCoverage.from(data), null)
                        if (valid() && usable(row, value)) {
                            val cachedDetails = put(scope, entry.key, data)
                            found[reference] = value
                            // bestDetails keeps whichever fetched row with retained details has
                            // won the pairwise coverage comparison so far.
                            if (cachedDetails.details != null) synchronized(bestLock) {
                                val current = bestDetails.get()
                                val candidateRefs = candidates.map { SmartSourceRules.reference(it.result) }
                                    .filter { it == reference || it == current?.first }
                                val coverages = buildMap {
                                    current?.let { put(it.first, it.second.coverage) }
                                    put(reference, cachedDetails.coverage)
                                }
                                if (SeriesCoverage.best(candidateRefs, coverages) == reference) {
                                    bestDetails.set(reference to cachedDetails)
                                }
                            }
                            CataloguePerf.event("series.choice.metadata")
                        }
                    } finally {
                        // The client is closed whether or not the fetch succeeded.
                        active.remove(reference); source.cancel()
                    }
                } catch (e: Exception) {
                    CataloguePerf.event("series.choice.unavailable")
                } finally {
                    // The last worker hands finish to the main thread, and the finished flag makes
                    // a late or repeated call harmless.
                    if (left.decrementAndGet() == 0) main.post(::finish)
                }
            }
        }
    }
}
