/*
 * An Android TV screen that browses a provider's series library and a saved "My List", opens a
 * show's seasons and episodes, and hands an episode to playback. onCreate loads the saved
 * credentials on a single background worker and builds the clients, the watch history and the
 * saved library. loadLibrary fills the row lists on that worker, and renderLibrary and
 * renderDetails rebuild the whole view tree on the UI thread from those fields. Every background
 * result passes through task, which drops it when the generation has moved on; frame bumps the
 * generation each time the screen is rebuilt. Focus, scroll position, season and episode page are
 * kept in fields so a rebuild returns the user to the card they left.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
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
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Every method here runs on the UI thread except the lambdas submitted to worker, which read only
 * the fields they capture or were handed.
 */
@Suppress("DEPRECATION")
class SeriesActivity : Activity() {
    /**
     * A single thread, so library reads, genre previews and the final library close run one after
     * another in submission order. shutdown in onDestroy still lets jobs that are already queued
     * finish.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var status: TextView
    private lateinit var body: LinearLayout
    private lateinit var scroll: ScrollView
    private var provider: Provider? = null
    private var api: XtreamClient? = null
    private var source: SearchSource? = null
    private var library: SeriesLibrary? = null
    private var posters: PosterLoader? = null
    private var banners: PosterLoader? = null
    /**
     * Comes from SearchCatalog.revision and keys every library read; fresh(revision) decides
     * whether the saved rows must be fetched again.
     */
    private var revision = ""
    private var history: SeriesHistory? = null
    private var addedAvailable = false
    /**
     * Volatile because worker code reads it: the series stream checks it per item, and genre tasks
     * check it before querying. onDestroy clears it so late UI callbacks are dropped.
     */
    @Volatile internal var alive = true
    /**
     * Raised by every frame() call and by onDestroy. task captures it at submission and applies
     * the result only if it is unchanged, so a load begun for an abandoned screen never paints
     * into the new one.
     */
    private var generation = 0
    private var job: Future<*>? = null
    /**
     * Either "library" or "details"; cloudDataChanged, onResume, onBackPressed and
     * onSaveInstanceState use it to choose what to redraw or save.
     */
    private var page = "library"
    private var selectedCategory = LiveCategory("", "Browse TV Shows")
    private var categories = emptyList<LiveCategory>()
    private var recent = emptyList<SeriesSummary>()
    private var rated = emptyList<SeriesSummary>()
    private var browse = emptyList<SeriesSummary>()
    /**
     * Zero-based page of 30 shows in the browsed category, while categoryCount is that category's
     * total. With page 1 and 75 shows, (1+1)*30 = 60 < 75, so both Previous and More buttons
     * appear.
     */
    private var categoryPage = 0
    private var categoryCount = 0
    private var libraryMessage = ""
    private var details: SeriesDetails? = null
    /**
     * -1 means no season chosen yet; renderDetails replaces any value that is not one of the
     * show's seasons.
     */
    private var season = -1
    private var carousel: FeaturedBanner? = null
    private var featureUpdater: ((SeriesSummary) -> Unit)? = null
    private var featured: SeriesSummary? = null
    /**
     * True only between onResume and onPause; hero starts the carousel only in that window, and
     * onResume starts it otherwise.
     */
    internal var resumed = false
    private var myList = false
    /**
     * Id of the last focused or opened show card, with libraryY as the scroll offset at the time
     * of opening; renderLibrary uses both to restore the view, and the row builders create enough
     * cards to include it.
     */
    private var libraryFocus = ""
    /**
     * Id of the last focused or played episode, restored after each details rebuild; episodePage
     * is the zero-based page of 30 episodes within the current season.
     */
    private var episodeFocus = ""
    private var episodePage = 0
    private var libraryY = 0
    /**
     * Insertion-ordered, so cacheDetails can evict the oldest entry by taking the first key.
     */
    private val detailCache = LinkedHashMap<String, SeriesDetails>()
    /**
     * Enriched banners keyed by series id, capped at ten with the oldest removed first.
     * bannerRequests records ids already fetched for the current frame and is cleared by frame, so
     * a failed fetch is tried again after the next rebuild.
     */
    private val bannerCache = LinkedHashMap<String, BannerContent>()
    private val bannerRequests = mutableSetOf<String>()
    /**
     * Preview rows (up to 14 shows) per category id, filled by loadMissingGenres. genrePending
     * holds ids whose read is in flight, so one id is never requested twice at once. A forced
     * refresh clears both.
     */
    private val genreShows = LinkedHashMap<String, List<SeriesSummary>>()
    private val genrePending = LinkedHashSet<String>()
    /**
     * The genre holder currently on screen; genre callbacks use it to append sections once their
     * previews arrive.
     */
    private var genreBody: LinearLayout? = null
    /**
     * Redraws the current page from already-loaded fields without fetching anything. It does
     * nothing until onCreate has set provider and history.
     */
    fun cloudDataChanged() {
        if (provider != null && history != null) {
            if (page == "details" && details != null) renderDetails() else if (page == "library") renderLibrary()
        }
    }
    private fun dp(value: Int) = TvUi.dp(this, value)

    /**
     * My List access is checked before any view is built, so a non-member is sent to the account
     * screen and this activity closes.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        myList = intent.getBooleanExtra("my_list", false)
        if (myList && !Membership.allows(this, PremiumFeature.MY_LIST)) {
            startActivity(Intent(this, AccountActivity::class.java).putExtra("feature", "My List")); finish(); return
        }
        frame(if (myList) "My List" else "TV Shows")
        status.text = "Opening your TV shows…"
        task({ CredentialStore(this).load() }) { saved ->
            if (saved == null) status.text = "Connect your provider in Settings to browse TV shows."
            else {
                provider = saved; api = XtreamClient(saved); source = SearchSource(saved); library = SeriesLibrary(this)
                posters = PosterLoader(saved.allowHttp); banners = PosterLoader(saved.allowHttp, 960)
                revision = SearchCatalog.revision(this); history = SeriesHistory(this, SeriesHistory.identity(saved))
                // Saved instance state wins over the intent extra, so after recreation the last
                // open series reopens with its saved season. An id that is not all digits falls
                // back to the library.
                val restored = state?.getString("series") ?: intent.getStringExtra("series_id")
                if (restored != null && restored.matches(Regex("[0-9]+"))) {
                    season = state?.getInt("season", -1) ?: -1
                    showDetails(SeriesSummary(restored, intent.getStringExtra("name") ?: "TV Show"))
                } else loadLibrary()
            }
        }
    }

    /**
     * Replaces the whole content view and the scroll, body and status references, so callers must
     * add their content after calling it. The carousel is stopped, and the generation bump makes
     * any task still in flight for the previous view discard its result.
     */
    private fun frame(active: String) {
        carousel?.stop(); carousel = null
        bannerRequests.clear()
        generation += 1
        scroll = ScrollView(this).apply { isFocusable = false; isFillViewport = true; clipChildren = false }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; clipChildren = false }
        scroll.addView(body)
        status = CinemaUi.label(this, "", 13f).apply { setTextColor(0xffaac0dc.toInt()); setPadding(0, dp(4), 0, dp(4)); maxLines = 2 }
        setContentView(FrameLayout(this).apply {
            addView(CinemaBackground(this@SeriesActivity), FrameLayout.LayoutParams(-1, -1))
            addView(LinearLayout(this@SeriesActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(10), dp(24), dp(12))
                // The navigation callback switches between TV Shows and My List in place. It
                // fetches only when no recent rows are loaded yet; otherwise it redraws from
                // memory.
                addView(TvChrome(this@SeriesActivity, active) { if (provider != null) { myList = active == "My List"; if (recent.isEmpty()) loadLibrary() else renderLibrary() } }, LinearLayout.LayoutParams(-1, dp(55)))
                addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f)); body.addView(status)
            }, FrameLayout.LayoutParams(-1, -1))
        })
    }

    /**
     * Runs loadWork on the worker and posts the outcome back to the UI thread. Both success and
     * failure are ignored once the activity is gone or the generation has changed. A failure shows
     * a ProviderFailure's message, or else a generic retry hint. job keeps the latest Future so
     * showDetails and onDestroy can cancel it.
     */
    private fun <T> task(loadWork: () -> T, after: (T) -> Unit) {
        val token = generation
        job = worker.submit {
            runCatching(loadWork).also { outcome -> runOnUiThread { if (alive && token == generation) outcome.onSuccess(after).onFailure { status.text = (it as? ProviderFailure)?.message ?: "Could not load these shows. Use Refresh to retry." } } }
        }
    }

    /**
     * Button width follows label length: over 20 characters gets 200dp, 14 to 20 gets 160dp, and
     * shorter labels get 128dp. For example, "Previous episodes" (17 characters) gets 160dp.
     */
    private fun actionRow(vararg actions: Pair<String, () -> Unit>) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        actions.forEach { (label, action) -> addView(CinemaUi.button(this@SeriesActivity, label) { action() }, LinearLayout.LayoutParams(dp(if (label.length > 20) 200 else if (label.length > 13) 160 else 128), dp(38)).apply { rightMargin = dp(9) }) }
    }

    private fun heading(title: String) = body.addView(CinemaUi.label(this, title, 18f, true), LinearLayout.LayoutParams(-1, dp(26)).apply { topMargin = dp(8) })

    /**
     * In My List mode nothing is fetched and the saved list is drawn directly. Otherwise the saved
     * library is refilled when forced or not fresh for the current revision. On failure the saved
     * rows are kept with a notice, and the error is rethrown to task only when no rows are saved.
     * On success, featured defaults to the first recent show only if none was chosen before.
     */
    private fun loadLibrary(forceRefresh: Boolean = false) {
        if (myList) return renderLibrary(); page = "library"; frame(if (myList) "My List" else "TV Shows")
        status.text = "Loading your provider's TV shows…"; if (forceRefresh) { genreShows.clear(); genrePending.clear() }
        task({
            val saved = library ?: error("No library")
            if (forceRefresh || !saved.fresh(revision)) try {
                // The series stream is fed straight into replace. Throwing InterruptedException
                // per item aborts a long download once the activity is destroyed.
                saved.replace(revision) { accept -> source!!.read("series") { if (!alive) throw InterruptedException(); accept(it) } }
                libraryMessage = ""
            } catch (failure: Exception) {
                if (saved.count(revision) == 0) throw failure
                libraryMessage = "Showing saved shows. Refresh when your connection is available."
            }
            // Categories are fetched once, or again on refresh. Names starting with "---" are
            // dropped, and a failed fetch gives an empty list instead of failing the whole load.
            if (categories.isEmpty() || forceRefresh) categories = runCatching { api!!.catalogCategories("series").filterNot { it.name.trim().startsWith("---") } }.getOrDefault(emptyList())
            addedAvailable = saved.hasAdded(revision)
            // Uses "added" order when the library has added data and "recent" otherwise;
            // renderLibrary picks the heading from the same flag.
            recent = saved.rows(revision, if (addedAvailable) "added" else "recent")
            rated = saved.rows(revision, "rated").take(18)
            browse = saved.rows(revision, "browse", selectedCategory.id, categoryPage)
            categoryCount = saved.count(revision, selectedCategory.id)
        }) { featured = featured ?: recent.firstOrNull(); renderLibrary() }
    }

    /**
     * Keeps at most two details. Re-caching an existing id does not move it in insertion order, so
     * eviction always removes the earliest-inserted id.
     */
    private fun cacheDetails(value: SeriesDetails) {
        detailCache[value.summary.id] = value
        if (detailCache.size > 2) detailCache.remove(detailCache.keys.first())
    }

    /**
     * Rebuilds only from fields, with no network. The order is: header and actions, then either My
     * List or the hero, Continue Watching, recent, rated, the selected category page and the genre
     * sections.
     */
    private fun renderLibrary() {
        page = "library"; frame(if (myList) "My List" else "TV Shows"); status.text = libraryMessage
        status.visibility = if (libraryMessage.isEmpty()) View.GONE else View.VISIBLE
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(CinemaUi.label(this@SeriesActivity, if (myList) "My List" else "TV Shows", 23f, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(actionRow(*buildList {
                add("Search shows" to { startActivity(Intent(this@SeriesActivity, SearchActivity::class.java).putExtra("scope", "SERIES")) })
                if (!myList) add("Categories" to { chooseCategory() })
                // Refresh asks CloudSync to refresh and forces a reload, which also clears the
                // genre previews.
                add("Refresh" to { CloudSync.refresh(this@SeriesActivity); loadLibrary(true) })
            }.toTypedArray()))
        }, LinearLayout.LayoutParams(-1, dp(38)))
        if (myList) {
            val saved = history!!.saved()
            heading("Your saved shows")
            if (saved.isEmpty()) body.addView(CinemaUi.label(this, "Add a series from its details page to find it here.", 17f))
            else showRow(saved) { showDetails(it) }
        }
        else {
            featured?.let { hero(it) }
            // Completed entries are left out, so only partly watched shows appear.
            val continuing = history!!.progress().filterNot { it.completed }
            heading("Continue Watching"); if (continuing.isEmpty()) body.addView(CinemaUi.label(this, "Your episodes will appear here after you start watching.", 14f).apply { setTextColor(0xffa8bed8.toInt()) }) else showContinue(continuing)
            heading(if (addedAvailable) "Recently Added" else "Recently Updated"); if (recent.isEmpty()) body.addView(CinemaUi.label(this, "No TV shows are available. Check your provider or use Refresh.", 17f))
            else showRow(recent.take(24)) { showDetails(it) }
            if (rated.isNotEmpty()) {
                heading("Highly Rated · provider ratings"); showRow(rated) { showDetails(it) }
            }
            heading(selectedCategory.name)
            if (browse.isNotEmpty()) showRow(browse) { showDetails(it) }
            // Category pages hold 30 shows, matching the paging inside SeriesLibrary.rows as
            // called by loadLibrary.
            if (categoryPage > 0 || (categoryPage + 1) * 30 < categoryCount) body.addView(actionRow(*buildList {
                if (categoryPage > 0) add("Previous shows" to { categoryPage--; loadLibrary() })
                if ((categoryPage + 1) * 30 < categoryCount) add("More shows" to { categoryPage++; loadLibrary() })
            }.toTypedArray()), LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
            showGenres()
        }
        // Posted so it runs after layout. The saved scroll offset is applied first, and then the
        // card tagged with the remembered id takes focus; when no such card exists, the scroll is
        // left as is.
        scroll.post { body.findViewWithTag<View>("show:$libraryFocus")?.also { scroll.scrollTo(0, libraryY); it.requestFocus() } }
    }

    /**
     * The holder's tag lets it be found later. Sections whose previews are already cached are
     * drawn at once, and the holder gets a ShowGenresLayoutListener tied to this activity.
     */
    private fun showGenres() {
        val holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "series-genres" }
        genreBody = holder; body.addView(holder); renderGenres(holder)
        holder.viewTreeObserver.addOnGlobalLayoutListener(ShowGenresLayoutListener(holder, this))
    }

    /**
     * Reads the first two categories of each chosen genre row (LibraryRows) from the saved library
     * on the worker, once each; a failed read is not cached, so the next showGenres retries it.
     */
    internal fun loadMissingGenres() {
        // No genre reads start before onCreate has opened the library.
        val saved = library ?: return
        LibraryRows(this, "series").sections(categories).flatMap { it.categories.take(2) }.distinctBy { it.id }.forEach { category ->
            if (genreShows.containsKey(category.id) || !genrePending.add(category.id)) return@forEach
            worker.submit {
                // A failed read becomes null, which removes the pending mark without caching, so
                // the id is retried on a later call.
                val shows = if (alive) runCatching { saved.rows(revision, "browse", category.id).take(14) }.getOrNull() else null
                // After a forced refresh has cleared genrePending, remove returns false and the
                // stale result is dropped. A redraw happens only while the library page is
                // showing.
                runOnUiThread { if (alive && genrePending.remove(category.id)) { shows?.let { genreShows[category.id] = it }; if (page == "library") genreBody?.let(::renderGenres) } }
            }
        }
    }

    /**
     * Sections already present in the holder, found by their "genre:" tag, are skipped, so
     * repeated calls only append newly ready sections.
     */
    private fun renderGenres(holder: LinearLayout) {
        LibraryRows(this, "series").sections(categories).forEach { spec ->
            if (holder.findViewWithTag<View>("genre:${spec.name}") != null) return@forEach
            val loaded = spec.categories.take(2)
            // A section waits for both previews and is skipped when its only category is the one
            // being browsed.
            if (loaded.any { !genreShows.containsKey(it.id) } || loaded.none { it.id != selectedCategory.id }) return@forEach
            // Merges both categories' previews, drops duplicate ids and keeps 14. For example, two
            // rows of 14 sharing 3 shows give 25 distinct shows, and only the first 14 remain.
            val shows = loaded.flatMap { genreShows[it.id].orEmpty() }.distinctBy { it.id }.take(14)
            if (shows.isEmpty()) return@forEach
            val group = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "genre:${spec.name}" }
            group.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(CinemaUi.label(this@SeriesActivity, spec.name, 18f, true), LinearLayout.LayoutParams(0, -2, 1f))
                // "See all" browses the section's first category from page zero and clears the
                // remembered card.
                addView(CinemaUi.button(this@SeriesActivity, "See all") { selectedCategory = loaded.first(); categoryPage = 0; libraryFocus = ""; loadLibrary() }, LinearLayout.LayoutParams(dp(110), dp(38)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14); bottomMargin = dp(8) })
            showRow(shows, group) { showDetails(it) }
            holder.addView(group)
        }
    }

    /**
     * The first choice restores the default "Browse TV Shows" entry. Any pick resets the page and
     * focus and reloads the library.
     */
    private fun chooseCategory() {
        val choices = listOf(LiveCategory("", "Browse TV Shows")) + categories
        AlertDialog.Builder(this).setTitle("Browse series categories").setItems(choices.map { it.name }.toTypedArray()) { _, choice ->
            selectedCategory = choices[choice]; categoryPage = 0; libraryFocus = ""; loadLibrary()
        }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Returns a cached enriched banner if there is one; otherwise builds a plain one from the
     * summary. The rating appears only when positive and is formatted with Locale.ROOT, so 8.0
     * becomes "TV Series  ·  8.0/10".
     */
    private fun banner(show: SeriesSummary) = bannerCache[show.id] ?: BannerContent(
        show.id, show.name, show.image, listOfNotNull("TV Series", show.rating?.takeIf { it > 0 }?.let { "%.1f/10".format(Locale.ROOT, it) }).joinToString("  ·  "), "Explore seasons and episodes from your provider."
    )

    /**
     * The carousel holds the featured show plus recent shows, deduplicated and capped at five. The
     * first callback opens a show's details. The second records the show as featured and fetches
     * its details to build an enriched banner.
     */
    private fun hero(initial: SeriesSummary) {
        val items = (listOf(initial) + recent).distinctBy { it.id }.take(5)
        carousel = FeaturedBanner(this, banners, "Explore series", { id -> items.firstOrNull { it.id == id }?.let { showDetails(it) } }) { id ->
            items.firstOrNull { it.id == id }?.let { show ->
                featured = show
                // The fetch failure is caught inside the work, so it yields null and never
                // overwrites the status line; the basic banner simply stays. The fetched details
                // are also put into detailCache, so opening the show afterwards needs no new
                // request.
                if (!bannerCache.containsKey(id) && bannerRequests.add(id)) task({ runCatching { api!!.seriesDetails(show) }.getOrNull() }) { details ->
                    if (details != null) { cacheDetails(details); bannerCache[id] = BannerContent(id, details.summary.name, details.backdrop.ifBlank { details.summary.image }, listOfNotNull("TV Series", details.genre.ifBlank { null }, details.summary.rating?.takeIf { it > 0 }?.let { "%.1f/10".format(Locale.ROOT, it) }).joinToString("  ·  "), details.description.ifBlank { "Explore seasons and episodes from your provider." }); if (bannerCache.size > 10) bannerCache.remove(bannerCache.keys.first()); carousel?.update(bannerCache[id]!!) }
                }
            }
        }
        // The banners are handed over in carousel order, with the initial show's id to start from.
        carousel!!.submit(items.map { banner(it) }, initial.id)
        body.addView(carousel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        // When the activity is not resumed, onResume starts the carousel later.
        if (resumed) carousel!!.start()
    }

    /**
     * At least 7 cards are built at first, or enough to reach the remembered card plus one. A card
     * at index 10 gives 1+10+1 = 12 cards; a missing id gives indexOfFirst -1, so 7 cards.
     */
    private fun showRow(items: List<SeriesSummary>, parent: LinearLayout = body, open: (SeriesSummary) -> Unit) = horizontal(items.size, dp(169), (1 + items.indexOfFirst { it.id == libraryFocus } + 1).coerceAtLeast(7), parent) { index ->
        val show = items[index]
        // Opening records both the show and the current scroll, so coming back restores both.
        CinemaUi.button(this, "") { libraryFocus = show.id; libraryY = scroll.scrollY; open(show) }.apply {
            tag = "show:${show.id}"; contentDescription = show.name; removeAllViews()
            val content = LinearLayout(this@SeriesActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(5), dp(5), dp(5), dp(5)); isFocusable = false }
            content.addView(artwork(show.image, "TV SERIES", 116), LinearLayout.LayoutParams(-1, dp(116)))
            content.addView(CinemaUi.label(this@SeriesActivity, show.name, 13f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(3), dp(5), dp(3), 0) }, LinearLayout.LayoutParams(-1, dp(40)))
            addView(content, FrameLayout.LayoutParams(-1, -1)); setOnFocusChangeListener { _, focused -> if (focused) libraryFocus = show.id }
            layoutParams = LinearLayout.LayoutParams(dp(126), dp(168)).apply { rightMargin = dp(12) }
        }
    }

    /**
     * Uses the same initial-count rule as showRow, matching the remembered card by series id.
     */
    private fun showContinue(items: List<WatchProgress>) = horizontal(items.size, dp(143), (1 + items.indexOfFirst { it.series.id == libraryFocus } + 1).coerceAtLeast(7)) { index ->
        val item = items[index]
        CinemaUi.button(this, "") { libraryFocus = item.series.id; libraryY = scroll.scrollY; showDetails(item.series) }.apply {
            tag = "show:${item.series.id}"; contentDescription = "Resume ${item.series.name}, season ${item.episode.season}, episode ${item.episode.episode}"
            removeAllViews(); addView(artwork(item.series.image, "S${item.episode.season} · E${item.episode.episode}", 142), FrameLayout.LayoutParams(-1, -1))
            addView(LinearLayout(this@SeriesActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(5), dp(10), dp(7)); setBackgroundColor(0xda061126.toInt())
                addView(CinemaUi.label(this@SeriesActivity, item.series.name, 14f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                addView(CinemaUi.label(this@SeriesActivity, "S${item.episode.season} · E${item.episode.episode}", 12f))
                // Progress is in thousandths: position 1,800 of 3,600 gives 500. A zero duration
                // shows 0, and values are clamped to 0..1000.
                addView(ProgressBar(this@SeriesActivity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000; progress = if (item.duration > 0) ((item.position * 1000) / item.duration).toInt().coerceIn(0, 1000) else 0; progressTintList = ColorStateList.valueOf(0xff66daff.toInt()) }, LinearLayout.LayoutParams(-1, dp(3)))
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            layoutParams = LinearLayout.LayoutParams(dp(222), dp(142)).apply { rightMargin = dp(12) }
        }
    }

    /**
     * The fallback label sits under the image, so it shows wherever no poster is drawn.
     */
    private fun artwork(address: String?, fallback: String, height: Int) = FrameLayout(this).apply {
        setBackgroundColor(0xff10223f.toInt()); addView(CinemaUi.label(this@SeriesActivity, fallback, 17f, true).apply { gravity = Gravity.CENTER; setTextColor(0xff6a94bb.toInt()) }, FrameLayout.LayoutParams(-1, -1))
        val image = ImageView(this@SeriesActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
        addView(image, FrameLayout.LayoutParams(-1, -1)); posters?.load(image, address.orEmpty())
    }

    /**
     * Cards are created lazily by index. With 30 items and the default batch, the row grows 7, 14,
     * 21, 28, 30 as it is scrolled.
     */
    private fun horizontal(count: Int, height: Int, initial: Int = 7, parent: LinearLayout = body, create: (Int) -> View) {
        val viewport = HorizontalScrollView(this).apply { isFocusable = false; isHorizontalScrollBarEnabled = false; clipToPadding = false }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(2), 0, dp(4), 0) }; viewport.addView(row); parent.addView(viewport, LinearLayout.LayoutParams(-1, height))
        // Cards are added in batches as the row nears its end while scrolling.
        fun append(batch: Int = 7) { val end = minOf(count, row.childCount + batch); while (row.childCount < end) row.addView(create(row.childCount)) }
        // Another batch is added when the viewport's right edge comes within 260dp of the row's
        // end.
        append(initial); viewport.setOnScrollChangeListener { _, x, _, _, _ -> if (x + viewport.width >= row.width - dp(260) && row.childCount < count) append() }
    }

    /**
     * Season, page and episode focus reset only when moving away from a different series' details.
     * Cancelling job and api requests stops a pending load. A cached entry renders at once without
     * the network.
     */
    private fun showDetails(show: SeriesSummary) {
        if (details != null && details?.summary?.id != show.id) { season = -1; episodePage = 0; episodeFocus = "" }
        page = "details"; featureUpdater = null; job?.cancel(true); api?.cancel()
        detailCache[show.id]?.let { details = it; return renderDetails() }
        // The Retry and Back buttons stay on screen while loading, so a failed load can be retried
        // or left.
        frame("TV Shows"); status.text = "Loading ${show.name}…"; body.addView(actionRow("Retry" to { showDetails(show) }, "Back to shows" to { renderLibrary() }), LinearLayout.LayoutParams(-1, dp(44)))
        task({ api!!.seriesDetails(show) }) { details = it; cacheDetails(it); renderDetails() }
    }

    /**
     * WatchRules.next picks the default episode, and it counts as a resume only when its resume
     * position is above zero. The hero falls back to the poster when no backdrop exists.
     */
    private fun renderDetails() {
        val detail = details ?: return; page = "details"; featureUpdater = null; frame("TV Shows"); status.visibility = View.GONE
        val progress = history!!.progress().firstOrNull { it.series.id == detail.summary.id }
        val defaultEpisode = WatchRules.next(detail, progress); val canResume = defaultEpisode != null && WatchRules.resume(progress, defaultEpisode.item.id) > 0
        body.addView(FrameLayout(this).apply {
            addView(ImageView(this@SeriesActivity).apply { scaleType = if (detail.backdrop.isNotEmpty()) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_END; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO; banners?.load(this, detail.backdrop.ifBlank { detail.summary.image }) }, FrameLayout.LayoutParams(-1, -1))
            addView(View(this@SeriesActivity).apply { background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xff061126.toInt(), 0xee061126.toInt(), 0x33061126)) }, FrameLayout.LayoutParams(-1, -1))
            addView(LinearLayout(this@SeriesActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(10), dp(12), dp(8)); addView(CinemaUi.label(this@SeriesActivity, detail.summary.name, 29f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                // The season count is the number of distinct season numbers, so season 0
                // (Specials) is counted too.
                addView(CinemaUi.label(this@SeriesActivity, listOfNotNull(detail.genre.ifBlank { null }, detail.release.ifBlank { null }, detail.summary.rating?.takeIf { it > 0 }?.let { "%.1f/10".format(Locale.ROOT, it) }, "${detail.episodes.map { it.item.season }.distinct().size} seasons").joinToString("  ·  "), 13f).apply { maxLines = 2; setTextColor(0xffb6cbe4.toInt()) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
                addView(CinemaUi.label(this@SeriesActivity, detail.description.ifBlank { "Select a season below to explore this series." }, 15f).apply { maxLines = 4; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(7) })
                addView(actionRow(*buildList<Pair<String, () -> Unit>> {
                    if (defaultEpisode != null) add(("▶ " + if (canResume) "Resume S" else "Play S") + "${defaultEpisode.item.season} E${defaultEpisode.item.episode}" to { play(defaultEpisode) })
                    val saved = history!!.saved().any { it.id == detail.summary.id }
                    // Toggling needs membership; the page is redrawn so the button label flips.
                    add((if (saved) "✓ In My List" else "+ My List") to { if (Membership.require(this@SeriesActivity, PremiumFeature.MY_LIST)) { history!!.toggle(detail.summary); renderDetails() } })
                    add("More details" to { AlertDialog.Builder(this@SeriesActivity).setTitle(detail.summary.name).setMessage(listOf(detail.description, detail.genre, detail.cast.takeIf { it.isNotBlank() }?.let { "Cast: $it" } ?: "", detail.director.takeIf { it.isNotBlank() }?.let { "Director: $it" } ?: "").filter { it.isNotBlank() }.joinToString("\n\n").ifBlank { "Your provider has not supplied more information." }).setPositiveButton("Close", null).show() })
                }.toTypedArray()), LinearLayout.LayoutParams(-1, dp(40)))
                // With no remembered episode, focus goes to the first button of the action row,
                // which is the column's last child.
                if (episodeFocus.isEmpty()) ((getChildAt(childCount - 1) as LinearLayout).getChildAt(0)?.requestFocus())
            }, FrameLayout.LayoutParams(dp(580), -1))
        }, LinearLayout.LayoutParams(-1, dp(240)))
        val seasons = detail.episodes.map { it.item.season }.distinct()
        if (seasons.isEmpty()) {
            status.visibility = View.VISIBLE
            status.text = "No episodes supplied. Use Retry or choose another series."
            return body.addView(actionRow("Retry" to { detailCache.remove(detail.summary.id); showDetails(detail.summary) }))
        }
        // A valid season is kept. Otherwise the season from saved progress is used if the show has
        // it, else the first season in episode order.
        if (season !in seasons) season = progress?.episode?.season?.takeIf { it in seasons } ?: seasons.first()
        heading("Episodes")
        // Choosing a season resets the page and focus, rebuilds, and then focuses the new season
        // button by its tag.
        body.addView(HorizontalScrollView(this).apply { isFocusable = false; isHorizontalScrollBarEnabled = false; addView(LinearLayout(this@SeriesActivity).apply { seasons.forEach { number -> addView(CinemaUi.button(this@SeriesActivity, if (number == 0) "Specials" else "Season $number", number == season) { season = number; episodePage = 0; episodeFocus = ""; renderDetails(); body.findViewWithTag<View>("season:$number")?.requestFocus() }.apply { tag = "season:$number" }, LinearLayout.LayoutParams(dp(112), dp(36)).apply { rightMargin = dp(9) }) } }) }, LinearLayout.LayoutParams(-1, dp(40)))
        // The page is clamped to the last page: 65 episodes give (64)/30 = 2, so pages run 0..2.
        val rows = detail.episodes.filter { it.item.season == season }; episodePage = episodePage.coerceIn(0, (rows.size - 1).div(30).coerceAtLeast(0))
        val visible = rows.drop(episodePage * 30).take(30)
        val detailLabel = CinemaUi.label(this@SeriesActivity, "Select an episode to see its description. OK plays or resumes it.", 14f).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END }
        body.addView(detailLabel, LinearLayout.LayoutParams(-1, dp(51)).apply { topMargin = dp(7) })
        horizontal(visible.size, dp(188), (1 + visible.indexOfFirst { it.item.id == episodeFocus } + 1).coerceAtLeast(7)) { index ->
            val episode = visible[index]; val item = episode.item
            CinemaUi.button(this, "") { episodeFocus = item.id; play(episode) }.apply {
                tag = "episode:${item.id}"; contentDescription = "Season ${item.season}, episode ${item.episode}: ${item.name}"; removeAllViews()
                addView(LinearLayout(this@SeriesActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(5), dp(5), dp(5), dp(5))
                    // Cards for completed episodes get a "Watched" suffix on their fallback label.
                    addView(artwork(item.image, "S${item.season} · E${item.episode}${if (history!!.completedEpisodes().contains(item.id)) " · Watched" else ""}", 106), LinearLayout.LayoutParams(-1, dp(106)))
                    addView(CinemaUi.label(this@SeriesActivity, "${item.episode}. ${item.name}", 14f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, dp(36)))
                    addView(CinemaUi.label(this@SeriesActivity, episode.description.ifBlank { episode.duration }, 12f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setTextColor(0xffb2c6df.toInt()) }, LinearLayout.LayoutParams(-1, dp(31)))
                }, FrameLayout.LayoutParams(-1, -1)); setOnFocusChangeListener { _, focused -> if (focused) { episodeFocus = item.id; detailLabel.text = "${item.name}${episode.duration.ifBlank { null }?.let { "  ·  $it" } ?: ""}\n${episode.description}" } }
                layoutParams = LinearLayout.LayoutParams(dp(224), dp(184)).apply { rightMargin = dp(12) }
            }
        }
        if (episodePage > 0 || (episodePage + 1) * 30 < rows.size) body.addView(actionRow(*buildList {
            if (episodePage > 0) add("Previous episodes" to { episodePage--; renderDetails() })
            if ((episodePage + 1) * 30 < rows.size) add("More episodes" to { episodePage++; renderDetails() })
        }.toTypedArray()), LinearLayout.LayoutParams(-1, dp(45)))
        // Posted so the episode cards exist and are laid out before focus is requested.
        if (episodeFocus.isNotEmpty()) scroll.post { body.findViewWithTag<View>("episode:$episodeFocus")?.requestFocus() }
    }

    /**
     * Passes the next episode as found by EpisodeOrder in the loaded details (null if none are
     * loaded), plus the resume position recorded in this series' history.
     */
    private fun play(episode: SeriesEpisode) {
        val saved = history!!.progress().firstOrNull { it.series.id == episode.item.seriesId }; val next = details?.let { EpisodeOrder.next(it.episodes, episode.item.id) }
        startActivity(PlaybackActivity.episodeIntent(this, episode, next).putExtra("resume_position", WatchRules.resume(saved, episode.item.id)))
    }

    /**
     * From details, Back returns to the library only when library rows exist or My List is
     * showing. A screen opened straight onto a series closes instead.
     */
    @Deprecated("API 28 remote compatibility")
    override fun onBackPressed() { if (page == "details" && (recent.isNotEmpty() || myList)) { episodeFocus = ""; renderLibrary() } else finish() }
    /**
     * Membership is checked again on each resume. The page is redrawn from loaded data so progress
     * and My List changes made elsewhere appear.
     */
    override fun onResume() { super.onResume(); if (isFinishing) return; if (myList && !Membership.allows(this, PremiumFeature.MY_LIST)) { startActivity(Intent(this, AccountActivity::class.java).putExtra("feature", "My List")); finish(); return }; resumed = true; carousel?.start(); if (provider != null && history != null) { if (page == "details" && details != null) renderDetails() else if (page == "library" && (recent.isNotEmpty() || myList)) renderLibrary() } }
    override fun onPause() { resumed = false; carousel?.stop(); super.onPause() }
    /**
     * The season is always saved, but the series id only while details are showing.
     */
    override fun onSaveInstanceState(outState: Bundle) { if (page == "details") outState.putString("series", details?.summary?.id); outState.putInt("season", season); super.onSaveInstanceState(outState) }
    /**
     * Clearing alive and raising the generation drop every pending UI callback. The library close
     * is queued behind any work already on the worker, and then the worker is shut down.
     */
    override fun onDestroy() { alive = false; generation += 1; job?.cancel(true); api?.cancel(); source?.cancel(); posters?.close(); banners?.close(); worker.execute { library?.close() }; worker.shutdown(); super.onDestroy() }
}
