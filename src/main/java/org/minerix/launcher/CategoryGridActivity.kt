/*
 * Shows a paged poster grid for one or more categories of movies or series and opens the chosen
 * title. Every page load goes through read(), which runs the query on a single background thread
 * and posts the result to showPage() only if the request is still the latest. In combined mode,
 * onResume first shows a cached page, then waits for the saved-provider list before reading.
 * Otherwise it loads one provider's credentials and re-reads whenever the catalogue reports
 * updates. A snapshot of owner, profile and language filter taken in onCreate is checked by
 * valid(), and any change closes the screen.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OperationCanceledException
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * State is touched only on the main thread, and the worker only runs queries. The ticket and
 * signal fields tie each background result to the request that started it.
 */
class CategoryGridActivity : Activity() {
    /**
     * Using a single thread means page queries run one at a time, in the order they were
     * submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var posters: PosterLoader? = null
    /**
     * This is replaced on every read, so cancelling it stops only the query that is currently
     * running.
     */
    private var signal = CancellationSignal()
    /**
     * Every read and every pause increments this, and a posted result is dropped unless its
     * requestID still matches.
     */
    private var ticket = 0
    private var page = 0
    /**
     * This holds grid scroll state captured before leaving or pausing, and showPage applies it
     * once and then clears it.
     */
    private var restored: Parcelable? = null
    private var resumed = false
    /**
     * While this is true, read() does nothing and further opens are ignored, so a page refresh
     * cannot replace rows during navigation.
     */
    private var opening = false
    private var selected = 0
    private var provider: Provider? = null
    private var revision = ""
    private var entries: List<SavedProvider> = emptyList()
    private var members: List<String> = emptyList()
    private var combined = false
    private var providersReady = false
    /**
     * This holds a tap made in combined mode before the provider list arrived, and it is replayed
     * or dropped once the list is ready.
     */
    private var pendingOpen: SearchResult? = null
    /**
     * Owner, profile and filters are snapshots taken in onCreate, and valid() compares them with
     * the current values.
     */
    private var owner = ""
    private var profile = ""
    private var filters = ""
    private var order = "grid_az"
    /**
     * The value -1 makes the first showPage count as a page change, so focus and selection get
     * applied.
     */
    private var shownPage = -1
    private var shownOrder = ""
    private lateinit var status: TextView
    private lateinit var previous: Button
    private lateinit var next: Button
    private lateinit var grid: GridView
    private var scope = SearchScope.MOVIE
    private var rows: List<SearchResult> = emptyList()

    /**
     * This is the debounced catalogue-update action, and it skips the read while paused or
     * opening.
     */
    private val refresh = Runnable {
        if (resumed && !opening) read()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val kind = intent.getStringExtra("kind")
        scope = if (kind == "series") SearchScope.SERIES else SearchScope.MOVIE
        owner = ProfileStore.owner(this)
        profile = ProfileStore(this, owner).active().id
        val language = LanguageFilter(this, profile)
        filters = language.signature
        combined = ProviderLibraryOptions(this).combined
        // A single provider needs no availability check, so only combined mode starts out not
        // ready.
        providersReady = !combined
        page = state?.getInt("page") ?: 0
        // Any saved order other than the two known values falls back to A–Z.
        order = state?.getString("order")?.takeIf { it in listOf("grid_az", "grid_recent") } ?: "grid_az"
        selected = state?.getInt("selected") ?: 0
        restored = state?.getParcelable("grid")
        // Names pair with ids by index, so a missing name is treated as an empty string when
        // filtering.
        val ids = (intent.getStringArrayListExtra("category_ids") ?: arrayListOf()).take(400)
        val names = intent.getStringArrayListExtra("category_names") ?: arrayListOf()
        // Combined mode keeps every id, while single mode keeps only categories whose name passes
        // the language filter. Duplicates are removed after filtering.
        members = ids.filterIndexed { index, _ ->
            combined || language.accepts("", names.getOrNull(index) ?: "")
        }.distinct()
        val root = FrameLayout(this)
        root.addView(CinemaBackground(this))
        val body = LinearLayout(this)
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(dp(24), dp(12), dp(24), dp(16))
        root.addView(body)
        // Off television, the root is padded by the system window insets so content stays clear of
        // system bars.
        if (!DeviceForm.television(this)) {
            root.setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(
                    insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom
                )
                insets
            }
        }
        val header = LinearLayout(this)
        header.gravity = Gravity.CENTER_VERTICAL
        header.addView(
            CinemaUi.label(this, intent.getStringExtra("category_title") ?: "Category", 26f, true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        header.addView(TvUi.button(this, "Back") { finish() })
        // Changing the order restarts at page 1 and discards the saved selection and scroll state
        // before reading again.
        header.addView(TvUi.button(this, "Sort") {
            AlertDialog.Builder(this).setTitle("Sort category")
                .setSingleChoiceItems(arrayOf("A–Z", "Recently Added"), if (order == "grid_az") 0 else 1) { dialog, choice ->
                    order = if (choice == 0) "grid_az" else "grid_recent"
                    page = 0
                    selected = 0
                    restored = null
                    dialog.dismiss()
                    read()
                }.setNegativeButton("Cancel", null).show()
        })
        body.addView(header)
        status = CinemaUi.label(this, "Opening cached category…", 14f)
        grid = GridView(this).apply {
            id = View.generateViewId()
            // Columns are the screen width divided by dp(160), clamped to the range 2 to 8. For
            // example, with a width of 1920 px and dp(160) equal to 320 px, the result is 6
            // columns.
            numColumns = (resources.displayMetrics.widthPixels / dp(160)).coerceIn(2, 8)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            horizontalSpacing = dp(12)
            verticalSpacing = dp(12)
            clipToPadding = false
            setPadding(dp(4), dp(6), dp(4), dp(6))
            selector = ColorDrawable(Color.TRANSPARENT)
            adapter = Posters()
            // Selection and scroll state are saved before opening, so returning restores the same
            // spot.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, index, _ ->
                rows.getOrNull(index)?.let {
                    selected = index
                    restored = grid.onSaveInstanceState()
                    open(it)
                }
            }
        }
        body.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f))
        val paging = LinearLayout(this)
        previous = TvUi.button(this, "‹ Previous") {
            if (page > 0) {
                page--
                selected = 0
                restored = null
                read()
            }
        }
        // Nothing bounds the page number here, because showPage enables this button only after a
        // full page.
        next = TvUi.button(this, "More ›") {
            page++
            selected = 0
            restored = null
            read()
        }
        paging.addView(previous)
        paging.addView(next)
        body.addView(paging)
        LibraryStatus.footer(this, body, status)
        setContentView(root)
        posters = PosterLoader(true, 320)
    }

    private fun dp(value: Int) = TvUi.dp(this, value)

    /**
     * This requires the activity to be alive and the owner, active profile and language signature
     * to be unchanged since onCreate.
     */
    private fun valid() = !isFinishing && !isDestroyed &&
        owner == ProfileStore.owner(this) &&
        profile == ProfileStore(this, owner).active().id &&
        filters == LanguageFilter(this, profile).signature

    override fun onResume() {
        super.onResume()
        watchPresence.foreground(true)
        resumed = true
        if (!valid()) { finish(); return }
        // The provider list is re-fetched on each resume, so reads wait until providersReady is
        // true again.
        if (combined) {
            providersReady = false
            val selected = ProviderLibraryOptions(this).selected()
            val cacheKey = pageKey(selected, order, page)
            // A cached preview fills the grid right away, before the provider check finishes.
            CategoryGridPages.preview(cacheKey)?.let {
                CataloguePerf.event("grid.preview.hit")
                showPage(it, page, order)
                status.append(" · Cached; checking updates…")
            }
            CloudSync.availableProviders(this) {
                if (!resumed || !valid()) return@availableProviders
                val selectedNow = ProviderLibraryOptions(this).selected()
                // Only providers the user still has selected are kept as entries.
                entries = it.filter { saved -> selectedNow.contains(saved.key) }
                providersReady = true
                val waiting = pendingOpen
                pendingOpen = null
                if (waiting != null) {
                    // A deferred tap opens only if its provider survived the filter, and otherwise
                    // the page is re-read.
                    if (entries.any { saved -> saved.key == waiting.providerKey }) open(waiting) else read()
                } else read()
            }
        } else worker.execute {
            // Credentials and the catalogue revision are loaded off the main thread. A load
            // failure becomes null and shows the connect message.
            val loaded = runCatching { CredentialStore(this).load() }.getOrNull()
            val currentRevision = SearchCatalog.revision(this)
            main.post {
                if (!resumed || !valid() || loaded == null) {
                    if (resumed) status.text = "Connect a provider in Settings."
                    return@post
                }
                provider = loaded
                revision = currentRevision
                entries = listOf(SavedProvider(currentRevision, "Provider", loaded))
                // Series on television read from SeriesLibrary in read(), so catalogue
                // subscription and requests are skipped there.
                if (scope != SearchScope.SERIES || !DeviceForm.television(this)) {
                    // Debounce catalogue updates before re-reading the page.
                    SearchCatalog.subscribe(this, revision) {
                        // Each update restarts the 1.2 s wait. For example, three updates arriving
                        // 500 ms apart cause one read, 1.2 s after the last update.
                        main.removeCallbacks(refresh)
                        main.postDelayed(refresh, 1_200)
                    }
                }
                read()
                if (scope != SearchScope.SERIES || !DeviceForm.television(this)) {
                    SearchCatalog.request(this, revision, loaded, scope)
                }
            }
        }
    }

    /**
     * The key covers the database, owner, profile, filters, kind, providers, categories, order,
     * page and visibility, so a change to any of them gives a different cache entry. scope.kinds
     * must hold exactly one kind.
     */
    private fun pageKey(selected: List<String>, order: String, page: Int) =
        CategoryGridPages.key(
            getDatabasePath(if (combined) "combined-catalog.db" else "search-catalog.db").absolutePath,
            owner, profile, filters, scope.kinds.single(), selected,
            members, order, page, CategoryGridPages.visibility(this, owner)
        )

    /**
     * This is called with results that are already loaded. A page or order change is detected
     * against the last page shown.
     */
    private fun showPage(result: List<SearchResult>, currentPage: Int, currentOrder: String) {
        val pageChanged = shownPage != currentPage || shownOrder != currentOrder
        // Rows are replaced and the adapter notified only when the list actually differs, which
        // avoids a redraw when a fresh result matches the cached preview.
        if (rows != result) {
            rows = result
            (grid.adapter as Posters).notifyDataSetChanged()
        }
        shownPage = currentPage
        shownOrder = currentOrder
        previous.isEnabled = providersReady && currentPage > 0
        // A page of exactly 30 titles is taken to mean more may follow, while any shorter page
        // disables "More".
        next.isEnabled = providersReady && result.size == 30
        status.text = "Page ${currentPage + 1} · ${result.size} titles · ${if (currentOrder == "grid_az") "A–Z" else "Recently Added"}"
        if (result.isEmpty()) status.text = "No titles on this page. Use Previous, or allow the existing catalogue import to finish."
        // Saved scroll state takes priority. Otherwise, on a page change, the selection is clamped
        // to the last row, so a selected index of 12 with 5 rows becomes 4, and 0 rows gives 0.
        val saved = restored
        if (saved != null) {
            grid.onRestoreInstanceState(saved)
            restored = null
        } else if (pageChanged) grid.setSelection(selected.coerceAtMost((rows.size - 1).coerceAtLeast(0)))
        if (pageChanged && rows.isNotEmpty()) grid.requestFocus()
    }

    private val watchPresence: MirrorPresenceUi by lazy { MirrorPresenceUi(this) }

    /**
     * This is the only path that starts a page query. Its guards mean it is a no-op while paused,
     * while opening, or before providers are ready.
     */
    private fun read() {
        if (!resumed || !valid() || opening) return
        pendingOpen = null
        if (combined && !providersReady) {
            status.text = "Checking saved providers…"
            return
        }
        // Cancelling the previous signal first stops an older query from holding the worker.
        signal.cancel()
        signal = CancellationSignal()
        val cancel = signal
        val requestID = ++ticket
        // Page, order and provider keys are copied now, so later button presses cannot mix into
        // this request.
        val currentPage = page
        val currentOrder = order
        val currentProviders = entries.map { it.key }
        // With no providers or no categories, there is nothing to query, so the grid is cleared
        // immediately.
        if (currentProviders.isEmpty() || members.isEmpty()) {
            rows = emptyList()
            (grid.adapter as Posters).notifyDataSetChanged()
            status.text = "No matching category is available for this language and provider selection."
            return
        }
        status.text = "Page ${currentPage + 1} · ${if (currentOrder == "grid_az") "A–Z" else "Recently Added"}"
        previous.isEnabled = currentPage > 0
        // "More" stays disabled until showPage knows whether the page is full.
        next.isEnabled = false
        val activeCombined = combined
        val databaseName = if (activeCombined) "combined-catalog.db" else "search-catalog.db"
        val databasePath = getDatabasePath(databaseName).absolutePath
        val cacheKey = pageKey(currentProviders, currentOrder, currentPage)
        worker.execute {
            // The stamp is taken before the query and stored with the page it describes.
            val stamp = CombinedSearchPages.stamp(databasePath, scope.kinds.single())
            val value = runCatching {
                // There are three sources. Single-provider series on television use SeriesLibrary.
                // Combined mode uses the cached page first, otherwise queries and caches the
                // result. Everything else queries the database directly.
                if (!combined && scope == SearchScope.SERIES && DeviceForm.television(this)) {
                    SeriesLibrary(this).use {
                        it.categoryRows(revision, members, currentOrder == "grid_recent", currentPage, cancel)
                    }
                } else (if (combined) CategoryGridPages.get(cacheKey) else null) ?: SearchDatabase(this, databaseName).use {
                    it.combinedPosterPage(currentProviders, scope, currentOrder, currentPage, members, cancel)
                }.also { if (combined) CategoryGridPages.put(cacheKey, stamp, it) }
            }
            main.post {
                // Results from a paused, invalid or superseded request are discarded.
                if (!resumed || !valid() || requestID != ticket) return@post
                value.onSuccess { results -> showPage(results, currentPage, currentOrder) }
                value.onFailure { error ->
                    if (error !is OperationCanceledException) status.text = "Could not update this cached category. Go Back and retry; saved data is unchanged."
                }
            }
        }
    }

    /**
     * The card key goes to watchPresence, with openOrdinary as the action it can run for this
     * title.
     */
    private fun open(target: SearchResult) {
        watchPresence.open(MirrorCardKey(target.providerKey, target.kind, target.id)) { openOrdinary(target) }
    }

    /**
     * In combined mode before the provider list is ready, the tap is stored in pendingOpen and
     * replayed by onResume.
     */
    private fun openOrdinary(target: SearchResult) {
        if (opening || !valid()) return
        if (combined && !providersReady) {
            pendingOpen = target
            status.text = "Checking the saved provider before opening…"
            return
        }
        opening = true
        // Any in-flight page query is cancelled, since the screen is about to be left.
        signal.cancel()
        if (!combined) {
            // In single mode, the screen closes instead of opening if the catalogue revision moved
            // since resume.
            if (SearchCatalog.revision(this) == revision) showTarget(target, target)
            else { opening = false; finish() }
            return
        }
        // Combined mode lets ProviderSelection choose the actual provider entry, then activates
        // that provider before opening. The callback that clears opening re-enables taps if
        // nothing is opened.
        ProviderSelection.show(this, entries, target, emptyList(), { resumed && valid() }, { opening = false }) { _, actual ->
            CloudSync.activateProviderWhen(this, actual.providerKey, owner, { resumed && valid() }) { saved, error ->
                if (!resumed || !valid()) return@activateProviderWhen
                if (saved != null && error == null) showTarget(actual, target)
                else {
                    opening = false
                    Toast.makeText(this, error ?: "Provider unavailable.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The intent is built from result, the provider actually chosen, while origin is the card that
     * was tapped.
     */
    private fun showTarget(result: SearchResult, origin: SearchResult) {
        // Movies go to the movie details screen, and series go to the television or mobile series
        // screen depending on the device.
        val intent = if (result.kind == "movie") {
            MovieDetailsActivity.intent(this, CatalogItem(result.id, result.name, "movie", result.image, result.extension))
        } else if (DeviceForm.television(this)) {
            Intent(this, SeriesActivity::class.java).putExtra("series_id", result.id).putExtra("name", result.name)
        } else {
            Intent(this, MobileSeriesActivity::class.java).putExtra("id", result.id).putExtra("name", result.name).putExtra("image", result.image)
        }
        // Combined series carry a reference to the tapped card's provider and id as their resume
        // origin.
        if (combined && result.kind == "series") SeriesResumeOrigin.attach(intent, ProviderLibraryRules.reference(origin.providerKey, "series", origin.id), origin.name)
        opening = false
        startActivity(intent)
    }

    override fun onPause() {
        watchPresence.foreground(false)
        resumed = false
        pendingOpen = null
        opening = false
        // Incrementing the ticket invalidates any result already queued for the main thread.
        ticket++
        signal.cancel()
        main.removeCallbacks(refresh)
        // Selection and scroll state are kept, so the next showPage after resume restores them.
        selected = (grid.selectedItemPosition).coerceAtLeast(0)
        restored = grid.onSaveInstanceState()
        super.onPause()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        bundle.putInt("page", page)
        bundle.putString("order", order)
        bundle.putInt("selected", selected)
        // Live grid state is saved here, not the restored field, so the current scroll position is
        // captured.
        bundle.putParcelable("grid", grid.onSaveInstanceState())
        super.onSaveInstanceState(bundle)
    }

    override fun onDestroy() {
        watchPresence.close()
        signal.cancel()
        SearchCatalog.unsubscribe(this)
        posters?.close()
        main.removeCallbacksAndMessages(null)
        // Shutting down the worker interrupts any running query, and posts were already removed,
        // so nothing reaches the destroyed views.
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Cards are reused. Child 0 is the poster frame, which holds the ImageView, and child 1 is the
     * title label, and getView relies on that layout.
     */
    private inner class Posters : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, old: View?, parent: ViewGroup): View {
            val card = (old as? LinearLayout) ?: LinearLayout(this@CategoryGridActivity).apply {
                orientation = LinearLayout.VERTICAL
                background = TvUi.background(this@CategoryGridActivity)
                setPadding(dp(5), dp(5), dp(5), dp(5))
                isFocusable = false
                isFocusableInTouchMode = false
                val poster = FrameLayout(this@CategoryGridActivity)
                poster.addView(ImageView(poster.context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }, FrameLayout.LayoutParams(-1, -1))
                // The poster width is the screen width minus the 48 dp of side padding and the
                // column gaps, divided by the number of columns. For example, with 1920 px, 6
                // columns and dp(1) equal to 2 px, the width is (1920 - 216) / 6 = 284, giving a
                // height of (284 - 20) * 3 / 2 = 396 px, within the dp(120) to dp(300) clamp.
                val width = (resources.displayMetrics.widthPixels - dp(48 + 12 * (grid.numColumns - 1))) / grid.numColumns
                addView(poster, LinearLayout.LayoutParams(-1, (((width - dp(10))*3/2).coerceIn(dp(120), dp(300)))))
                addView(CinemaUi.label(this@CategoryGridActivity, "", 14f, true).apply {
                    maxLines = 2
                    minLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(-1, -2))
            }
            val item = rows[position]
            // Accessibility text mentions the provider count only when a title comes from more
            // than one provider.
            card.contentDescription = item.name + if (item.providers > 1) " · ${item.providers} providers" else ""
            val poster = card.getChildAt(0) as FrameLayout
            watchPresence.bind(poster, MirrorCardKey(item.providerKey, item.kind, item.id))
            (card.getChildAt(1) as TextView).text = item.name
            posters?.load(poster.getChildAt(0) as ImageView, item.image)
            val badge = PosterBadges.bind(poster, item.name, "${item.providerKey}:${item.kind}:${item.id}")
            // Any badge text from PosterBadges is appended to the accessibility description.
            if (badge.isNotEmpty()) card.contentDescription = "${card.contentDescription}. $badge"
            return card
        }
    }
    companion object {
        /**
         * Builds the launch intent. Categories are capped at 400 and the title at 200 characters,
         * which matches the 400-id cap in onCreate.
         */
        fun intent(context: android.content.Context, kind: String, title: String, categories: List<LiveCategory>): Intent =
            Intent(context, CategoryGridActivity::class.java)
                .putExtra("kind", kind)
                .putExtra("category_title", title.take(200))
                .putStringArrayListExtra("category_ids", ArrayList(categories.take(400).map { it.id }))
                .putStringArrayListExtra("category_names", ArrayList(categories.take(400).map { it.name }))
    }
}
