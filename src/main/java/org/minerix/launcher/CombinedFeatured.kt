/*
 * Builds featured movie and series picks from up to eight saved providers and delivers them in
 * stages to a callback on the main thread. preview can replay a stored snapshot early. load first
 * rebuilds that snapshot from the local database, then samples each provider per kind from the
 * database or the network. Every update passes through FeaturedCohorts and
 * CombinedFeaturedRules.choose before delivery. A generation counter, the shared cache epoch and
 * the provider version guard every step, so stale work is dropped or reported once through
 * invalidated. A process-wide sample cache is shared by all instances, and close stops all work.
 */
package org.minerix.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.Closeable
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * After close, every entry point returns early and posted callbacks are removed, so no callback
 * runs on a closed instance.
 */
class CombinedFeatured(private val context: Context? = null) : Closeable {
    @Volatile
    private var closed = false

    /**
     * Raised by each load and by close; tasks compare their captured generation with it to learn
     * that they were superseded.
     */
    @Volatile
    private var epoch = 0
    /**
     * The outer task of load queues one task per provider here, so at most two providers are
     * sampled at once.
     */
    private val worker = Executors.newFixedThreadPool(2) as ThreadPoolExecutor
    private val main = Handler(Looper.getMainLooper())
    private val lock : Any = Any()
    /**
     * SearchSource objects in flight for the current load, guarded by lock; a new load or close
     * cancels them all.
     */
    private val sources : MutableSet<SearchSource> = linkedSetOf()
    private val path = context?.getDatabasePath("combined-catalog.db") ?. absolutePath
    private val disk = context ?. let { FeaturedSnapshotStore(File(it.cacheDir, "home-featured-v1")) }
    /**
     * Set once any real result reaches changed; after that, preview no longer replays snapshots.
     */
    private var hasPublished = false
    /**
     * The last list passed to changed; an equal list is not delivered again.
     */
    private var lastEmitted: List<CombinedFeatureChoice?>? = null

    companion object {
        /**
         * Shared by every instance and kept in insertion order, so removing the first key evicts
         * the oldest entry once there are more than 32.
         */
        private val cache = LinkedHashMap<String, Cached>()
        /**
         * clearCache raises this; a load that started before the clear sees a mismatch and treats
         * its results as invalid.
         */
        private val cacheEpoch = AtomicLong()
        fun clearCache(context: Context? = null) {
            synchronized(cache) {
                cache.clear()
                cacheEpoch.incrementAndGet()
            }

            // With a context, the on-disk snapshots are deleted too.
            context ?. let { FeaturedSnapshotStore(File(it.cacheDir, "home-featured-v1")).clear() }
        }

        private data class Cached(val time: Long, val sample: FeaturedSample, val stamp: CombinedSearchPages.Stamp?)
    }

    /**
     * Reads the stored snapshot on the worker and posts it only if nothing real has been published
     * yet, the scope still matches a fresh capture, and the provider version has not changed. Read
     * errors are swallowed.
     */
    fun preview(
        scope: CombinedPreviewScope,
        changed: (List<CombinedFeatureChoice?>) -> Unit,
    ) {
        if (closed || disk == null || scope.selected.isEmpty()) return
        worker.execute {
            runCatching {
                // The version is read before the snapshot, so a provider change during the read
                // discards the preview.
                val version = CloudDatabase.providerVersion(scope.owner)
                val value = disk?.read(snapshotKey(scope))
                if (value == null || !FeaturedSnapshotCodec.permitted(
                        value,
                        scope.selected,
                    )
                )
                    return@runCatching
                main.post {
                    if (closed || hasPublished || !current(scope) || version != CloudDatabase.providerVersion(
                            scope.owner,
                        )
                    ) return@post
                    CataloguePerf.event("home.snapshot.preview.hit")
                    changed(value)
                }
            }
        }
    }

    /**
     * Starts a new generation, cancels the previous one, then delivers results in stages: a stored
     * snapshot, then partial updates per provider and kind, then a complete set followed by
     * finished.
     */
    fun load(
        entries: List<SavedProvider>,
        invalidated: () -> Unit = { },
        finished: () -> Unit = { },
        changed: (List<CombinedFeatureChoice?>) -> Unit,
    ) {
        if (closed) return
        // This invalidates every task of earlier loads, which check generation against epoch.
        epoch++
        val generation = epoch
        synchronized(lock) {
            sources.toList().also { sources.clear() }
        }.forEach(SearchSource::cancel)
        // Drops tasks that were queued but not started; running ones exit on their generation
        // check.
        worker.queue.clear()
        // Removes duplicate keys, sorts for a stable order and keeps eight; for example, ten
        // entries with two repeated keys become eight distinct providers, and all of them are
        // kept.
        val selected = entries.distinctBy(SavedProvider::key).sortedBy(SavedProvider::key).take(8)
        val keys = selected.map(SavedProvider::key)
        val scope = context ?. let(FeaturedScope::capture)
        val version = scope ?.let { CloudDatabase.providerVersion(it.owner) } ?: 0L
        // Joins the database path, the scope sample key or "network", and the provider version, so
        // a version bump misses older cache entries.
        val cacheKey ="${path.orEmpty()}|${scope?.key("sample") ?: "network"}|$version"
        val cacheState = cacheEpoch.get()
        val stamps= mutableMapOf<Pair<String, String>, CombinedSearchPages.Stamp?>()
        // The scope language packs two values, so "en:true" gives language "en" and showAll true;
        // a value without ':' is used whole for both.
        val language = scope ?. language ?. substringBefore(':').orEmpty()
        val showAll = scope ?. language ?. substringAfter(':') == "true"
        val cohorts = FeaturedCohorts()
        val delivery = FeaturedDeliveryGate()
        // Each provider is sampled for two kinds, so the load is complete when this reaches zero.
        val pending = AtomicInteger(selected.size * 2)
        // Ensures invalidated is posted at most once per load.
        val cancelled = AtomicBoolean()
        fun current()= !closed && generation == epoch
        fun requestedScope()= cacheState == cacheEpoch.get() && this.current(scope)
        fun requestedProviderVersion()= scope == null || CloudDatabase.providerVersion(scope.owner) == version
        fun valid()=current()&&requestedScope()&&requestedProviderVersion()
        // Runs work on the main thread, once per generation, and only if the load is still current
        // when the post runs.
        fun retry(work:()->Unit){ if(!closed&&generation==epoch&&cancelled.compareAndSet(false,true)) main.post({ if(current()) work() }) }
        // Choosing runs on the calling worker. Delivery on the main thread drops the result if the
        // load is invalid, rejects revisions older than one already accepted, and skips a list
        // equal to the last one emitted.
        fun publish(snapshot:FeaturedCohorts.Snapshot) {
            val selectedValue = CataloguePerf.measure("home.feature.choose") {
                CombinedFeaturedRules.choose(keys,snapshot.rows,
                    snapshot.facts)
            }
            main.post({
                if(!valid()){ retry(invalidated);return@post }
                if(!delivery.accept(snapshot.revision)) return@post
                hasPublished=true
                CataloguePerf.observe("home.feature", selectedValue)
                if(lastEmitted!=selectedValue){ lastEmitted=selectedValue
                    CataloguePerf.measure("ui.home.feature") { changed(selectedValue) } }
            })
        }
        // With no providers, four empty slots are delivered at once and the load finishes.
        if (selected.isEmpty()) {
            main.post {
                if (valid()) {
                    hasPublished = true
                    changed(List(4) { null })
                    finished()
                } else retry(invalidated)
            }
            return
        }
        worker.execute {
            // Key of the stored selection; only set when the scope matches the requested providers.
            var storeKey: String? = null
            // A stored snapshot is used only when the scope's selection equals the requested keys
            // as sets, whatever their order.
            if (scope != null && disk != null && scope.selected.toSet() == keys.toSet()) runCatching {
                storeKey = snapshotKey(scope)
                val snapshot = disk?.read(
                    storeKey!!,
                ) ?.takeIf { FeaturedSnapshotCodec.permitted(it, keys) }
                // The snapshot's choices, expanded into their options, are looked up in the local
                // database to rebuild the rows. These rows are published before any network work.
                if (snapshot != null && valid()) SearchDatabase(context !!, "combined-catalog.db").use { db ->
                    val choices = snapshot.filterNotNull().flatMap { it.options.ifEmpty { listOf(it) } }
                        .distinctBy { FeaturedCohorts.reference(it) }
                    val (references, facts) = db.featuredReferences(choices, language, showAll)
                    val rows = references.map {
                        // Each reference is matched back to its provider to get its display name
                        // and artwork.
                        val source = selected.first { provider -> provider.key == it.providerKey }
                        it.copy(
                            source = source.name,
                            item = it.item.copy(image = SearchSource(source.provider).safeArtwork(it.item.image)),
                        )
                    }
                    synchronized(lock) {
                        rows.groupBy(
                            { it.providerKey to it.item.kind },
                            { it },
                        ).forEach { (key, values) -> cohorts.replace(key.first, key.second, values, facts) }
                    }
                    if (valid()) {
                        val current = synchronized(lock) { cohorts.snapshot() }
                        publish(current)
                    }
                }
            }
            // The per-provider tasks start only if nothing changed during the snapshot step.
            if (!valid()) return@execute retry(invalidated)
                for (item in selected) {
                    if (closed || generation != epoch) return@execute
                    runCatching {
                        worker.execute {
                            val source = SearchSource(item.provider)
                            synchronized(lock) {
                                // The generation is checked again under lock before registering,
                                // so a concurrent load or close either cancels this source or
                                // stops it here.
                                if (closed || generation != epoch) return@execute
                                sources += source
                            }
                            var db : SearchDatabase? = null
                            try {
                                // Movies are sampled first, then series; each kind counts once
                                // toward pending.
                                listOf("movie", "series").forEach { kind ->
                                    if (!valid()) return@execute retry(invalidated)
                                    // A digest of the credentials is part of the key, so changing
                                    // the server or login misses the earlier sample.
                                    val identity =
                                        "$cacheKey:${item.key}:$kind:${ProfileRules.digest(item.provider.server + "\n" + item.provider.username + "\n" + item.provider.password)}:${item.provider.allowHttp}:${item.provider.format}"
                                    val now = SystemClock.elapsedRealtime()
                                    val pages = this.path ?.let { CombinedSearchPages.stamp(it, kind) }
                                    // A cached sample is reused for a minute while the pages stay unchanged and unwritten.
                                    val cached = synchronized(cache) {
                                        cache[identity]?.takeIf {
                                            // For example, an entry cached at 1 000 ms and read at
                                            // 50 000 ms is 49 000 ms old and is reused. Read at 61
                                            // 000 ms, it is fetched again. A negative age is never
                                            // reused.
                                            now - it.time in 0 until 60_000L && it.stamp == pages && (pages == null || pages.writers == 0)
                                        }
                                    }
                                    val sample = runCatching {
                                        cached?.sample?.also { CataloguePerf.event("home.sample.cache.hit") } ?: run {
                                            if (db == null && context != null) db = SearchDatabase(context, "combined-catalog.db")
                                            // The database sample is tried first. If it fails or
                                            // is empty, four network preview items are fetched and
                                            // filtered by language.
                                            val fresh = runCatching { db ?.featuredSample(item.key,kind,language,showAll) }.getOrNull()
                                                ?.takeIf { it.items.isNotEmpty() } ?: run {
                                                val items = runCatching { source.catalogPreview(kind, 4) }.getOrDefault(emptyList())
                                                val metadata = runCatching { db ?.featuredMetadata(item.key,kind,items) }.getOrNull()
                                                    ?: FeaturedMetadata(emptyMap(), emptyMap())
                                                // Without a context there is no language metadata,
                                                // so every item is kept.
                                                val visible = if (context == null) items else items.filter {
                                                    val value = metadata.languages[it.id]
                                                        ?: CatalogueLanguage.detect(it.name)
                                                    CatalogueLanguage.matches(value, language, showAll)
                                                }
                                                FeaturedSample(visible, metadata.facts)
                                            }
                                            // A sample is cached only if the load is still valid,
                                            // the sample has items, and the pages show no writers
                                            // and are unchanged since the read.
                                            if(valid()&&fresh.items.isNotEmpty()&&(pages==null||(pages.writers==0&&pages==CombinedSearchPages.stamp(path!!,kind)))){
                                                synchronized(cache){ cache[identity]=Cached(now,fresh,pages)
                                                    while (cache.size > 32) cache.remove(cache.keys.first()) }
                                            }
                                            fresh
                                        }
                                    }.getOrDefault(FeaturedSample(emptyList(), emptyMap()))
                                    if (!valid()) return@execute retry(invalidated)
                                    val rows = sample.items.map {
                                        CombinedFeatureChoice(
                                            item.key,
                                            item.name,
                                            it.copy(image = source.safeArtwork(it.image)),
                                        )
                                    }
                                    // Records the page stamp for the settled check, then publishes
                                    // this partial snapshot right away.
                                    synchronized(lock) { stamps[item.key to kind] = pages
                                        cohorts.replace(item.key, kind, rows, sample.facts) }.let(::publish)
                                    // Only the last of the two tasks per provider gets here, and
                                    // it publishes the full set.
                                    if (pending.decrementAndGet() == 0 && valid()) {
                                        val complete = synchronized(lock) { cohorts.snapshot() }
                                        publish(complete)
                                        if (scope != null && disk != null && storeKey != null && keys.toSet() == scope.selected.toSet()) {
                                            // Only a selection built from settled, unchanged pages is stored.
                                            val settled = synchronized(lock) {
                                                // Every provider-kind pair needs a stamp that is
                                                // present, has no writers, and still equals the
                                                // current stamp.
                                                stamps.size == selected.size * 2 && stamps.all { (key, value) ->
                                                    value != null && value.writers == 0 &&
                                                        value == CombinedSearchPages.stamp(path!!, key.second)
                                                }
                                            }
                                            if (settled) {
                                                val chosen = CombinedFeaturedRules.choose(keys, complete.rows, complete.facts)
                                                // A selection where every slot is null is not
                                                // stored.
                                                if (chosen.any { it != null }) disk.enqueue(storeKey!!, chosen)
                                            }
                                        }
                                        main.post {
                                            if (valid()) finished() else retry(
                                                invalidated,
                                            )
                                        }
                                    }
                                }
                            } finally {
                                // Always runs, even on an early return: it closes the lazily
                                // opened database, deregisters the source and cancels it.
                                db?.close()
                                synchronized(lock) { sources -= source }
                                source.cancel()
                            }
                        }
                    }
                }
            }
        }

        /**
         * True when there is no scope, or when a freshly captured scope equals it; without a
         * context, a non-null scope is never current.
         */
        private fun current(scope: CombinedPreviewScope?) = scope == null || context ?.let {
            FeaturedScope.capture(
                it,
            ) == scope
        } == true

        /**
         * The key includes the owner's provider stamp, so a change to the providers leads to a
         * different snapshot.
         */
        private fun snapshotKey(scope: CombinedPreviewScope) =
            scope.key(CloudDatabase(context!!).use { it.providerStamp(scope.owner) })

        /**
         * The closed flag is set first so running tasks exit. The epoch bump invalidates pending
         * checks, shutdownNow interrupts the workers, and removing the handler's messages stops
         * queued deliveries.
         */
        override fun close() {
            closed = true
            epoch++
            synchronized(lock) { sources.toList().also { sources.clear() } }.forEach(SearchSource::cancel)
            worker.shutdownNow()
            main.removeCallbacksAndMessages(null)
        }
    }
