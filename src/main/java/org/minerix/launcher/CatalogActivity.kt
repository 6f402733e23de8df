/*
 * Shows a provider's movie catalog: credentials, categories and movie lists are fetched on one
 * background thread, and the screen is then rebuilt from scratch. The rebuilt screen holds a
 * featured banner, Continue Watching, recent and paged browse rows, and genre preview rows. Each
 * background job goes through task, which stamps the current generation; load, loadCategory and
 * onDestroy raise generation so results from older requests are dropped on the UI thread. render
 * calls frame, which replaces the whole view tree, so only plain state (page, selected, scrollY,
 * featuredId) carries over between renders. That state, plus the category, is saved and restored
 * through the instance-state bundle.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CatalogActivity : Activity() {
    private lateinit var body: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var status: TextView
    /**
     * One thread, so background jobs run one after another in submission order; onDestroy
     * interrupts it with shutdownNow.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var client: XtreamClient? = null
    private var source: SearchSource? = null
    private var posters: PosterLoader? = null
    private var banners: PosterLoader? = null
    private var carousel: FeaturedBanner? = null
    private var history: MovieHistory? = null
    private var items: List<CatalogItem> = emptyList()
    private var recentMovies: List<CatalogItem> = emptyList()
    private var categories: List<LiveCategory> = emptyList()
    /**
     * An empty id stands for All movies and is sent to catalog as null.
     */
    private var currentCategory: LiveCategory = LiveCategory("", "All movies")
    private var recentCategory: LiveCategory? = null
    /**
     * Zero-based page of the browse row, 30 movies per page.
     */
    private var page = 0
    /**
     * Captured when work is submitted; a mismatch when the result arrives means the screen moved
     * on and the result is discarded.
     */
    private var generation = 0
    /**
     * render starts the banner only while this is true; onResume and onPause keep it in step.
     */
    internal var resumed = false
    /**
     * True only after a restore or a finished load, so a saved category id is only trusted then.
     */
    private var categoryInitialized = false
    /**
     * Id of the last clicked card; render looks for the tag "movie:<id>" to refocus it.
     */
    private var selected = ""
    private var scrollY = 0
    private var featuredId: String? = null
    /**
     * Insertion order lets the oldest entry be evicted once more than 20 are held.
     */
    private val metadata = LinkedHashMap<String, BannerContent>()
    /**
     * Ids whose metadata fetch was already submitted, so each is fetched at most once until load
     * or loadCategory clears the set.
     */
    private val requested = LinkedHashSet<String>()
    /**
     * Genre preview results keyed by category id; genrePending holds ids still in flight.
     */
    private val genreMovies = LinkedHashMap<String, List<CatalogItem>>()
    private val genrePending = LinkedHashSet<String>()
    private var genreBody: LinearLayout? = null

    private fun dp(v: Int) = TvUi.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Series requests are forwarded to SeriesActivity before any UI is built.
        if (intent.getStringExtra("kind") == "series") {
            startActivity(Intent(this, SeriesActivity::class.java).putExtra("series_id", intent.getStringExtra("series_id")).putExtra("name", intent.getStringExtra("name"))); finish(); return
        }
        // With no saved state the id is empty, which selects All movies.
        currentCategory = LiveCategory(savedInstanceState?.getString("category") ?: "", savedInstanceState?.getString("category_name") ?: "All movies")
        categoryInitialized = savedInstanceState?.containsKey("category") == true
        page = savedInstanceState?.getInt("page") ?: 0
        selected = savedInstanceState?.getString("selected") ?: ""
        featuredId = savedInstanceState?.getString("featured")
        // frame must run before load, because load writes to status, which frame creates.
        frame(); load()
    }

    private fun frame() {
        // The previous banner is stopped so it does not keep running after its view is discarded.
        carousel?.stop(); carousel = null
        val root = FrameLayout(this).also { it.addView(CinemaBackground(this), FrameLayout.LayoutParams(-1, -1)) }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(10), dp(24), dp(12)) }
        root.addView(content, FrameLayout.LayoutParams(-1, -1))
        content.addView(TvChrome(this, "Movies"), LinearLayout.LayoutParams(-1, dp(55)))
        scroll = ScrollView(this).apply { isFocusable = false; isFillViewport = true }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(body)
        content.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val toolbar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        toolbar.addView(CinemaUi.label(this, "Movies", 23f, true), LinearLayout.LayoutParams(0, -2, 1f))
        // Refresh asks CloudSync to refresh and then reloads everything from credentials onward.
        listOf("Search movies" to { startActivity(Intent(this, SearchActivity::class.java).putExtra("scope", "MOVIE")) }, "Refresh" to { CloudSync.refresh(this); load() }).forEach {
            toolbar.addView(CinemaUi.button(this, it.first, action = it.second), LinearLayout.LayoutParams(dp(128), dp(38)).apply { leftMargin = dp(9) })
        }
        body.addView(toolbar)
        status = CinemaUi.label(this, "Loading your movies…", 14f).apply { setTextColor(0xffaac0dc.toInt()); setPadding(0, dp(6), 0, dp(6)) }
        body.addView(status)
        setContentView(root)
    }

    /**
     * Runs work on the worker and delivers the result to done on the UI thread, but only if the
     * activity still exists and no newer load started. Failures show a ProviderFailure's own
     * message, or a generic retry hint for other errors.
     */
    private fun <T> task(work: () -> T, done: (T) -> Unit) {
        val current = generation
        worker.submit {
            val result = runCatching(work)
            runOnUiThread { if (!isDestroyed && current == generation) result.onSuccess(done).onFailure { status.visibility = View.VISIBLE; status.text = (it as? ProviderFailure)?.message ?: "Could not load movies. Use Refresh to retry." } }
        }
    }

    private fun load() {
        // Cancels in-flight requests and clears every per-catalog cache, so nothing from the
        // previous provider survives.
        generation++; client?.cancel(); source?.cancel(); requested.clear(); metadata.clear(); genreMovies.clear(); genrePending.clear()
        status.visibility = View.VISIBLE; status.text = "Loading your movies…"
        task({
            // Missing credentials raise a ProviderFailure, whose message task shows in the status
            // line.
            val provider = CredentialStore(this).load() ?: throw ProviderFailure("Connect your provider in Settings, then Refresh.")
            client = XtreamClient(provider); source = SearchSource(provider)
            MovieHistory.select(this, provider)
            history = MovieHistory(this, SeriesHistory.identity(provider))
            client!!.catalogCategories("movie") to provider.allowHttp
        }) { (discovered, allowHttp) ->
            posters?.close(); banners?.close(); posters = PosterLoader(allowHttp); banners = PosterLoader(allowHttp, 960)
            // All movies is always first; separator entries starting with "---" and names
            // containing "VOD ISSUES" (any case) are hidden.
            categories = listOf(LiveCategory("", "All movies")) + discovered.filterNot { it.name.trim().startsWith("---") || it.name.contains("VOD ISSUES", true) }
            recentCategory = categories.firstOrNull { it.name.contains("new release", true) }
            // A category from before is kept only if it still exists. Otherwise the first real
            // category other than the new-release one is chosen, and All movies is the last
            // resort. Example: [All, New Releases, Action] with nothing restored picks Action.
            val remembered = categories.firstOrNull { categoryInitialized && it.id == currentCategory.id }
            val fallback = categories.firstOrNull { it.id.isNotEmpty() && it.id != recentCategory?.id } ?: categories.first()
            val current = remembered ?: fallback
            currentCategory = current
            categoryInitialized = true
            // The recent category is fetched newest first; a failure or no such category gives an
            // empty list instead of an error.
            task({ recentCategory?.let { runCatching { client!!.catalog("movie", it.id).sortedByDescending { item -> item.added } }.getOrDefault(emptyList()) }.orEmpty() }) {
                recentMovies = it
                // reset = false keeps the restored page, selection and featured id.
                loadCategory(currentCategory, reset = false)
            }
        }
    }

    private fun chooseCategory() {
        // The dialog items are built from categories in order, so index i maps straight back to
        // categories[i].
        AlertDialog.Builder(this).setTitle("Movie categories").setItems(categories.map { it.name }.toTypedArray()) { _, i ->
            page = 0; selected = ""; scrollY = 0; featuredId = null; loadCategory(categories[i])
        }.setNegativeButton("Cancel", null).show().apply { listView.requestFocus(); listView.setSelection(0) }
    }

    private fun loadCategory(category: LiveCategory, reset: Boolean = true) {
        // Stops the carousel and cancels the client so a slow request for the previous category
        // cannot overwrite this one. The source stays usable for the genre previews, whose stale
        // results generation discards. genreMovies is kept, but genrePending is cleared.
        generation++; client?.cancel(); carousel?.stop(); requested.clear(); genrePending.clear(); currentCategory = category
        // Only an explicit category change goes back to the first page; the initial load keeps
        // restored state.
        if (reset) { page = 0; selected = ""; scrollY = 0; featuredId = null }
        status.visibility = View.VISIBLE; status.text = "Loading ${category.name}…"
        task({
            // The prefetched recent list is reused when that category is chosen again.
            if (category.id == recentCategory?.id && recentMovies.isNotEmpty()) recentMovies
            else client!!.catalog("movie", category.id.takeIf { it.isNotEmpty() }).sortedByDescending { it.added }
        }) { items = it; render() }
    }

    /**
     * Uses fetched metadata when cached, otherwise a placeholder built from the catalog item.
     */
    private fun fallback(item: CatalogItem) = metadata[item.id] ?: BannerContent(item.id, item.name, item.image, "Movie  ·  ${currentCategory.name}", "Choose a movie from your provider and settle in.")

    private fun render() {
        frame(); status.visibility = View.GONE
        // An empty category still shows the category bar, Continue Watching and genres so the user
        // can move elsewhere.
        if (items.isEmpty()) {
            allCategories()
            showContinue()
            status.visibility = View.VISIBLE; status.text = "No movies in ${currentCategory.name}. Choose another category or Refresh."
            showGenres(); return
        }
        // The first five movies feed the banner.
        val featured = items.take(5)
        // The first callback plays a movie by id. The second records the shown id and fetches its
        // metadata at most once.
        val banner = FeaturedBanner(this, banners, "Play movie", { id -> items.firstOrNull { it.id == id }?.let(::play) }) { id ->
            featuredId = id
            if (metadata[id] == null && requested.add(id)) task({ runCatching { client!!.subtitleMetadata(id, false) }.getOrNull() }) { info ->
                if (info == null) return@task
                val item = featured.firstOrNull { it.id == id } ?: return@task
                // Provider fields may hold the literal text "null"
                fun text(key: String) = info.optString(key).takeUnless { it == "null" }.orEmpty()
                // The backdrop comes from the first array element, or else from a plain string
                // that does not look like a JSON array.
                val backdrop = info.optJSONArray("backdrop_path")?.optString(0).orEmpty().ifBlank { text("backdrop_path").takeUnless { it.startsWith("[") }.orEmpty() }
                val image = source?.safeArtwork(backdrop).takeUnless { it.isNullOrBlank() } ?: item.image
                val plot = text("plot").ifBlank { text("description") }
                // Example: genre "Drama" and releasedate "2019-05-01" give "Movie  ·  Drama  ·
                // 2019". Blank parts are dropped, and the plot is capped at 1200 characters.
                val content = BannerContent(id, item.name, image, listOf("Movie", text("genre"), text("releasedate").take(4)).filter { it.isNotBlank() }.joinToString("  ·  "), plot.take(1200).ifBlank { "Choose Play to watch this movie." })
                metadata[id] = content
                // Keep only the 20 most recently fetched entries
                if (metadata.size > 20) metadata.remove(metadata.keys.first())
                // Goes to whichever banner is current, which after a re-render may be a newer one.
                carousel?.update(content)
            }
        }
        carousel = banner
        // Placeholders are shown at once; featuredId restores the previously shown slide.
        banner.submit(featured.map(::fallback), featuredId)
        body.addView(banner, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        if (resumed) banner.start()
        allCategories()
        val continueWatching = showContinue()
        val sections = MovieSections.create(items, recentMovies, continueWatching)
        if (sections.recent.isNotEmpty()) {
            // The "Recently Added" label is used only when every movie has a positive added time.
            heading((if (sections.recent.all { it.added > 0L }) "Recently Added · " else "Featured movies · ") + (recentCategory?.name ?: currentCategory.name))
            row(sections.recent)
        }
        if (sections.browse.isNotEmpty()) {
            heading("Browse ${currentCategory.name}  ·  ${sections.browse.size} more movies")
            // Clamps a restored page. Example: 65 browse movies allow pages 0..2 ((65 - 1) / 30 =
            // 2), so page 5 becomes 2.
            page = page.coerceIn(0, ((sections.browse.size - 1) / 30).coerceAtLeast(0))
            row(sections.browse.drop(page * 30).take(30))
        }
        val paging = LinearLayout(this)
        if (page > 0) paging.addView(CinemaUi.button(this, "Previous movies") { page--; selected = ""; render() }, LinearLayout.LayoutParams(dp(155), dp(38)))
        // Example: on page 2 with 65 movies, 3 * 30 = 90 is not below 65, so no More button.
        if ((page + 1) * 30 < sections.browse.size) paging.addView(CinemaUi.button(this, "More movies") { page++; selected = ""; render() }, LinearLayout.LayoutParams(dp(155), dp(38)).apply { leftMargin = dp(9) })
        body.addView(paging, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
        showGenres()
        // Posted so layout finishes first; the saved scroll position is restored before the
        // clicked card takes focus.
        if (selected.isNotBlank()) scroll.post { body.findViewWithTag<View>("movie:$selected")?.also { scroll.scrollTo(0, scrollY); it.requestFocus() } }
    }

    private fun allCategories() {
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val button = CinemaUi.button(this, "▦  All Categories", active = true) { chooseCategory() }
        button.tag = "movie-all-categories"
        bar.addView(button, LinearLayout.LayoutParams(dp(230), dp(46)))
        bar.addView(CinemaUi.label(this, currentCategory.name, 15f).apply { setPadding(dp(16), 0, 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(bar, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12); bottomMargin = dp(4) })
    }

    /**
     * The holder is kept in genreBody so previews arriving later are drawn into the latest screen.
     */
    private fun showGenres() {
        val holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "movie-genres" }
        genreBody = holder
        body.addView(holder)
        renderGenres(holder)
        holder.viewTreeObserver.addOnGlobalLayoutListener(CatalogActivityShowGenresListener(holder, this))
    }

    internal fun loadMissingGenres() {
        val current = generation
        // Only the first two categories of each section are previewed; duplicates across sections
        // are fetched once.
        LibraryRows(this, "movie").sections(categories).flatMap { it.categories.take(2) }.distinctBy { it.id }.forEach { category ->
            if (!genreMovies.containsKey(category.id) && genrePending.add(category.id)) {
                val reader = source ?: return@forEach
                worker.submit {
                    // Skips work queued before a newer load, or interrupted by shutdownNow.
                    if (current != generation || Thread.currentThread().isInterrupted) return@submit
                    // A failed fetch stores nothing, so a later call can request the category
                    // again.
                    val previews = runCatching { reader.moviePreview(category.id) }.getOrNull()
                    runOnUiThread {
                        if (isDestroyed || current != generation) return@runOnUiThread
                        genrePending.remove(category.id)
                        previews?.let { genreMovies[category.id] = it }
                        genreBody?.let(::renderGenres)
                    }
                }
            }
        }
    }

    private fun renderGenres(holder: LinearLayout) {
        LibraryRows(this, "movie").sections(categories).forEach { spec ->
            if (holder.findViewWithTag<View>("genre:${spec.name}") != null) return@forEach
            val loaded = spec.categories.take(2)
            val waiting = loaded.any { !genreMovies.containsKey(it.id) }
            // Waits until both preview categories have arrived. It skips a section whose only
            // category is the current one, since the browse row already shows it.
            if (waiting || loaded.none { it.id != currentCategory.id }) return@forEach
            // Both categories' previews are merged, de-duplicated by id and capped at 14 cards.
            val section = loaded.flatMap { genreMovies[it.id].orEmpty() }.distinctBy { it.id }.take(14)
            if (section.isEmpty()) return@forEach

            val group = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "genre:${spec.name}" }
            val title = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            title.addView(CinemaUi.label(this, spec.name, 18f, true), LinearLayout.LayoutParams(0, -2, 1f))
            // See all switches to the section's first category.
            title.addView(CinemaUi.button(this, "See all") { loadCategory(loaded.first()) }, LinearLayout.LayoutParams(dp(110), dp(38)))
            group.addView(title, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14); bottomMargin = dp(8) })
            row(section, parent = group)
            holder.addView(group)
        }
    }

    private fun heading(text: String) = body.addView(CinemaUi.label(this, text, 18f, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14); bottomMargin = dp(8) })

    private fun showContinue(): List<MovieProgress> {
        // Completed movies are left out; the returned list is also passed to MovieSections.
        val progress = history?.progress().orEmpty().filterNot { it.completed }
        heading("Continue Watching")
        if (progress.isEmpty()) body.addView(CinemaUi.label(this, "Your movies will appear here after you start watching.", 14f).apply { setTextColor(0xffa8bed8.toInt()) })
        else row(progress.map { it.item }, progress.associateBy { it.item.id })
        return progress
    }

    /**
     * Builds a horizontal row that adds cards in batches as the user scrolls toward its end.
     */
    private fun row(
        items: List<CatalogItem>,
        progress: Map<String, MovieProgress> = emptyMap(),
        parent: LinearLayout = body,
    ) {
        val row = HorizontalScrollView(this).apply { isFocusable = false; isHorizontalScrollBarEnabled = false }
        val inner = LinearLayout(this)
        row.addView(inner)
        parent.addView(row, LinearLayout.LayoutParams(-1, dp(196)))
        appendCards(items, inner, progress)
        row.setOnScrollChangeListener { _, x, _, _, _ ->
            if (row.width + x >= inner.width - dp(260) && inner.childCount < items.size) {
                appendCards(items, inner, progress)
            }
        }
    }

    private fun appendCards(items: List<CatalogItem>, inner: LinearLayout, progress: Map<String, MovieProgress>) {
        // Adds up to seven cards after those present. Example: 20 items and 7 cards give end = 14.
        val end = minOf(items.size, inner.childCount + 7)
        while (inner.childCount < end) {
            val item = items[inner.childCount]
            // The selection and scroll position are saved before playing, so the next render can
            // restore them.
            val card = CinemaUi.button(this, "") { selected = item.id; scrollY = scroll.scrollY; play(item) }
            card.tag = "movie:${item.id}"
            card.contentDescription = item.name
            // Clears the button's own content so the poster layout below replaces it.
            card.removeAllViews()
            val stack = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(5), dp(5), dp(5), dp(5)) }
            val art = FrameLayout(this).apply { setBackgroundColor(0xff10223f.toInt()) }
            art.addView(CinemaUi.label(this, "MOVIE", 15f, true).apply { gravity = Gravity.CENTER; setTextColor(0xff7599bd.toInt()) }, FrameLayout.LayoutParams(-1, -1))
            val image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            art.addView(image, FrameLayout.LayoutParams(-1, -1))
            posters?.load(image, item.image)
            progress[item.id]?.let { movie ->
                val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                    // Progress in thousandths. Example: 30 of 120 minutes gives 250; a zero
                    // duration shows 0.
                    max = 1000; this.progress = if (movie.duration > 0) (movie.position * 1000 / movie.duration).toInt().coerceIn(0, 1000) else 0
                    progressTintList = ColorStateList.valueOf(0xff66daff.toInt()); contentDescription = "${movie.position / 60_000} minutes watched"
                }
                art.addView(bar, FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM))
            }
            stack.addView(art, LinearLayout.LayoutParams(-1, dp(144)))
            stack.addView(CinemaUi.label(this, item.name, 13f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(3), dp(5), dp(3), 0) }, LinearLayout.LayoutParams(-1, dp(40)))
            card.addView(stack, FrameLayout.LayoutParams(-1, -1))
            inner.addView(card, LinearLayout.LayoutParams(dp(130), dp(194)).apply { rightMargin = dp(12) })
        }
    }

    /**
     * Unfinished progress offers a resume dialog; otherwise playback starts directly.
     */
    private fun play(item: CatalogItem) {
        val progress = history?.progress().orEmpty().firstOrNull { it.item.id == item.id && !it.completed }
        if (progress == null) {
            startActivity(PlaybackActivity.catalogIntent(this, item)); return
        }
        val choices = arrayOf(
            "Resume from ${progress.position / 60_000}:${(progress.position / 1000 % 60).toString().padStart(2, '0')}",
            "Play from start",
            "Remove from Continue Watching",
        )
        AlertDialog.Builder(this).setTitle(item.name).setItems(choices) { _, choice ->
            when (choice) {
                0 -> startActivity(PlaybackActivity.catalogIntent(this, item).putExtra("resume_position", progress.position))
                // Progress is dropped first, then playback starts at position 0.
                1 -> { history?.remove(item.id); startActivity(PlaybackActivity.catalogIntent(this, item).putExtra("resume_position", 0L)) }
                // Re-rendering removes the card from Continue Watching.
                2 -> { history?.remove(item.id); render() }
            }
        }.setNegativeButton("Cancel", null).show().apply { listView.requestFocus(); listView.setSelection(0) }
    }

    /**
     * Once loaded, the screen is rebuilt so Continue Watching reflects playback that happened
     * while away.
     */
    override fun onResume() { super.onResume(); resumed = true; if (history != null && items.isNotEmpty()) render() else carousel?.start() }
    override fun onPause() { resumed = false; carousel?.stop(); super.onPause() }
    /**
     * These keys are the ones onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) { outState.putString("category", currentCategory.id); outState.putString("category_name", currentCategory.name); outState.putInt("page", page); outState.putString("selected", selected); outState.putString("featured", featuredId); super.onSaveInstanceState(outState) }
    /**
     * Rebuilds only after history and items are loaded, the same condition as onResume.
     */
    fun cloudDataChanged() { if (history != null && items.isNotEmpty()) render() }
    /**
     * Raising generation makes any callback already posted to the UI thread a no-op before the
     * executor is shut down.
     */
    override fun onDestroy() { generation++; carousel?.stop(); client?.cancel(); source?.cancel(); worker.shutdownNow(); posters?.close(); banners?.close(); super.onDestroy() }
}
