/*
 * Drives one combined catalogue screen for a single search scope. It resolves the selected
 * providers, reads snapshot pages on one background worker and hands each result to `changed` on
 * the main thread. A read can be answered in stages: first from a memory map shared by every
 * instance, then from the disk store, then from a fast first page, and finally from the full
 * snapshot. Each asynchronous step captures the provider epoch, a preview scope and a cache key,
 * and it drops its result if any of them has moved on. `load` must finish resolving before reads,
 * provider lookups, opens, genres or variants return anything, and `close` ends all of it.
 */
package org.minerix.launcher

import android.app.Activity
import android.database.sqlite.SQLiteException
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OperationCanceledException
import android.os.SystemClock
import android.widget.Toast
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

class CombinedScreen(
    private val activity: Activity,
    private val scope: SearchScope,
    private val changed: (CombinedScreenData) -> Unit
) : Closeable {
    private val disk = CombinedSnapshotStore(File(activity.cacheDir, "combined-pages-v1"))

    companion object {
        // Keeps the elapsedRealtime time of storage along with the scope and provider version the
        // data was computed under, so later reads can refuse an entry built for a different setup.
        private data class Cached(val time: Long, val data: CombinedScreenData, val authority: CombinedPreviewScope, val providerVersion: Long)
        // Lives in the companion, so it is shared by all screens and guarded by
        // synchronized(snapshots) at every use. Insertion order makes the first key the oldest
        // one, which `remember` evicts first.
        private val snapshots = LinkedHashMap<String, Cached>()
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * `read` posts this runnable to refresh a fresh memory hit once the hit is 15 seconds old.
     * `load`, `foreground(false)` and `close` remove it.
     */
    private val delayed = Runnable { read() }
    private var latestKey = ""
    /**
     * Volatile because worker tasks read it. A cancelled signal stays cancelled, so `cancelRead`
     * swaps in a new one after every cancel.
     */
    @Volatile private var cancellation = CancellationSignal()
    /**
     * Holds the signals of running genre queries, so `cancelCurrent` stops those queries together
     * with the main read.
     */
    private val genreSignals = LinkedHashSet<CancellationSignal>()
    private val owner = ProviderLibraryOptions.owner(activity)
    private val worker = Executors.newSingleThreadExecutor()
    private val index = CombinedCatalog(activity) { read() }
    private var entries = emptyList<SavedProvider>()
    private var category = ""
    private var categoryMembers: List<String>? = null
    private var page = 0
    /**
     * `begin` hands out a ticket or null, `current` and `complete` check a ticket on the UI
     * thread, and `invalidate` is called whenever the browse position or the providers change.
     */
    private val reads = CombinedReadGate()
    private val refreshes = CatalogueRefreshGate()
    @Volatile private var closed = false
    @Volatile private var foreground = true
    /**
     * Set by `load(force)` and cleared by the next read that reaches the worker. While it is set,
     * memory hits, disk restores and the early preview are all skipped.
     */
    private var forced = false
    /**
     * Blocks a second `open` until the activation callback, the series chooser or going to the
     * background clears it.
     */
    private var opening = false
    /**
     * True from the start of `load` until its provider callback finishes. `read`, `providersReady`
     * and `open` refuse to work while it is set.
     */
    @Volatile private var resolving = false
    private var resolvedScope: CombinedPreviewScope? = null
    /**
     * Becomes true once anything has been published. The disk `preview` only fills a screen that
     * is still blank.
     */
    private var presented = false
    /**
     * Holds an action deferred by `whenProvidersReady`. It runs once after `load` resolves and is
     * dropped by a new `load`, by going to the background and by `close`.
     */
    private var pendingOpen: (() -> Unit)? = null

    /**
     * Copies and clears the set under the lock, then cancels the signals outside it, so
     * cancellation callbacks never run while genreSignals is held.
     */
    private fun cancelCurrent() { cancellation.cancel(); val current = synchronized(genreSignals) { genreSignals.toList().also { genreSignals.clear() } }; current.forEach(CancellationSignal::cancel) }
    private fun cancelRead() { cancelCurrent(); cancellation = CancellationSignal() }
    private fun publish(data: CombinedScreenData) { presented = true; changed(data) }

    /**
     * Only the movie and series scopes show disk snapshots before resolving. Every other scope
     * skips the preview and the scope and version checks on snapshots.
     */
    private val earlyDisplay = scope in setOf(SearchScope.MOVIE, SearchScope.SERIES)
    /**
     * Incremented by each `load`, by going to the background and by `close`. Callbacks compare the
     * value they captured against it to tell whether they are stale.
     */
    @Volatile private var providerEpoch = 0
    private var resolvedVersion = 0L

    /**
     * Builds the value that staleness checks compare against. It is made of the owner, the active
     * profile, the language signature, the live country, the selected providers, category
     * visibility, three stored strings, the single kind and the current browse position.
     * `scope.kinds.single()` throws unless the scope has exactly one kind.
     */
    private fun previewScope(): CombinedPreviewScope {
        val profile = ProfileStore(activity, owner).active().id
        fun envelope(name: String, key: String) =
            activity.getSharedPreferences(name, Activity.MODE_PRIVATE).getString(key, "").orEmpty()
        return CombinedPreviewScope(
            owner, profile,
            LanguageFilter(activity, profile).signature,
            LiveCountryFilter(activity, profile).selected,
            ProviderLibraryOptions(activity).selected(), CategoryGridPages.visibility(activity, owner),
            listOf(
                envelope("provider_secure", "ciphertext"),
                envelope("cloud_secure", "data"),
                if (earlyDisplay) MembershipStore(activity).catalogueDisplayScope() else envelope("membership_secure", "data")
            ), scope.kinds.single(), category, categoryMembers, page
        )
    }

    /**
     * For early-display scopes this also requires the provider version and the whole preview scope
     * to equal what `load` last resolved. A settings change made after resolving therefore turns
     * it false until the next `load`.
     */
    fun providersReady(): Boolean = !resolving && !closed && owner == ProviderLibraryOptions.owner(activity) &&
        (!earlyDisplay || resolvedVersion == CloudDatabase.providerVersion(owner) && resolvedScope == previewScope())

    /**
     * Returns null when the provider stamp cannot be read, and callers then skip the disk
     * snapshot.
     */
    private fun displayKey(scope: CombinedPreviewScope): String? = runCatching {
        CloudDatabase(activity).use { scope.key(it.providerStamp(owner)) }
    }.onFailure { CataloguePerf.event("snapshot.providers.stamp_error") }.getOrNull()

    /**
     * Only fills a blank first page for early-display scopes that have at least one selected
     * provider. The disk read runs on the worker, and the decision to show it is made on the UI
     * thread.
     */
    private fun preview(ticket: Int, capturedScope: CombinedPreviewScope, providerVersion: Long) {
        if (presented || !earlyDisplay || capturedScope.page != 0 || capturedScope.selected.isEmpty()) return
        worker.execute {
            runCatching {
            val delivery = CombinedPreviewTicket(ticket, capturedScope, providerVersion)
            val key = displayKey(capturedScope) ?: return@execute
            val data = disk.read(key)
            if (data != null && !capturedScope.permits(data)) CataloguePerf.event("snapshot.providers.scope_rejected")
            if (data != null && capturedScope.permits(data)) activity.runOnUiThread {
                // Everything is checked again here, because settings, the epoch or the activity
                // state may have changed while the disk was read.
                if (!presented && owner == ProviderLibraryOptions.owner(activity) && delivery.current(
                        providerEpoch, previewScope(), CloudDatabase.providerVersion(owner), resolving, !closed && foreground && !activity.isFinishing && !activity.isDestroyed
                    )) {
                    CataloguePerf.event("snapshot.providers.preview.hit"); CataloguePerf.measure("ui.snapshot.providers.${scope.name}") { publish(capturedScope.display(data)) }
                } else CataloguePerf.event("snapshot.providers.delivery_rejected")
            } }
        }
    }

    /**
     * Waits 32 ms, then asks the catalog to import only if the same epoch is still current. `take`
     * returning null means no refresh is pending, and then nothing is requested.
     */
    private fun startImports() {
        val ticket = providerEpoch
        main.postDelayed({
            if (!closed && foreground && providersReady() && ticket == providerEpoch)
                refreshes.take()?.let { index.request(entries, scope, it) }
        }, 32)
    }

    /**
     * Going to the background bumps the epoch and drops all pending work. Coming back reloads only
     * after a real background period, so repeated `true` calls do nothing.
     */
    fun foreground(value: Boolean) {
        val was = foreground
        foreground = value
        if (!value) { providerEpoch++; pendingOpen = null; opening = false; cancelCurrent(); main.removeCallbacks(delayed); reads.invalidate(); index.pause() }
        else if (!was) { cancelRead(); load() }
    }

    fun providers(): List<SavedProvider> = if (providersReady()) entries.toList() else emptyList()

    /**
     * References have the form "providerKey:id". For example, "abc:42" matches the entry whose key
     * is "abc", and `id` gives "42" because it takes the text after the last colon.
     */
    fun entry(reference: String): SavedProvider? = if (providersReady()) entries.firstOrNull { reference.startsWith("${it.key}:") } else null

    fun id(reference: String): String = reference.substringAfterLast(':')

    /**
     * While resolving, the action is stored together with the scope seen now. If that scope has
     * changed by the time `load` runs it, a toast is shown instead. When the screen is neither
     * resolving nor ready, the action is dropped without notice.
     */
    fun whenProvidersReady(action: () -> Unit) {
        if (resolving && !closed && foreground) { val current = previewScope(); pendingOpen = { if (current == previewScope()) action() else Toast.makeText(activity, "Your saved providers changed. Select the title again.", Toast.LENGTH_LONG).show() }; Toast.makeText(activity, "Checking saved providers…", Toast.LENGTH_SHORT).show() }
        else if (providersReady()) action()
    }

    /**
     * Only sets the browse position without reading, so the next `load` or `read` uses it. A
     * negative page becomes 0, and duplicate members are removed.
     */
    fun restoreBrowse(value: String, number: Int, members: List<String>?) {
        cancelRead(); reads.invalidate()
        category = value; categoryMembers = members?.distinct()?.toList(); this.page = number.coerceAtLeast(0)
    }

    /**
     * Does nothing once closed, in the background or finishing. Each call starts a new epoch, so
     * callbacks from earlier loads are ignored.
     */
    fun load(force: Boolean = false) {
        if (closed || !foreground || activity.isFinishing || activity.isDestroyed) return
        pendingOpen = null; cancelRead(); reads.invalidate()
        // A forced load wipes the series choice, the disk and memory snapshots and the genre
        // previews, and it marks the next read as forced.
        if (force) { SeriesProviderChoice.clear(activity); forced = true; disk.clear(); synchronized(snapshots) { snapshots.clear() }; GenrePreviewPages.clear() }
        val ticket = ++providerEpoch; resolving = true
        val expectedScope = previewScope()
        val expectedVersion = CloudDatabase.providerVersion(owner)
        if (!forced) preview(ticket, expectedScope, expectedVersion)
        // The guard lambda lets the provider lookup stop delivering once the screen is closed, in
        // the background or superseded by a newer epoch.
        CloudSync.availableProvidersWhen(activity, { !closed && foreground && ticket == providerEpoch }) { all ->
            if (closed || !foreground || activity.isFinishing || activity.isDestroyed || ticket != providerEpoch ||
                owner != ProviderLibraryOptions.owner(activity)) return@availableProvidersWhen
            val selected = ProviderLibraryOptions(activity).selected()
            val next = all.filter { it.key in selected }
            // Outstanding reads are invalidated again only when the ordered provider keys changed
            // or the load is forced.
            if (next.map { it.key } != entries.map { it.key } || force) { cancelRead(); reads.invalidate() }
            entries = next
            val current = previewScope()
            // The current browse position is copied into the expected scope, so browsing during
            // resolution does not count as a change. A change in providers, settings or provider
            // version restarts `load` with the same force flag.
            if (earlyDisplay && (expectedScope.copy(category = category, members = categoryMembers, page = page) != current || expectedVersion != CloudDatabase.providerVersion(owner))) {
                if (pendingOpen != null) Toast.makeText(activity, "Your saved providers changed. Select the title again.", Toast.LENGTH_LONG).show()
                load(force); return@availableProvidersWhen
            }
            resolvedScope = current; resolvedVersion = CloudDatabase.providerVersion(owner)
            resolving = false
            // `pendingOpen` is taken and cleared before `read` starts, and then it runs once after
            // the read has been started.
            refreshes.request(force); val ready = pendingOpen; pendingOpen = null; read(); ready?.invoke()
        }
    }

    fun browse(value: String, number: Int = 0) {
        cancelRead(); reads.invalidate(); category = value; categoryMembers = null; this.page = number.coerceAtLeast(0); read()
    }

    /**
     * A group browse clears the single category and filters by the deduplicated member list
     * instead.
     */
    fun browseGroup(members: List<String>, number: Int = 0) {
        cancelRead(); reads.invalidate(); category = ""; categoryMembers = members.distinct().toList()
        this.page = number.coerceAtLeast(0); read()
    }

    private fun cacheKey(references: List<String>, selected: String, members: List<String>?, page: Int): String {
        val profile = ProfileStore(activity, owner).active().id
        return listOf(
            owner, profile,
            LanguageFilter(activity, profile).signature,
            LiveCountryFilter(activity, profile).selected, scope.name,
            references.joinToString(","), selected,
            members?.joinToString("\u0001"), page.toString()
        ).joinToString("\u0000")
    }

    private fun read() {
        if (closed || !foreground || resolving || activity.isFinishing || activity.isDestroyed ||
            owner != ProviderLibraryOptions.owner(activity)) return
        val captured = previewScope()
        // For early-display scopes, a stale provider version or a changed resolved scope sends
        // control back to `load` instead of reading.
        if (earlyDisplay && (resolvedVersion != CloudDatabase.providerVersion(owner) || resolvedScope?.copy(category = category, members = categoryMembers, page = page) != captured)) { load(); return }
        resolvedScope = captured
        val references = entries.map { it.key }
        val selected = category
        val members = categoryMembers
        val page = page
        val key = cacheKey(references, selected, members, page)
        // A new key cancels the work still running for the previous key.
        if (key != latestKey) { cancelRead(); reads.invalidate(); latestKey = key }
        val now = SystemClock.elapsedRealtime()
        val providerVersion = resolvedVersion
        val cached = synchronized(snapshots) {
            snapshots[key]?.let { entry ->
                val allowed = !earlyDisplay || entry.authority == captured && entry.providerVersion == providerVersion
                if (!allowed) CataloguePerf.event("snapshot.memory.scope_rejected")
                // A memory entry is used only when its age falls within 0 to 120000 ms, so a
                // negative age is rejected as well.
                entry.takeIf { allowed && now - it.time in 0..120_000 }
            }
        }
        if (!forced && cached != null) {
            val immediate = cached.data.copy(message = "${readMessage(references)} · Cached library")
            CataloguePerf.event("snapshot.cache.hit")
            CataloguePerf.measure("ui.snapshot.${scope.name}") { publish(immediate) }
            startImports()
            // A hit younger than 15 seconds with a real total (-1 marks a first-page preview)
            // schedules the next read for the 15-second mark and stops. For example, a hit 6 s old
            // re-reads after 9 s. Older hits stay on screen while a full read continues.
            if (now - cached.time < 15_000 && cached.data.total >= 0) {
                index.optimizeReads(); main.removeCallbacks(delayed); main.postDelayed(delayed, 15_000 - (now - cached.time)); return
            }
        }
        // If the gate gives no ticket, the read stops here.
        val ticket = reads.begin() ?: return
        // The signal and the force flag are captured for the worker, and `forced` is consumed
        // here.
        val cancellation = cancellation; val forceLoad = forced; forced = false
        main.removeCallbacks(delayed)
        worker.execute {
            val result = runCatching { CataloguePerf.measure("read.${scope.name}") {
            val db = index.database
            cancellation.throwIfCanceled()
            // Only page 0 is stored on disk. Early-display scopes use the display key only when
            // the providers being read are exactly the selected set of the captured scope.
            val persistentKey = when {
                page != 0 -> null
                !earlyDisplay -> key
                references.isNotEmpty() && references.toSet() == captured.selected.toSet() -> displayKey(captured)
                else -> null
            }
            // The disk is consulted only when the read is not forced and there was no memory hit,
            // and for early-display scopes only when the captured scope permits the data.
            val restored = if (!forceLoad && cached == null) persistentKey?.let { disk.read(it) }?.takeIf { !earlyDisplay || captured.permits(it) } else null
            if (restored != null) activity.runOnUiThread {
                if (reads.current(ticket) && isCurrentRead(captured, providerVersion, key)) {
                    remember(key, captured, providerVersion, restored); CataloguePerf.measure("ui.snapshot.disk.${scope.name}") { publish(restored.copy(message = "${readMessage(references)} · Updating cached library…")) }; startImports()
                }
            }
            // Builds a fast first page with total -1 and empty recent and rated lists and
            // publishes it right away. The same preview is then passed into the full snapshot
            // query.
            val preview = if (cached == null && restored == null && page == 0 && scope in setOf(SearchScope.MOVIE, SearchScope.SERIES)) {
                CombinedScreenData(db.combinedCategories(references, scope, cancellation), db.combinedRows(references, scope, selected, "browse", 0, members, cancellation), emptyList(), emptyList(), -1, 0, "").also { first ->
                    activity.runOnUiThread { if (reads.current(ticket) && isCurrentRead(captured, providerVersion, key)) {
                        remember(key, captured, providerVersion, first); persist(captured, persistentKey, first)
                        CataloguePerf.measure("ui.snapshot.preview.${scope.name}") { publish(first.copy(message = "${readMessage(references)} · Updating totals and curated rows…")) }; startImports()
                    } }
                }
            } else null
            val snapshot = db.combinedSnapshot(references, scope, selected, page, members, preview, cancellation)
            // When aliases were prepared, the snapshot is queried again without the preview so
            // that it reflects them.
            val exactAliases = scope in setOf(SearchScope.MOVIE, SearchScope.SERIES) && db.prepareSearchAliases(
                references, (snapshot.rows + snapshot.recent + snapshot.rated).map { it.result }
            ) { !cancellation.isCanceled && !closed && foreground && owner == ProviderLibraryOptions.owner(activity) }
            val finalSnapshot = if (exactAliases) db.combinedSnapshot(references, scope, selected, page, members, cancellation = cancellation) else snapshot
            persistentKey to finalSnapshot.copy(countries = if (scope.kinds == listOf("live")) db.liveCountries(references, scope == SearchScope.SPORT) else emptyList())
            } }
            activity.runOnUiThread {
                // `again` asks for one more read after this one, even when this result is no
                // longer valid.
                val (valid, again) = reads.complete(ticket)
                if (valid && isCurrentRead(captured, providerVersion, key)) {
                    result.onSuccess { (persistentKey, value) ->
                        val data = value.copy(message = readMessage(references))
                        remember(key, captured, providerVersion, value); persist(captured, persistentKey, value); CataloguePerf.measure("ui.snapshot.${scope.name}") { publish(data) }
                        startImports(); index.optimizeReads()
                    }
                    if (result.isFailure) {
                        // On failure the screen prefers the memory entry for this key if its scope
                        // and version still match, then the earlier memory hit, and otherwise an
                        // empty page with total 0.
                        val retained = synchronized(snapshots) { snapshots[key]?.takeIf { !earlyDisplay || it.authority == captured && it.providerVersion == providerVersion }?.data } ?: cached?.data
                        val data = retained?.copy(
                            message = "Could not update the combined cache. Cached titles are kept; Refresh to retry."
                        ) ?: CombinedScreenData(emptyList(), emptyList(), emptyList(), emptyList(), 0, 0,
                            "Could not read the combined cache. Refresh to retry. Your provider setup and history are unchanged.")
                        publish(data); startImports()
                    }
                }
                if (again && !closed && foreground) read()
            }
        }
    }

    private fun readMessage(references: List<String>): String {
        if (references.isEmpty()) return "Choose providers in Settings → IPTV Providers."
        // A blank or null catalog status adds nothing to the message.
        val state = index.status()?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
        return "${references.size} selected providers$state"
    }

    /**
     * A result is shown only if the screen is still in the foreground and ready, the scope and
     * provider version are unchanged, and the cache key rebuilt from the current fields still
     * matches.
     */
    private fun isCurrentRead(captured: CombinedPreviewScope, providerVersion: Long, key: String) =
        !closed && foreground && providersReady() && captured == previewScope() &&
            (!earlyDisplay || providerVersion == resolvedVersion) &&
            key == cacheKey(entries.map { it.key }, category, categoryMembers, page)

    private fun remember(key: String, scope: CombinedPreviewScope, providerVersion: Long, data: CombinedScreenData) = synchronized(snapshots) {
        snapshots[key] = Cached(SystemClock.elapsedRealtime(), data, scope, providerVersion)
        // Evicts the oldest entries until at most 8 are left. Re-putting an existing key keeps its
        // original position in a LinkedHashMap, so an updated entry can still be evicted early.
        while (snapshots.size > 8) snapshots.remove(snapshots.keys.first())
    }

    private fun persist(scope: CombinedPreviewScope, key: String?, data: CombinedScreenData) {
        // Only page 0 is queued to the disk store, and nothing is queued when the key is null.
        if (data.page == 0 && (!earlyDisplay || scope.permits(data))) key?.let { disk.enqueue(it, data) }
    }

    private val variantPath: String = activity.getDatabasePath("combined-catalog.db").absolutePath
    fun genreRevision(): CombinedSearchPages.Stamp =
        CombinedSearchPages.stamp(activity.getDatabasePath("combined-catalog.db").absolutePath, scope.kinds.single())
    /**
     * The provider version and every key plus name feed the namespace, so renaming a provider
     * invalidates the genre caches.
     */
    fun genreNamespace(): String = FeaturedScope.capture(activity)
        .copy(kind = "genre-${scope.kinds.single()}", category = "", members = null, page = 0)
        .key("${CloudDatabase.providerVersion(owner)}:${entries.joinToString { it.key + it.name }}")

    /**
     * Categories are deduplicated, sorted and length-prefixed. For example, ["b","a","b"] gives
     * "1:a, 1:b".
     */
    private fun genreKey(namespace: String, categories: List<String>): String =
        "$namespace|${categories.distinct().sorted().joinToString { "${it.length}:$it" }}"

    /**
     * Returns up to 14 cached rows, and only if nothing changed during the lookup.
     */
    fun genrePreview(categories: List<String>): List<CombinedBrowseRow>? {
        if (!providersReady()) return null
        val epoch = providerEpoch
        val namespace = genreNamespace()
        val captured = entries.toList()
        val rows = GenrePreviewPages.preview(genreKey(namespace, categories)) ?: return null
        return rows.takeIf { epoch == providerEpoch && providersReady() && captured == entries && namespace == genreNamespace() }?.take(14)
    }

    fun genre(category: String): List<CombinedBrowseRow> = genre(listOf(category))

    /**
     * Blocking query that throws OperationCanceledException when the screen is not ready, when it
     * is cancelled or when it goes stale during the query.
     */
    fun genre(
        categories: List<String>, signal: CancellationSignal = CancellationSignal()
    ): List<CombinedBrowseRow> {
        if (!providersReady()) throw OperationCanceledException()
        val epoch = providerEpoch
        val namespace = genreNamespace()
        val captured = entries.toList()
        val references = captured.map { it.key }
        val file = activity.getDatabasePath("combined-catalog.db").absolutePath
        val kind = scope.kinds.single()
        val stamp = genreRevision()
        val key = genreKey(namespace, categories)
        signal.throwIfCanceled()
        GenrePreviewPages.get(key, stamp)?.takeIf { signal.check(epoch, captured, namespace) }?.let {
            CataloguePerf.event("genre.cache.hit"); return it.take(14)
        }
        // The closed, foreground and cancellation checks share the lock with `cancelCurrent`, so a
        // signal is never registered after the set has been cleared.
        synchronized(genreSignals) {
            if (closed || !foreground || cancellation.isCanceled) throw OperationCanceledException()
            genreSignals += signal
        }
        try {
        val profile = ProfileStore(activity, owner).active().id
        val language = LanguageFilter(activity, profile).signature
        val groups = CategoryGridPages.visibility(activity, owner)
        val rows = index.database.combinedRows(references, scope, "", "browse", 0, categories, signal)
        if (!signal.check(epoch, captured, namespace)) throw OperationCanceledException()
        GenrePreviewPages.put(key, stamp, rows)
        // The grid page cache is filled only when the catalog stamp did not change while the rows
        // were read.
        if (stamp == genreRevision()) CategoryGridPages.put(CategoryGridPages.key(
            file, owner, profile, language, kind, references, categories, "grid_az", 0, groups
        ), stamp, rows.map { it.result })
        return rows.take(14)
        } finally { synchronized(genreSignals) { genreSignals -= signal } }
    }

    /**
     * Checks that the signal is still live and that the epoch, the ready state, the providers and
     * the namespace are unchanged.
     */
    private fun CancellationSignal.check(
        epoch: Int, captured: List<SavedProvider>, namespace: String
    ): Boolean = !isCanceled && epoch == providerEpoch && providersReady() && captured == entries &&
        namespace == genreNamespace()

    fun open(
        reference: String,
        preferRequested: Boolean = false,
        expectedName: String = "", done: (SearchResult) -> Unit
    ) {
        // While resolving, the open is retried through `whenProvidersReady` with the same
        // arguments.
        if (resolving) {
            whenProvidersReady { open(reference, preferRequested, expectedName, done) }
            return
        }
        // Only the series scope may open without a matching provider entry. In that case the
        // provider key falls back to the text before the first colon.
        if (!providersReady() || opening || closed) return; val source = entry(reference) ?: if (scope == SearchScope.SERIES) null else {
            Toast.makeText(activity, "This saved provider is unavailable. Refresh your library.", Toast.LENGTH_LONG).show()
            return
        }
        opening = true
        // Non-series scopes have already returned when the entry is missing, so `source` is
        // non-null here.
        if (scope.kinds.single() == "live") activate(done, source!!, SearchResult("live", id(reference), id(reference), "", "", "", "", source.key))
        else SeriesBrowseSource.show(activity, entries, SearchResult(scope.kinds.single(), id(reference), id(reference), expectedName, "", "", "", source?.key ?: reference.substringBefore(':')), { !closed && foreground }, { opening = false }, preferRequested) { entry, result -> activate(done, entry, result) }
    }

    private fun activate(done: (SearchResult) -> Unit, entry: SavedProvider, result: SearchResult) {
        // `opening` is cleared on every callback, while `done` runs only if the screen is still
        // active for the same owner.
        CloudSync.activateProviderWhen(activity, entry.key, owner, { !closed && foreground && !activity.isFinishing && !activity.isDestroyed }) { saved, error ->
            opening = false
            if (!closed && foreground && !activity.isFinishing && !activity.isDestroyed && owner == ProviderLibraryOptions.owner(activity))
                if (saved != null && error == null) done(result) else Toast.makeText(activity, error ?: "Provider unavailable.", Toast.LENGTH_LONG).show()
        }
    }

    private fun labelVariant(variant: ChannelVariant, sources: List<SavedProvider>) =
        variant.copy(label = "${sources.firstOrNull { it.key == variant.providerKey }?.name?.let { "$it · " }.orEmpty()}${variant.label}")

    fun variants(row: CombinedBrowseRow): List<ChannelVariant> =
        index.database.combinedVariants(entries.map { it.key }, row.result).map { labelVariant(it, entries) }

    /**
     * Combines the browse cache key with a preview-scope key built from the provider version and
     * the entries, so a change to either one misses the variant cache.
     */
    private fun variantKey() = "${cacheKey(entries.map { it.key }, category, categoryMembers, page)}|${previewScope().key("guide-variants:${CloudDatabase.providerVersion(owner)}:${entries.joinToString { "${it.key}${it.name}" }}")}"

    fun cachedVariants(rows: List<CombinedBrowseRow>): Map<String, List<ChannelVariant>>? {
        if (!providersReady()) return null
        return GuideVariantPages.get(variantKey(), CombinedSearchPages.stamp(variantPath, "live"), rows.map { it.reference })
    }

    /**
     * Falls back to one query per row when the paged query throws SQLiteException. The result is
     * cached only if nothing changed, but it is returned either way.
     */
    fun variants(rows: List<CombinedBrowseRow>, signal: CancellationSignal): Map<String, List<ChannelVariant>> {
        if (!providersReady()) throw OperationCanceledException()
        val epoch = providerEpoch; val captured = previewScope(); val providerVersion = CloudDatabase.providerVersion(owner); val capturedEntries = entries.toList()
        val key = variantKey(); val revision = CombinedSearchPages.stamp(variantPath, "live")
        val grouped = try {
            index.database.combinedVariantsPage(capturedEntries.map { it.key }, rows.map { it.result }, signal)
        } catch (_: SQLiteException) {
            signal.throwIfCanceled()
            CataloguePerf.event("guide.variants.reference.fallback")
            rows.associate { signal.throwIfCanceled(); it.reference to index.database.combinedVariants(capturedEntries.map(SavedProvider::key), it.result) }
        }.mapValues { (_, variants) -> variants.map { labelVariant(it, capturedEntries) } }
        if (!signal.isCanceled && epoch == providerEpoch && providersReady() && captured == previewScope() &&
            providerVersion == CloudDatabase.providerVersion(owner) && capturedEntries == entries &&
            revision == CombinedSearchPages.stamp(variantPath, "live")
        ) GuideVariantPages.put(key, revision, rows.map { it.reference }, grouped)
        return grouped
    }

    override fun close() {
        // Marks the screen closed first so callbacks already in flight see it, then cancels work,
        // removes every posted callback, bumps the epoch and shuts down the worker and the
        // catalog.
        closed = true; pendingOpen = null; cancelCurrent(); main.removeCallbacksAndMessages(null); reads.invalidate(); providerEpoch++; index.close(); worker.shutdownNow()
    }
}
