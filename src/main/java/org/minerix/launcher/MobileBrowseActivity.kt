/*
 * Shows a phone browse page for one catalog scope, made of a hero carousel, action rows, a status
 * line, Continue Watching, Recently Added and Highly Rated shelves, and genre rows that load
 * lazily. Data arrives in one of two ways. In combined mode a CombinedScreen pushes
 * CombinedScreenData to a callback. In single-provider mode the local SearchCatalog database is
 * read on a worker. Both paths end in accept, which rebinds the shelves. Every async result is
 * checked against a generation ticket and valid(), so restart, pause or a scope change makes late
 * results drop. The call order is onCreate to build views, then onResume, which either refreshes
 * in place or calls restart.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OperationCanceledException
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap
import java.util.concurrent.Executors

// One focused, phone-native browser for a catalog type.
abstract class MobileBrowseActivity : Activity() {
    /**
     * Supplied by each subclass; its kinds must hold exactly one entry, because kind calls
     * single() and throws otherwise.
     */
    abstract val scope: SearchScope

    private val pageTitle get() = if (scope == SearchScope.MOVIE) "Movies" else "TV Shows"
    private val kind get() = scope.kinds.single()
    /**
     * Serializes database reads and history building, so a readSingle and a history pass never run
     * at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Genre rows get their own thread so their queries don't queue behind the shelf and history
     * work on worker.
     */
    private val genreWorker = Executors.newSingleThreadExecutor()
    /**
     * Used only for the category fetch over the network in single-provider mode.
     */
    private val network = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var posters: PosterLoader
    private lateinit var page: MobilePage
    private lateinit var hero: MobileHero
    private lateinit var resume: MobileShelf
    private lateinit var recent: MobileShelf
    private lateinit var rated: MobileShelf
    /**
     * Non-null means combined mode, and most methods branch on this to choose between the
     * CombinedScreen path and the single-provider database path.
     */
    private var adapter: CombinedScreen? = null
    private var source: XtreamClient? = null
    private var entries: List<SavedProvider> = emptyList()
    /**
     * The provider loaded from CredentialStore in single-provider mode; stays null in combined
     * mode, and readSingle does nothing while it is null.
     */
    private var single: Provider? = null
    private var categories: List<LiveCategory> = emptyList()
    /**
     * The last screen data passed to accept; null means nothing has been shown yet in this
     * generation, which is what lets readSingle show its quick preview.
     */
    private var data: CombinedScreenData? = null
    private var revision = ""
    /**
     * Scope key captured by restart; when MobileScope.key later differs, valid() turns false and
     * onResume or cloudDataChanged restarts.
     */
    private var signature = ""
    /**
     * Incremented by restart and onDestroy; async work captures it as a ticket and discards its
     * result if the value has moved on.
     */
    private var generation = 0
    private var resumed = false
    private var loaded = false
    /**
     * Scroll offset restored from saved state, applied once by accept after the first data
     * arrives.
     */
    private var pendingY = 0

    /**
     * Gate for every UI callback: the activity must be resumed, alive, and still on the scope key
     * it last restarted with.
     */
    private fun valid() = resumed && !isFinishing && !isDestroyed && signature == MobileScope.key(this)
    private lateinit var content: MobileContent
    private lateinit var status: TextView
    private lateinit var genres: LinearLayout
    private val watchPresence by lazy { MirrorPresenceUi(this) }
    /**
     * Signature of the genre sections last rendered; clearing it forces renderGenres to rebuild
     * even when the sections look unchanged.
     */
    private var genreKey = ""
    /**
     * Section names whose load is in flight or has finished; pending.add returning false is what
     * stops a row from loading twice.
     */
    private val pending = mutableSetOf<String>()
    /**
     * Genre rows still waiting for a load, keyed by their group view; onResume and the combined
     * callback re-arm these with page.whenNear.
     */
    private val genreLoads = linkedMapOf<View, () -> Unit>()
    private var historySources = ""
    private var historyBusy = false
    private var historyDirty = false
    /**
     * Cancelled on pause, restart and destroy so database queries stop; onResume and restart
     * replace it, because a cancelled signal can't be reused.
     */
    private var cancellation = CancellationSignal()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        posters = PosterLoader(true, 512)
        page = MobileChrome.page(this, pageTitle, pageTitle)
        hero = MobileHero(this, posters, watchPresence)
        // Receives a reference to entries rather than a copy, so it always reads the provider list
        // that is current when a title opens.
        content = MobileContent(this, ::entries) { valid() }
        page.body.addView(hero, LinearLayout.LayoutParams(-1, MobileChrome.dp(this, 300)))
        val row = LinearLayout(this).apply { setPadding(0, MobileChrome.dp(this@MobileBrowseActivity, 12), 0, 0) }
        row.addView(MobileChrome.action(this, "All Categories", true, ::chooseCategories),
            LinearLayout.LayoutParams(0, MobileChrome.dp(this, 48), 1f).apply { rightMargin = MobileChrome.dp(this@MobileBrowseActivity, 8) })
        row.addView(MobileChrome.action(this, "Browse all") { MobileChrome.search(this, scope) },
            LinearLayout.LayoutParams(0, MobileChrome.dp(this, 48), 1f))
        page.body.addView(row)
        val tools = LinearLayout(this).apply { setPadding(0, MobileChrome.dp(this@MobileBrowseActivity, 10), 0, 0) }
        tools.addView(MobileChrome.action(this, "Search") { MobileChrome.search(this, scope) },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = MobileChrome.dp(this@MobileBrowseActivity, 8) })
        tools.addView(MobileChrome.action(this, LanguageFilter(this).label) {
            LanguageFilter(this).choose(this) { restart() }
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = MobileChrome.dp(this@MobileBrowseActivity, 8) })
        tools.addView(MobileChrome.action(this, "\u21bb") {
            CloudSync.refresh(this)
            // Combined mode reloads through the adapter with true; single mode re-requests the
            // catalog with true and then rereads the database.
            if (adapter != null) adapter!!.load(true)
            else {
                single?.let { SearchCatalog.request(this, revision, it, scope, true) }
                readSingle()
            }
        }, LinearLayout.LayoutParams(MobileChrome.dp(this, 48), WRAP_CONTENT))
        page.body.addView(tools)
        status = MobileChrome.label(this, "Opening cached titles…", 12f).apply {
            setTextColor(0xffabc3de.toInt()); setLines(3); setPadding(0, MobileChrome.dp(this@MobileBrowseActivity, 10), 0, 0)
            ellipsize = TextUtils.TruncateAt.END
        }
        LibraryStatus.footer(this, page.body, status)
        // The Manage action opens the viewing history screen, whose changes are picked up because
        // onResume marks history dirty.
        page.section("Continue Watching", "Manage") {
            startActivity(Intent(this, ViewingHistoryActivity::class.java))
        }
        resume = MobileShelf(this, page, posters, presence = watchPresence, continuingKind = kind)
        page.section("Recently Added")
        recent = MobileShelf(this, page, posters, presence = watchPresence)
        page.section("Highly Rated · provider ratings")
        rated = MobileShelf(this, page, posters, presence = watchPresence)
        genres = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.body.addView(genres)
        page.body.addView(
            MobileChrome.action(this, "Choose genre rows") {
                // A key no signature can take (every one is empty or holds ":") makes renderGenres
                // rebuild the rows after the user picks a new set, even one with no rows.
                LibraryRows(this, kind).choose(this) {
                    genreKey = "changed"
                    renderGenres()
                }
            }, LinearLayout.LayoutParams(-1, WRAP_CONTENT).apply { topMargin = MobileChrome.dp(this@MobileBrowseActivity, 18) },
        )
        // Scroll position is restored only if the saved scope key matches the current one, so a
        // different scope opens at the top.
        if (state?.getString("scope_key") == MobileScope.key(this)) pendingY = state.getInt("scroll_y")
    }

    override fun onResume() {
        super.onResume(); watchPresence.foreground(true); resumed = true
        historyDirty = true
        // onPause cancelled the signal; without a fresh one every read started after resuming
        // would be cancelled at once.
        if (cancellation.isCanceled) cancellation = CancellationSignal()
        // Same scope and already loaded: refresh in place and re-arm waiting genre rows; otherwise
        // build everything again through restart.
        if (signature == MobileScope.key(this) && loaded) {
            adapter?.foreground(true)
            if (adapter == null) readSingle()
            history()
            renderGenres()
            genreLoads.forEach { (group, load) -> page.whenNear(group, load) }
        } else restart()
        hero.foreground(true)
    }

    // Called when cloud data changes: restarts on a scope change, otherwise
    // reloads the combined screen and the history shelf.
    fun cloudDataChanged() {
        // While paused, nothing is refreshed here; onResume sets historyDirty and re-renders on
        // its own.
        if (!resumed) return
        historyDirty = true
        if (signature != MobileScope.key(this)) restart() else { adapter?.load(); history() }
    }

    private fun restart() {
        // Runs only while resumed; onResume calls it again if it was skipped.
        if (!resumed) return
        // Bumping generation before anything else makes every outstanding callback from the
        // previous setup drop its result.
        generation++; cancellation.cancel(); cancellation = CancellationSignal()
        adapter?.close(); adapter = null
        source?.cancel(); single = null
        entries = emptyList(); data = null
        // Resets all genre and history bookkeeping so rows and shelves from the old scope can't be
        // re-armed or retried.
        loaded = false; genreKey = ""; pending.clear(); genreLoads.clear(); emptyGenres.clear(); historySources = ""
        categories = emptyList(); genres.removeAllViews()
        hero.bind(emptyList()); recent.bind(emptyList()); rated.bind(emptyList()); resume.bind(emptyList())
        SearchCatalog.unsubscribe(this)
        // Set before any async work starts, so valid() in that work compares against the new key.
        signature = MobileScope.key(this)
        val ticket = generation
        val combined = ProviderLibraryOptions(this).combined
        if (combined) {
            adapter = CombinedScreen(this, scope) { next ->
                if (valid() && ticket == generation) {
                    entries = adapter?.providers().orEmpty(); loaded = true
                    accept(next)
                    // History is rebuilt only once providers are settled, and only if the provider
                    // set changed or something marked it dirty, e.g. keys "a, b" becoming "a".
                    if (!next.checkingProviders) {
                        val current = entries.joinToString { it.key }
                        if (current != historySources || historyDirty) { historySources = current; history() }
                        // Iterates over a copy so genreLoads can change while loads are being
                        // scheduled.
                        LinkedHashMap(genreLoads).forEach { (group, load) -> page.whenNear(group, load) }
                    }
                }
            }
            adapter!!.load()
        } else worker.execute {
            // Credentials and the catalog revision are read off the main thread; the UI is touched
            // only inside runOnUiThread.
            val p = CredentialStore(this).load()
            val rev = SearchCatalog.revision(this)
            runOnUiThread {
                if (!valid() || ticket != generation) return@runOnUiThread
                if (p == null) status.text = "Add your provider in Settings or restore your account library."
                else {
                    single = p; revision = rev
                    entries = listOf(SavedProvider(SeriesHistory.identity(p), "Your provider", p))
                    loaded = true
                    SearchCatalog.subscribe(this, rev) {
                        // Debounces catalog updates: each notification drops the queued read and
                        // posts a new one, so a burst leads to a single readSingle 1.5 seconds
                        // after the last one.
                        main.removeCallbacks(update); main.postDelayed(update, 1_500)
                    }
                    readSingle()
                    SearchCatalog.request(this, rev, p, scope)
                    history()
                    val client = XtreamClient(p); source = client
                    network.execute {
                        // A failed fetch gives an empty list, which the check below ignores, so
                        // previously shown categories stay.
                        val names = runCatching { client.catalogCategories(kind) }.getOrDefault(emptyList())
                        runOnUiThread {
                            if (valid() && ticket == generation && names.isNotEmpty()) {
                                categories = names; genreKey = ""; renderGenres()
                            }
                        }
                    }
                }
            }
        }
    }

    private val update: Runnable = Runnable { readSingle() }

    private fun readSingle() {
        if (!valid() || single == null) return
        val ticket = generation
        // The signal is captured so this read keeps its own cancellation even after restart
        // installs a new one.
        val signal = cancellation
        worker.execute {
            val result = runCatching {
                val db = SearchCatalog.database(this)
                val first = db.browse(revision, kind, 0)
                // The first page is wrapped as rows with zero scores and rating so it can stand in
                // for the ranked lists.
                val preview = first.entries.map { CombinedBrowseRow(it, 0, 0, 0.0) }
                runOnUiThread {
                    // The preview is shown only if nothing has been accepted yet, so a fast first
                    // page appears while the slower recent and rated queries run, and never
                    // overwrites fuller data.
                    if (valid() && ticket == generation && data == null) {
                        accept(CombinedScreenData(
                            categories, preview, preview, emptyList(), first.total, 0,
                            SearchCatalog.status(revision, scope),
                        ))
                    }
                }
                // Full result: the preview as rows, plus the recent and rated queries, both
                // stopping when signal is cancelled.
                CombinedScreenData(
                    categories,
                    preview,
                    db.combinedRows(listOf(revision), scope, "", "recent", 0, cancellation = signal),
                    db.combinedRows(listOf(revision), scope, "", "rated", 0, cancellation = signal),
                    first.total,
                    0,
                    SearchCatalog.status(revision, scope),
                )
            }
            runOnUiThread {
                if (!valid() || ticket != generation) return@runOnUiThread
                result.getOrNull()?.let(::accept)
                // Cancellation from pause or restart is silent; any other failure keeps the
                // shelves already shown and only changes the status text.
                result.exceptionOrNull()?.takeIf { it !is OperationCanceledException }?.let {
                    status.text = "Cached titles are kept. Refresh to retry."
                }
            }
        }
    }

    private fun card(row: CombinedBrowseRow): MobileCard {
        val result = row.result
        // Falls back to the first provider when no entry matches the result's provider key.
        val source = entries.firstOrNull { it.key == result.providerKey }
            ?: entries.firstOrNull()
        val image = source?.let { SearchSource(it.provider).safeArtwork(result.image) }.orEmpty()
        // Meta shows the provider count when more than one provider has the title (3 gives "3
        // providers"), else the rating if positive (7.5 gives "7.5/10"), else nothing.
        return MobileCard(
            key = "${result.providerKey}:${result.kind}:${result.id}",
            title = result.name, image = image, kind = result.kind,
            detail = if (result.providers > 1) "${result.providers} providers"
            else if (row.rating > 0.0) "${row.rating}/10"
            else "",
            // In combined mode the provider list is refreshed before opening.
            open = {
                val reader = adapter
                if (reader == null) content.open(result)
                else reader.whenProvidersReady {
                    entries = reader.providers()
                    content.open(result)
                }
            },
        )
    }

    private fun accept(next: CombinedScreenData) {
        val previous = data
        data = next
        // Only combined data carries categories; in single mode they come from the network fetch
        // in restart.
        if (adapter != null) categories = next.categories
        // For example a total of 120 with a blank message reads "120 cached titles · Browse your
        // library"; a negative total leaves the count out.
        status.text = (if (next.total >= 0) "${next.total} cached titles · " else "") +
            next.message.ifBlank { "Browse your library" }
        // Shelves are rebound only when their lists or the checking flag change, so repeated
        // identical updates don't rebuild cards.
        if (previous == null || previous.checkingProviders != next.checkingProviders ||
            previous.recent != next.recent || previous.rows != next.rows) {
            // When there are no recent rows the plain rows are used, so the hero and Recently
            // Added are never empty while titles exist.
            val latest = next.recent.ifEmpty { next.rows }
            hero.bind(latest.take(5).map(::card))
            recent.bind(latest.map(::card))
        }
        if (previous == null || previous.checkingProviders != next.checkingProviders ||
            previous.rated != next.rated) {
            rated.bind(next.rated.map(::card))
        }
        rated.viewport.visibility = if (next.rated.isEmpty()) View.GONE else View.VISIBLE
        renderGenres()
        // Empty genre rows are retried only when the total changes, at most
        // once every two seconds.
        val now = SystemClock.elapsedRealtime()
        // A retry at 9s after one at 8s is skipped, since 1,000 ms is under the 2,000 ms limit.
        if ((previous == null || previous.total != next.total) &&
            now - genreRetryAt >= 2_000L) {
            genreRetryAt = now
            LinkedHashMap(emptyGenres).forEach { (view, load) ->
                view.visibility = View.VISIBLE
                page.whenNear(view, load)
            }
        }
        // Posting the scroll lets the shelves just bound lay out first, and pendingY is cleared so
        // it only happens once.
        if (pendingY > 0) { val y = pendingY; pendingY = 0; page.scroll.post { page.scroll.scrollTo(0, y) } }
    }

    // Builds the Continue Watching shelf on the worker; runs again if it was
    // marked dirty while busy.
    private fun history() {
        // In combined mode this waits for providers; the restart callback calls history again when
        // they are ready.
        if (adapter != null && !adapter!!.providersReady()) return
        if (!valid() || entries.isEmpty()) return
        // A call arriving mid-build only marks dirty, and the running build starts one more pass
        // when it finishes.
        if (historyBusy) { historyDirty = true; return }
        historyDirty = false; historyBusy = true
        val ticket = generation
        // Snapshot copied for the worker thread, since entries is replaced on the main thread.
        val sources = entries.toList()
        val combined = adapter != null
        worker.execute {
            val values = runCatching {
                val language = LanguageFilter(this)
                if (scope == SearchScope.MOVIE) {
                    (if (combined) CombinedHistory.movies(this, sources)
                    else single?.let { MovieHistory(this, SeriesHistory.identity(it)).progress() }
                        .orEmpty()).filter {
                        !it.completed && language.accepts(it.item.name)
                    }.take(10).map { progress ->
                        val key = if (combined) progress.item.id.substringBefore(':') else sources.first().key
                        val source = sources.firstOrNull { it.key == key }
                        val result = SearchResult("movie", progress.item.id.substringAfterLast(':'),
                            progress.item.id.substringAfterLast(':'), progress.item.name, progress.item.image,
                            progress.item.extension, "", key,
                        )
                        MobileCard(
                            key = "$key:movie:${result.id}",
                            title = result.name,
                            image = source?.let { SearchSource(it.provider).safeArtwork(result.image) }.orEmpty(),
                            kind = "movie",
                            detail = "${progress.position / 60_000} min watched",
                            position = progress.position,
                            duration = progress.duration,
                            open = { content.open(result, true) },
                        )
                    }
                } else {
                    (if (combined) CombinedHistory.series(this, sources)
                    else single?.let { SeriesHistory(this, SeriesHistory.identity(it)).progress() }
                        .orEmpty()).filter {
                        // Hidden series and names the language filter rejects are dropped before
                        // taking the first ten.
                        !it.hidden && language.accepts(it.series.name)
                    }.take(10).map { progress ->
                        val key = if (combined) progress.series.id.substringBefore(':') else sources.first().key
                        val source = sources.firstOrNull { it.key == key }
                        MobileCard(
                            key = "$key:episode:${progress.episode.id}",
                            title = progress.series.name,
                            image = source?.let { SearchSource(it.provider).safeArtwork(progress.series.image) }.orEmpty(),
                            kind = "series",
                            detail = "S${progress.episode.season} · E${progress.episode.episode}",
                            position = progress.position, duration = progress.duration,
                            open = { content.episode(progress) },
                        )
                    }
                }
            }
            runOnUiThread {
                // busy is cleared even on a stale generation, so a later history call isn't
                // blocked forever.
                historyBusy = false
                if (valid() && ticket == generation) resume.bind(values.getOrDefault(emptyList()))
                if (historyDirty && valid()) history()
            }
        }
    }

    private fun chooseCategories() {
        // With no categories yet, the button opens search instead of an empty dialog.
        if (categories.isEmpty()) { MobileChrome.search(this, scope); return }
        val shown = categories
        val names = shown.map { it.name }
        AlertDialog.Builder(this).setTitle("$pageTitle categories")
            .setItems(names.toTypedArray()) { _, index ->
                startActivity(CategoryGridActivity.intent(this, kind, shown[index].name, listOf(shown[index])))
            }.setNegativeButton("Back", null).show()
    }

    // Rebuilds the genre rows only when their sections change; each row loads
    // once it comes near the viewport.
    private fun renderGenres() {
        // In combined mode genre rows wait for providers, since row loads use the adapter.
        if (adapter != null && !adapter!!.providersReady()) return
        if (!valid() || categories.isEmpty()) return
        val sections = LibraryRows(this, kind).sections(categories)
        // Sections flatten into a string such as "Action:1, 2", so rows are rebuilt only when
        // names or category ids change.
        val signature = sections.joinToString {
            "${it.name}:${it.categories.joinToString { category -> category.id }}"
        }
        if (signature == genreKey) return
        // Rebuilding drops the old rows together with their pending, waiting and empty records.
        genreKey = signature; genres.removeAllViews(); pending.clear(); genreLoads.clear(); emptyGenres.clear()
        val ticket = this.generation
        sections.forEach { section ->
            val group = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            genres.addView(group)
            group.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, MobileChrome.dp(this@MobileBrowseActivity, 18), 0, MobileChrome.dp(this@MobileBrowseActivity, 10))
            }.apply {
                addView(MobileChrome.label(this@MobileBrowseActivity, section.name, 20f, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(MobileChrome.action(this@MobileBrowseActivity, "See all") {
                    startActivity(CategoryGridActivity.intent(this@MobileBrowseActivity, kind, section.name, section.categories))
                })
            })
            val shelf = MobileShelf(this, page, posters, group, watchPresence)
            // The closure keeps the ticket, so a load scheduled before a restart does nothing
            // afterwards.
            val load = { renderGenresLoad(ticket, section, shelf, group) }
            genreLoads[group] = load
            page.whenNear(group, load)
        }
    }

    /**
     * Time of the last empty-row retry, compared in accept with elapsedRealtime.
     */
    private var genreRetryAt = 0L
    /**
     * Rows that loaded empty and are hidden, with the load to retry when the total changes.
     */
    private val emptyGenres = linkedMapOf<View, () -> Unit>()

    private fun renderGenresLoad(ticket: Int, section: MovieGenres.Section, shelf: MobileShelf, group: LinearLayout) {
        // Stops if stale or invalid, and pending.add refuses a section already loading or loaded.
        if (!valid() || ticket != generation || !pending.add(section.name)) return
        val signal = cancellation
        val reader = adapter
        val rev = revision
        genreWorker.execute {
            val rows = runCatching {
                // Combined mode asks the adapter for the genre rows; single mode queries the
                // database for these category ids with the captured signal.
                reader?.genre(section.categories.map { it.id }) ?: SearchCatalog.database(this).combinedRows(
                    listOf(rev), scope, "", "browse", 0, section.categories.map { it.id }, signal,
                )
            }
            runOnUiThread {
                if (ticket != generation) return@runOnUiThread
                // On failure or cancellation the name leaves pending so the row can load again; if
                // only cancelled and still valid, it is re-armed now.
                if (!valid() || signal.isCanceled || rows.isFailure) {
                    pending.remove(section.name)
                    if (valid() && signal.isCanceled) genreLoads[group]?.let { page.whenNear(group, it) }
                    return@runOnUiThread
                }
                val values = rows.getOrThrow()
                shelf.bind(values.map(::card))
                // Removed from waiting loads so onResume won't schedule it again.
                genreLoads.remove(group)
                // An empty row is hidden and kept in emptyGenres for accept to retry; removing it
                // from pending lets that retry pass the duplicate check.
                if (values.isEmpty()) {
                    group.visibility = View.GONE
                    pending.remove(section.name)
                    emptyGenres[group] = { renderGenresLoad(ticket, section, shelf, group) }
                } else emptyGenres.remove(group)
            }
        }
    }

    override fun onPause() {
        watchPresence.foreground(false)
        resumed = false; content.cancel(); hero.foreground(false); adapter?.foreground(false)
        // Stops running database queries; onResume installs a fresh signal.
        cancellation.cancel()
        // Drops a debounced catalog read so it can't run while paused.
        main.removeCallbacks(update); super.onPause()
    }

    override fun onSaveInstanceState(state: Bundle) {
        // The key is saved with the scroll so onCreate can tell whether the offset belongs to the
        // same scope.
        state.putString("scope_key", signature); state.putInt("scroll_y", page.scroll.scrollY)
        super.onSaveInstanceState(state)
    }

    override fun onDestroy() {
        watchPresence.close()
        // Bumping generation makes any callbacks still queued on the UI thread drop their results.
        generation++; cancellation.cancel(); source?.cancel(); adapter?.close(); hero.close(); posters.close(); SearchCatalog.unsubscribe(this)
        // All handler posts are removed, and the executors are shut down with interrupts for
        // running tasks.
        main.removeCallbacksAndMessages(null); worker.shutdownNow(); network.shutdownNow(); genreWorker.shutdownNow()
        super.onDestroy()
    }
}
