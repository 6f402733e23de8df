/*
 * Builds a remote-driven TV guide: a category list, a channel list whose rows draw a two-hour
 * programme timeline, and a details line for the selected channel. It works in one of two modes.
 * When the combined library option is on, a CombinedScreen pushes pages of rows and categories
 * through a callback, and the row variants are read on a background worker before they are bound.
 * Otherwise categories and channels come from one provider through XtreamClient, and cached pages
 * are shown before the network result. Programme listings for visible rows load on a separate
 * one-thread EPG executor. Every background result is checked against generation counters and a
 * captured display scope before it touches the UI, and the lifecycle hooks bump those counters so
 * stale work is dropped.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * guideVisible, epgGeneration and windowClient are Volatile because EPG tasks read or write them
 * on the executor thread before they post back with runOnUiThread.
 */
class GuideActivity : Activity() {
    /**
     * milestones holds the names already sampled, so each first-time metric is recorded at most
     * once per activity instance.
     */
    private val guideStarted = System.nanoTime(); private val milestones = linkedSetOf<String>()
    /**
     * Records nanoseconds since construction only while perf sampling is enabled, and only the
     * first time a name is seen; for example "epg" arriving 1.2 s after creation records
     * guide.first.epg = 1,200,000,000. When sampling is disabled the short-circuit skips add(), so
     * the set stays empty.
     */
    private fun milestone(name: String) { if (CataloguePerf.enabled && milestones.add(name)) CataloguePerf.sample("guide.first.$name", System.nanoTime() - guideStarted) }
    private lateinit var categoryList: ListView
    private lateinit var channelList: ListView
    private lateinit var details: TextView
    private lateinit var status: TextView
    private lateinit var countryButton: Button
    /**
     * api is the single-provider client for categories and channels; it is assigned on the worker
     * inside loadCategories and cancelled when a load is superseded.
     */
    private var api: XtreamClient? = null
    /**
     * epgApi is created next to api from the same provider and is only cancelled here, during
     * invalidation and teardown.
     */
    private var epgApi: XtreamClient? = null
    /**
     * Holds the client of the EPG or archive request that is running now, so a window change,
     * pause or refresh can cancel it from the main thread.
     */
    @Volatile private var windowClient: XtreamClient? = null
    /**
     * One thread runs category loads, channel loads, variant reads, schedule reads and recording
     * plans in submission order, so a later load waits behind an earlier one.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Built directly as a ThreadPoolExecutor with an unbounded queue so that queue can be cleared
     * and handed to GuideEpgOrder when the visible rows change.
     */
    private val epgWorker = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    /**
     * Bumped whenever the set of channels shown is replaced; single-mode channel loads capture it
     * as a token and drop their result once it moves on.
     */
    private var generation = 0
    /**
     * Captured by every EPG task; any bump makes queued or running tasks skip their work and their
     * posted results.
     */
    @Volatile private var epgGeneration = 0
    /**
     * Last GuideConfiguration epoch seen; onResume refreshes all programme data when the
     * configured value differs.
     */
    private var epgEpoch = 0L
    /**
     * Token for single-mode category loads; country changes, pauses with pending work and
     * destruction bump it so older results are ignored.
     */
    private var categoryEpoch = 0
    /**
     * True only between onResume and onPause; background work checks it before posting results.
     */
    @Volatile private var guideVisible = false
    /**
     * Set while a single-mode category or channel load is in flight; onPause uses these flags to
     * decide whether the load must be restarted on resume.
     */
    private var singleCategoriesPending = false
    private var singleChannelsPending = false
    private var singleNeedsResume = false
    /**
     * When true, the next combined result with categories auto-selects the first non-folder
     * category instead of "All channels".
     */
    private var preferMainCategory = false
    /**
     * Scope (with category, members and page stripped) and provider version that the cached
     * programmes, windows and archives belong to; -1 means nothing has been bound yet.
     */
    private var boundGuideScope: CombinedPreviewScope? = null
    private var boundGuideVersion = -1L
    /**
     * elapsedRealtime of the last successful background variant read; a cache hit within 10 s of
     * it skips another read.
     */
    private var lastVariantRead = 0L
    /**
     * Holds the start of the visible window; windowStart and windowEnd derive from it, and
     * moveProgramme and jumpNow change it.
     */
    private val timelineModel = GuideTimeline(System.currentTimeMillis())
    /**
     * The four column headers, one per half hour of the window, rewritten by changeWindow.
     */
    private val timeLabels = ArrayList<TextView>()
    /**
     * Maps "channelKey|windowStart" to the elapsedRealtime when that window was fetched; insertion
     * order lets the oldest entry be evicted first once there are more than 300.
     */
    private val loadedWindows = LinkedHashMap<String, Long>()
    /**
     * The rows the adapter shows; replaced as a whole, never mutated in place.
     */
    private var channels: List<LogicalChannel> = emptyList()
    /**
     * Programme lists keyed by channelKey, insertion-ordered so the eviction loop removes the
     * oldest channel first.
     */
    private val programmes = LinkedHashMap<String, List<Programme>>()
    /**
     * Channel keys with an EPG task queued or running; add() failing stops a duplicate request for
     * the same channel.
     */
    private val pending = linkedSetOf<String>()
    /**
     * Catch-up details keyed by channelKey, capped at 100 entries, oldest removed first.
     */
    private val archives = LinkedHashMap<String, Catchup>()
    private lateinit var adapter: ChannelAdapter
    /**
     * Index into channels of the highlighted row, or -1 when nothing is selected.
     */
    private var selected = -1
    private var combined: CombinedScreen? = null
    /**
     * combinedCategory is the chosen guide category key ("" means all channels), combinedPage the
     * zero-based page, and combinedGroups the grouped categories used to look up members.
     */
    private var combinedCategory = ""; private var combinedPage = 0; private var combinedGroups: List<GuideCategory> = emptyList()
    /**
     * Key of the open category folder; "" means the top level is shown.
     */
    private var activeFolder = ""
    /**
     * Members last sent to browseGroup; when the members for combinedCategory differ, the callback
     * browses again before showing rows.
     */
    private var combinedMembers: List<String> = emptyList()
    /**
     * Categories grouped for the current country before the user's ordering is applied; reorder
     * edits start from these.
     */
    private var guideCategoryDefaults: List<GuideCategory> = emptyList()
    /**
     * singleCategory is the group whose channels are loaded in single mode, singleCategoryKey its
     * guide category key.
     */
    private var singleCategory: CategoryGroup? = null; private var singleCategoryKey = ""
    /**
     * Labels and keys currently in the category adapter; the callback rebuilds the adapter only
     * when either list differs.
     */
    private var combinedLabels: List<String> = emptyList()
    private var combinedChoiceKeys: List<String> = emptyList()
    /**
     * Row references of the combined rows currently bound, used to detect a new row set.
     */
    private var combinedRows: List<String> = emptyList()
    /**
     * Country values offered by the country chooser.
     */
    private var availableCountries: List<String> = emptyList()
    /**
     * All provider categories fetched in single mode, before country filtering and grouping.
     */
    private var singleCategories: List<CategoryGroup> = emptyList()

    // Source reference of each combined row, keyed by channel identity.
    private val channelSources = IdentityHashMap<LogicalChannel, String>()
    /**
     * variantEpoch is bumped by cancelVariants so a posted variant result can tell it was
     * superseded.
     */
    private var variantEpoch = 0
    private var variantSignal = CancellationSignal()
    /**
     * variantFuture is the worker task of the current variant read; variantRequest is its request
     * key, or "" when none is running.
     */
    private var variantFuture: Future<*>? = null
    private var variantRequest = ""

    /**
     * Bumps the epoch so a result already posted is discarded, cancels the signal so variants()
     * can stop, cancels a queued task without interrupting it, and clears the key so the same
     * request can be submitted again.
     */
    private fun cancelVariants() {
        variantEpoch += 1
        variantSignal.cancel()
        variantFuture?.cancel(false)
        variantRequest = ""
    }

    /**
     * The current scope plus the guide tab, category, members and page; valid() compares it with a
     * snapshot so a result for an older category or page is dropped.
     */
    private fun guideScope(): CombinedPreviewScope {
        return FeaturedScope.capture(this).copy(
            kind = "live-guide",
            category = combinedCategory,
            members = combinedMembers,
            page = combinedPage,
        )
    }

    /**
     * The generation is bumped first so tasks already dequeued skip their work; pending is cleared
     * so the same keys can be requested again, the queue is emptied and running clients are
     * cancelled.
     */
    private fun invalidateEpgJobs() {
        epgGeneration += 1
        pending.clear()
        epgWorker.queue.clear()
        windowClient?.cancel(); epgApi?.cancel()
    }

    /**
     * channelSources is an IdentityHashMap, so only the exact objects stored at bind time get the
     * row prefix; a row "R" with first variant "v7" gives "R:v7", while a single-mode channel with
     * no row gives just "v7".
     */
    private fun channelKey(channel: LogicalChannel): String {
        val row = channelSources[channel]
        return if (row != null) "$row:${channel.variants.first().id}" else channel.variants.first().id
    }

    /**
     * The category input and country last grouped; regrouping runs only when either changes.
     */
    private var lastCategoryInput: List<LiveCategory>? = null
    private var lastCategoryCountry = ""
    /**
     * Formats hours and minutes in the default locale for the header labels and programme times.
     */
    private val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Entries of the form "provider|channel|start" for recordings that are scheduled, starting or
     * recording; marker() builds the same form to test membership.
     */
    private var scheduleMarkers: Set<String> = emptySet()
    private val windowStart: Long get() = timelineModel.start
    /**
     * Two hours after the start; a window starting at 20:00 ends at 22:00.
     */
    private val windowEnd: Long get() = windowStart + 2 * 3_600_000L

    private fun dp(value: Int): Int = TvUi.dp(this, value)

    /**
     * Builds the views, wires focus and keys, then starts either the combined callback or the
     * single-provider category load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(14), dp(24), dp(18)); background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF061C48.toInt(), 0xFF006CC3.toInt(), 0xFF06366B.toInt())) }
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // The sport extra changes the titles and the search scope, and in single mode limits
        // categories to sports.
        val sport = intent.getBooleanExtra("sport", false)
        layout.addView(TvChrome(this, if (sport) "Sport" else "Live TV"), LinearLayout.LayoutParams(-1, dp(55)))
        header.addView(TvUi.label(this, if (sport) "Sport" else "TV Guide", 26f), LinearLayout.LayoutParams(0, -2, 1f))
        // The generated id lets the reorder button and the channel list move focus up to the
        // country button.
        countryButton = TvUi.button(this, LiveCountryFilter(this).label) { chooseCountry() }
        countryButton.id = View.generateViewId()
        countryButton.textSize = 16f
        header.addView(countryButton, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
        // Search opens with scope SPORT or LIVE, matching this screen's extra.
        header.addView(TvUi.button(this, "Search") { startActivity(Intent(this, SearchActivity::class.java).putExtra("scope", if (intent.getBooleanExtra("sport", false)) "SPORT" else "LIVE")) }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(10) })
        header.addView(TvUi.button(this, "Favourites") { showFavourites() }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
        header.addView(TvUi.button(this, "Now") { jumpNow() })
        // Clears programme data without requesting new rows, then forceRefresh reloads categories,
        // bypassing the single-mode caches.
        header.addView(TvUi.button(this, "Refresh") { CloudSync.refresh(this); refreshEpg(false); loadCategories(true) })
        header.addView(TvUi.button(this, "Library Status") { LibraryStatus.show(this, status) }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) })
        layout.addView(header)
        // Three lines at most: channel name and stream count, programme time and title, then
        // description.
        details = TvUi.label(this, "Your channels. One clear guide.", 20f).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END }
        layout.addView(details, LinearLayout.LayoutParams(-1, dp(82)))
        status = TvUi.label(this, "Loading categories…", 14f)
        val timeline = LinearLayout(this)
        // Sits above the category list; its up focus goes to the country button.
        val reorder = TvUi.button(this, "Categories ↕") { reorderCategories() }.apply { id = View.generateViewId(); textSize = 13f; contentDescription = "Reorder categories"; nextFocusUpId = countryButton.id }
        timeline.apply {
            addView(reorder, LinearLayout.LayoutParams(dp(164), dp(38)).apply { rightMargin = dp(10) })
            addView(TvUi.label(this@GuideActivity, "CHANNEL", 12f), LinearLayout.LayoutParams(dp(188), -2))
            // Labels start at windowStart and step 30 minutes, so a 20:00 window shows 20:00,
            // 20:30, 21:00 and 21:30.
            repeat(4) { index -> val label = TvUi.label(this@GuideActivity, clock.format(Date(windowStart + index * 1_800_000L)), 14f); timeLabels += label; addView(label, LinearLayout.LayoutParams(0, -2, 1f)) }
        }
        layout.addView(timeline)
        val lists = LinearLayout(this)
        // Focus moves right from categories to channels and left back, and up from each list to
        // the header controls.
        categoryList = ListView(this).apply { contentDescription = "Guide categories"; id = View.generateViewId(); dividerHeight = dp(2); selector = TvUi.background(this@GuideActivity) }
        channelList = ListView(this).apply { contentDescription = "Guide channels"; id = View.generateViewId(); dividerHeight = dp(1); selector = TvUi.background(this@GuideActivity) }
        categoryList.nextFocusRightId = channelList.id
        channelList.nextFocusLeftId = categoryList.id
        categoryList.nextFocusUpId = reorder.id
        channelList.nextFocusUpId = countryButton.id
        // Long-press or MENU on a category opens reordering; MENU is consumed on both key events
        // but acts only on key up.
        categoryList.setOnItemLongClickListener { _, _, _, _ -> reorderCategories(); true }
        categoryList.setOnKeyListener { _, key, event -> if (key == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP) reorderCategories(); key == KeyEvent.KEYCODE_MENU }
        lists.addView(categoryList, LinearLayout.LayoutParams(dp(164), -1).apply { rightMargin = dp(10) })
        lists.addView(channelList, LinearLayout.LayoutParams(0, -1, 1f))
        layout.addView(lists, LinearLayout.LayoutParams(-1, 0, 1f))
        layout.addView(TvUi.label(this, "OK  Watch channel  •  Category MENU  Reorder  •  Channel MENU  Favourite  •  Playback MENU / ↑  Backups  •  BACK  Home", 13f))
        setContentView(layout)

        adapter = ChannelAdapter()
        channelList.adapter = adapter
        // OK on a channel opens the programme dialog for the programme highlighted in the
        // timeline.
        channelList.setOnItemClickListener { _, _, position, _ -> channels.getOrNull(position)?.let(::programmeActions) }
        channelList.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selection updates the index, redraws rows so the highlight moves, refreshes
                // details and asks for listings around the new position.
                selected = position; redrawRows(); updateDetails(); requestVisible()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        })
        // Long-press on a channel opens the favourite dialog for it.
        channelList.setOnItemLongClickListener { _, _, position, _ -> channels.getOrNull(position)?.let(::favourite); true }
        channelList.setOnKeyListener { _, key, event ->
            when (key) {
                // Left and right move the highlighted programme instead of focus; both key events
                // are consumed, and acting on key down lets auto-repeat keep moving.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.action == KeyEvent.ACTION_DOWN) moveProgramme(if (key == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1)
                    true
                }
                // MENU on key up toggles the favourite for the selected channel.
                KeyEvent.KEYCODE_MENU -> {
                    if (event.action == KeyEvent.ACTION_UP) channels.getOrNull(selected)?.let(::favourite)
                    true
                }
                else -> false
            }
        }

        channelList.setOnScrollListener(object : AbsListView.OnScrollListener {
            // Listings are requested once scrolling settles, not on every scroll frame.
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) { if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) requestVisible() }
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) = Unit
        })

        // Combined mode: all state below changes inside the CombinedScreen result callback.
        if (ProviderLibraryOptions(this).combined) {
            // A preselected country makes the first result jump to the main category.
            preferMainCategory = LiveCountryFilter(this).selected.isNotEmpty()
            combined = CombinedScreen(this, if (getIntent().getBooleanExtra("sport", false)) SearchScope.SPORT else SearchScope.LIVE) { result ->
                combinedPage = result.page; availableCountries = result.countries; countryButton.text = LiveCountryFilter(this).label
                if (result.categories.isNotEmpty()) milestone("categories")
                val country = LiveCountryFilter(this).selected
                // Regroups only on new categories or a country change; grouping is timed under
                // guide.category.group.
                if (lastCategoryInput != result.categories || lastCategoryCountry != country) {
                    lastCategoryInput = result.categories; lastCategoryCountry = country
                    guideCategoryDefaults = CataloguePerf.measure("guide.category.group") { LiveGuideCategories.group(result.categories, country) }
                }
                // A folder removed by reordering falls back to the top level.
                if (activeFolder.isNotEmpty() && !categoryOrder().hasFolder(activeFolder)) activeFolder = ""
                // displayGroups carries the user's order and folder view; combinedGroups keeps the
                // defaults used for member lookup.
                val displayGroups = categoryOrder().visible(guideCategoryDefaults, activeFolder)
                combinedGroups = guideCategoryDefaults
                // The first categorised result after a country choice selects the first non-folder
                // category at page 0 and returns; the browse it starts delivers the next result.
                if (preferMainCategory && guideCategoryDefaults.isNotEmpty()) {
                    preferMainCategory = false; combinedCategory = displayGroups.firstOrNull { !it.folder }?.key.orEmpty(); combinedPage = 0; browseCombinedCategory(); return@CombinedScreen
                }
                // A selected category that no longer exists resets to all channels and browses
                // again.
                if (combinedCategory.isNotEmpty() && guideCategoryDefaults.none { it.key == combinedCategory }) {
                    combinedCategory = ""; combined!!.browse(""); return@CombinedScreen
                }
                // If regrouping changed the members of the current category, rows from the old
                // members are skipped and a new browse is started.
                val nextMembers = combinedGroups.firstOrNull { it.key == combinedCategory }?.members ?: emptyList()
                if (nextMembers != combinedMembers) { browseCombinedCategory(); return@CombinedScreen }
                // The first entry is "All channels" at the top level or a back entry inside a
                // folder; folders get a marker in their label.
                val choices = (listOf(if (activeFolder.isEmpty()) GuideCategory("", "All channels", emptyList()) else GuideCategory("@back", "‹ Main categories", emptyList())) + displayGroups)
                val nextLabels = ArrayList(choices.map { if (it.folder) "▸ ${it.name}" else it.name })
                // Paging entries follow the categories, using 30 rows per page: on page 1 with 75
                // rows both appear (60 < 75); on page 2 only "Previous" appears (90 ≥ 75).
                if (combinedPage > 0) nextLabels += "‹ Previous channels"
                if ((combinedPage + 1) * 30 < result.total) nextLabels += "More channels ›"
                // Keys run parallel to labels, so a selection can be found again by key after a
                // rebuild.
                val nextKeys = ArrayList(choices.map { "category:${it.key}" })
                if (combinedPage > 0) nextKeys += "page:previous"
                if ((combinedPage + 1) * 30 < result.total) nextKeys += "page:next"
                // The adapter is rebuilt only when labels or keys change; if the category list had
                // focus, the previously selected key is selected again.
                if (nextLabels != combinedLabels || nextKeys != combinedChoiceKeys) {
                    val selectedChoice = combinedChoiceKeys.getOrNull(categoryList.selectedItemPosition)
                    val changedCategory = categoryList.hasFocus()
                    combinedLabels = nextLabels.toList(); combinedChoiceKeys = nextKeys
                    categoryList.adapter = TextRows(this, nextLabels)
                    if (changedCategory && selectedChoice != null) nextKeys.indexOf(selectedChoice).takeIf { it >= 0 }?.let(categoryList::setSelection)
                }
                // Positions past the categories are paging entries: with 5 categories on page 1,
                // position 5 is "Previous" (page 0) and 6 is "More" (page 2); on page 0 only
                // "More" exists at position 5.
                categoryList.setOnItemClickListener { _, _, position, _ ->
                    if (position < choices.size) {
                        val choice = choices[position]
                        if (choice.folder || choice.key == "@back") { activeFolder = if (choice.folder) choice.key else ""; browseCombinedCategory() }
                        else { combinedCategory = choice.key; combinedPage = 0; browseCombinedCategory() }
                    }
                    else { combinedPage = if (combinedPage > 0 && position == choices.size) combinedPage - 1 else combinedPage + 1; browseCombinedCategory() }
                }
                // A negative total carries no row data, so only the category list is updated.
                if (result.total < 0) return@CombinedScreen
                status.text = "${LiveCountryFilter(this).label} · ${result.total} channels · ${result.message}"
                val rows = result.rows
                val references = rows.map { it.reference }
                // The time, scope snapshot and provider version are captured now so valid() can
                // reject a bind that arrives after any of them changed.
                val now = SystemClock.elapsedRealtime()
                val scope = guideScope()
                val version = CloudDatabase.providerVersion(scope.owner)
                // Passes only while the guide is visible, not destroyed, in the same scope and
                // provider version, and with providers ready.
                fun valid(): Boolean = guideVisible && !isDestroyed && scope == guideScope() && version == CloudDatabase.providerVersion(scope.owner) && combined?.providersReady() == true
                fun bind(values: Map<String, List<ChannelVariant>>) {
                    if (!valid()) return
                    // Category, members and page are stripped, so switching categories keeps the
                    // programme caches; a change of any other scope field or of the provider
                    // version clears them.
                    val candidateScope = scope.copy(category = "", members = null, page = 0)
                    if (boundGuideScope != null && (boundGuideScope != candidateScope || boundGuideVersion != version)) { invalidateEpgJobs(); programmes.clear(); loadedWindows.clear(); archives.clear() }
                    boundGuideScope = candidateScope; boundGuideVersion = version
                    // Rows with no variants are dropped; bound keeps row order, so its indices
                    // line up with next.
                    val bound = rows.mapNotNull { row -> values[row.reference]?.takeIf(List<ChannelVariant>::isNotEmpty)?.let { row to it } }
                    val next = bound.map { (row, variants) -> LogicalChannel(row.result.name, variants, country = LiveGuideRules.country(row.result.name, row.result.category)) }
                    // An identical channel list and row set only refreshes listings and details.
                    if (channels == next && combinedRows == references) { requestVisible(); updateDetails(); return }
                    // The selected channel's key is taken before the list is replaced so the
                    // selection can be restored.
                    val selectedChannel = channels.getOrNull(selected)
                    val selectedKey = selectedChannel?.let(::channelKey)
                    val rowsChanged = references != combinedRows
                    combinedRows = references
                    // A new row set replaces the channel identities, so generation is bumped and
                    // queued EPG work is dropped; variant-only changes keep it.
                    if (rowsChanged) { generation += 1; invalidateEpgJobs() }
                    channelSources.clear(); channels = next
                    // channelSources is refilled with the new objects as keys, because identity
                    // lookups on the old objects would no longer match.
                    channels.forEachIndexed { index, channel -> channelSources[channel] = bound[index].first.reference }
                    // Restores the previous key if present, otherwise clamps: an index of 12 with
                    // 8 channels becomes 7, and any index with no channels becomes -1.
                    selected = channels.indexOfFirst { channelKey(it) == selectedKey }.takeIf { it >= 0 } ?: selected.coerceIn(-1, channels.lastIndex)
                    CataloguePerf.measure("ui.guide.channels") { adapter.notifyDataSetChanged() }
                    val oldRow = selectedKey?.takeIf { selected >= 0 }
                    // The list selection is moved only when there was a previous key and the
                    // list's own selection points elsewhere.
                    if (oldRow != null && channelList.selectedItemPosition >= 0 && channelList.selectedItemPosition != selected) channelList.setSelection(selected)
                    // A non-empty list always ends with a selection, defaulting to the first row.
                    if (channels.isNotEmpty()) { if (selected < 0) selected = 0; requestVisible(); updateDetails() }
                    if (channels.isNotEmpty()) milestone("channels.bound")
                }
                val cached = combined!!.cachedVariants(rows)
                // Cached variants bind at once; when the last full read was under 10 s ago the
                // callback stops there, otherwise a background read still runs, for example at 15
                // s.
                if (cached != null) { CataloguePerf.event("guide.variants.cache.hit"); bind(cached); if (now - lastVariantRead < 10_000L) return@CombinedScreen }
                val cacheVersion = CombinedSearchPages.stamp(getDatabasePath("combined-catalog.db").absolutePath, "live")
                // The request key joins the scope key, provider version, catalogue stamp and row
                // references, so an identical read already in flight is not submitted twice.
                val requestKey = "${scope.key("$version:$cacheVersion")}${references.joinToString()}"
                if (requestKey == variantRequest) return@CombinedScreen
                // Any earlier read is cancelled before the new signal and epoch are captured for
                // this task.
                cancelVariants(); variantRequest = requestKey; variantSignal = CancellationSignal()
                val signal = variantSignal; val variantGeneration = variantEpoch
                variantFuture = worker.submit {
                    // A task cancelled while still queued does no work.
                    if (signal.isCanceled) return@submit
                    val values = runCatching { combined!!.variants(rows, signal) }
                    runOnUiThread {
                        // Results from a superseded read or an invalid state are dropped.
                        if (variantGeneration != variantEpoch || !valid()) return@runOnUiThread
                        // The key is cleared so a later identical request can run.
                        variantRequest = ""
                        values.onSuccess { lastVariantRead = SystemClock.elapsedRealtime(); bind(it) }
                        // Cancellation is silent; other failures change the status only when no
                        // channels are shown.
                        values.exceptionOrNull()?.takeUnless { it is OperationCanceledException }?.let { if (channels.isEmpty()) status.text = "Could not read channel sources. Refresh to retry." }
                    }
                }
            }
            // Starts loading; results arrive through the callback above.
            combined!!.load()
            // The extra is removed so the last channel plays only once; its saved variants are
            // used, or a single primary variant built from the channel, starting at the saved
            // variant's index or 0.
            if (getIntent().getBooleanExtra("last", false)) {
                getIntent().removeExtra("last")
                val settings = SettingsStore(this); val lastChannel = settings.lastChannel()
                if (lastChannel != null) {
                    val variants = settings.lastVariants().ifEmpty { listOf(ChannelVariant(lastChannel.id, "Primary", lastChannel.categoryId)) }
                    val channel = LogicalChannel(lastChannel.name, variants)
                    play(channel, variants.indexOfFirst { it.id == lastChannel.id }.coerceAtLeast(0))
                    return
                }
            }
        } else loadCategories()
    }

    /**
     * After a country is chosen, every load token is bumped and all channel, programme and
     * category state is cleared before a new browse or regroup.
     */
    private fun chooseCountry() {
        LiveCountryFilter(this).choose(this, availableCountries) {
            countryButton.text = LiveCountryFilter(this).label
            categoryEpoch += 1
            singleCategoriesPending = false
            generation += 1; epgGeneration += 1; pending.clear(); programmes.clear(); loadedWindows.clear(); api?.cancel(); epgApi?.cancel()
            channels = emptyList(); channelSources.clear(); selected = -1; adapter.notifyDataSetChanged()
            combinedCategory = ""; combinedPage = 0; combinedLabels = emptyList(); combinedRows = emptyList()
            singleCategory = null; singleCategoryKey = ""; activeFolder = ""; combinedMembers = emptyList()
            guideCategoryDefaults = emptyList(); details.text = "Choose a category for ${LiveCountryFilter(this).label}"
            preferMainCategory = true
            // Combined mode browses again from the provider; single mode re-filters the categories
            // already loaded.
            if (combined != null) combined!!.browse("") else showSingleCategories()
            categoryList.requestFocus()
        }
    }

    /**
     * Built for each use from the current country and the sport flag.
     */
    private fun categoryOrder() = LiveCategoryOrder(this, LiveCountryFilter(this).selected, intent.getBooleanExtra("sport", false))

    /**
     * An empty or unknown category key yields no members, which browseGroup receives with the
     * current page.
     */
    private fun browseCombinedCategory() {
        combinedMembers = combinedGroups.firstOrNull { it.key == combinedCategory }?.members ?: emptyList()
        combined?.browseGroup(combinedMembers, combinedPage)
    }

    /**
     * Edits the order from the grouped defaults and current key, then redraws; single mode redraws
     * without loading a category.
     */
    private fun reorderCategories() = categoryOrder().edit(
        this,
        guideCategoryDefaults,
        if (combined != null) combinedCategory else singleCategoryKey,
    ) { if (activeFolder.isNotEmpty() && !categoryOrder().hasFolder(activeFolder)) activeFolder = ""; if (combined != null) browseCombinedCategory() else showSingleCategories(false) }

    /**
     * Scope of the last bound single-mode category; onResume compares it to detect owner, profile
     * or scope changes.
     */
    private var singleDisplayScope: CombinedPreviewScope? = null
    /**
     * Filters categories by country tag, groups them, and maps each guide category key to a merged
     * CategoryGroup before filling the list.
     */
    private fun showSingleCategories(selectAfter: Boolean = true) {
        if (singleCategories.isNotEmpty()) milestone("categories")
        val country = LiveCountryFilter(this).selected
        // The "unknown" country targets an empty tag, so untagged and "multi" categories stay
        // eligible; with no country every category is eligible.
        val target = if (country == "unknown") "" else country
        val eligible = singleCategories.filter {
            val tag = LiveGuideRules.categoryCountry(it.name)
            country.isEmpty() || tag == target || tag.isEmpty() || tag == "multi"
        }
        // Categories are passed to grouping with their index as id, which lets members map back
        // into eligible by toInt.
        guideCategoryDefaults = LiveGuideCategories.group(eligible.mapIndexed { index, group -> LiveCategory(index.toString(), group.name) }, country)
        if (activeFolder.isNotEmpty() && !categoryOrder().hasFolder(activeFolder)) activeFolder = ""
        val displayGroups = categoryOrder().visible(guideCategoryDefaults, activeFolder)
        val topChoices = if (activeFolder.isEmpty()) emptyList() else listOf(GuideCategory("@back", "‹ Main categories", emptyList()))
        val choices = topChoices + displayGroups
        // Each guide category merges its provider categories into one group named after the best country match.
        val byKey = guideCategoryDefaults.associate { group ->
            val members = group.members.map { eligible[it.toInt()] }
            val representativeName = members.firstOrNull { LiveGuideRules.categoryCountry(it.name) == target }?.name ?: members.first().name
            group.key to CategoryGroup(representativeName, members.flatMap { it.members }.distinctBy { it.id })
        }
        categoryList.adapter = TextRows(this, choices.map { if (it.folder) "▸ ${it.name}" else it.name })
        // Folder and back entries change the folder level without loading; other entries load the
        // merged group for their key.
        categoryList.setOnItemClickListener { _, _, position, _ ->
            val choice = choices[position]
            if (choice.folder || choice.key == "@back") { activeFolder = if (choice.folder) choice.key else ""; showSingleCategories(false) }
            else { singleCategoryKey = choice.key; loadCategory(byKey.getValue(singleCategoryKey)) }
        }
        // No choices leaves the list empty and only updates the status.
        if (choices.isEmpty()) { status.text = "No categories tagged for ${LiveCountryFilter(this).label}. Try All countries."; return }
        // Keeps the previously chosen key if still listed, else the first real category, else row
        // 0.
        val row = choices.indexOfFirst { it.key == singleCategoryKey }.takeIf { it >= 0 }
            ?: choices.indexOfFirst { !it.folder && it.key != "@back" }.coerceAtLeast(0)
        categoryList.setSelection(row)
        if (selectAfter) {
            val choice = choices[row]
            // A folder or back row under the selection clears the channels and asks for a
            // subcategory instead.
            if (!choice.folder && choice.key != "@back") { singleCategoryKey = choice.key; loadCategory(byKey.getValue(singleCategoryKey)) }
            else { channels = emptyList(); adapter.notifyDataSetChanged(); status.text = "Choose a subcategory to see its channels." }
        }
    }

    /**
     * singleProvider and singleProviderKey are set on the worker when categories load; forceSingle
     * bypasses the single-mode caches until a channel load succeeds.
     */
    private var singleProvider: Provider? = null
    private var singleProviderKey = ""
    private var forceSingle = false
    /**
     * The provider comes from the variant's own provider key, then the row reference, then
     * singleProvider, then stored credentials; with none the dialog is not shown.
     */
    private fun favourite(channel: LogicalChannel) {
        val base = channel.variants.first()
        val row = base.providerKey.takeIf(String::isNotEmpty)?.let { ProviderLibraryRules.reference(it, "live", base.id) }
        val remembered = row ?: channelSources[channel]
        val libraryEntry = remembered?.let { combined?.entry(it)?.provider }
        val provider = libraryEntry ?: singleProvider ?: CredentialStore(this).load() ?: return
        // The dialog offers removal when the provider's favourites already hold the first
        // variant's id.
        val exists = ChannelFavourites.list(this, SeriesHistory.identity(provider)).any { it.variants.first().id == base.id }
        AlertDialog.Builder(this).setTitle(channel.name).setItems(arrayOf(if (exists) "Remove Favourite" else "Add Favourite")) { _, _ ->
            runCatching { ChannelFavourites.toggle(this, provider, channel) }
                .onFailure { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
        }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Combined mode lists favourites of every provider, labelled with channel and provider name,
     * and opens each through its row.
     */
    private fun showFavourites() {
        if (combined != null) {
            val entries = combined!!.providers().flatMap { source -> ChannelFavourites.list(this, source.key).map { source to it } }
            AlertDialog.Builder(this).setTitle("Favourite channels").setItems(entries.map { "${it.second.name} · ${it.first.name}" }.toTypedArray()) { _, index ->
                val (source, channel) = entries[index]
                val row = ProviderLibraryRules.reference(source.key, "live", channel.variants.first().id)
                combined!!.open(row) { startActivity(PlaybackActivity.liveIntent(this, channel)) }
            }.setNegativeButton("Close", null).show()
            return
        }
        // Single mode lists the stored provider's favourites and shows a hint when there are none.
        val provider = CredentialStore(this).load() ?: return
        val entries = ChannelFavourites.list(this, SeriesHistory.identity(provider))
        AlertDialog.Builder(this).setTitle("Favourite channels").setItems(entries.map { it.name }.toTypedArray()) { _, index -> play(entries[index]) }
            .setMessage(if (entries.isEmpty()) "Select a channel and press MENU or hold Select to save it." else null)
            .setNegativeButton("Close", null).show()
    }

    /**
     * Combined mode reloads through CombinedScreen; single mode fetches categories on the worker.
     */
    private fun loadCategories(forceRefresh: Boolean = false) {
        forceSingle = forceRefresh
        if (combined != null) { combined!!.load(true); return }
        // The country button stays disabled until categories arrive, since its choices come from
        // them.
        singleCategoriesPending = true
        countryButton.isEnabled = false
        generation += 1
        val token = ++categoryEpoch
        invalidateEpgJobs()
        api?.cancel()
        // The scope is captured so results are dropped once owner, profile or scope changes.
        val displayScope = FeaturedScope.capture(this)
        status.text = "Loading categories…"
        programmes.clear(); loadedWindows.clear(); archives.clear(); channels = emptyList(); adapter.notifyDataSetChanged()
        // Missing credentials throw ProviderFailure, whose message becomes the status text.
        worker.submit {
            val result = runCatching {
                val provider = CredentialStore(this).load() ?: throw ProviderFailure("Connect your provider in Settings.")
                singleProvider = provider; singleProviderKey = SeriesHistory.identity(provider)
                val client = XtreamClient(provider); api = client; epgApi = XtreamClient(provider)
                val cacheKey = singleCacheKey(provider, displayScope)
                // Unless forced, cached categories are posted at once and the network fetch still
                // runs; each post checks the token and scope itself.
                if (!forceRefresh) SingleGuidePages.categories(cacheKey)?.let { cached ->
                    runOnUiThread {
                        if (!guideVisible || isDestroyed || token != categoryEpoch || displayScope != FeaturedScope.capture(this)) return@runOnUiThread
                        countryButton.isEnabled = true
                        singleCategories = cached; availableCountries = cached.map { LiveGuideRules.categoryCountry(it.name) }.distinct(); showSingleCategories()
                        CataloguePerf.event("guide.single.categories.cache.hit")
                    }
                }
                // The sport extra keeps only categories that ChannelGrouping treats as sports.
                val categories = ChannelGrouping.categories(client.categories()).filter { !intent.getBooleanExtra("sport", false) || ChannelGrouping.sports(it.name) }
                SingleGuidePages.rememberCategories(cacheKey, categories)
                categories
            }
            runOnUiThread {
                if (!guideVisible || isDestroyed || token != categoryEpoch || displayScope != FeaturedScope.capture(this)) return@runOnUiThread
                singleCategoriesPending = false
                result.onSuccess {
                    countryButton.isEnabled = true
                    // The list is redrawn when categories changed, nothing is chosen yet, or no
                    // channels are shown and none are loading.
                    val changed = it != singleCategories
                    singleCategories = it; availableCountries = it.map { group -> LiveGuideRules.categoryCountry(group.name) }.distinct()
                    if (changed || singleCategory == null || (!singleChannelsPending && channels.isEmpty())) showSingleCategories()
                    // As in combined mode, the last channel plays once after categories arrive.
                    if (intent.getBooleanExtra("last", false)) {
                        intent.removeExtra("last")
                        val settings = SettingsStore(this); val lastChannel = settings.lastChannel()
                        if (lastChannel != null) {
                            val variants = settings.lastVariants().ifEmpty { listOf(ChannelVariant(lastChannel.id, "Primary", lastChannel.categoryId)) }
                            play(LogicalChannel(lastChannel.name, variants), variants.indexOfFirst { it.id == lastChannel.id }.coerceAtLeast(0))
                        }
                    }
                }.onFailure { countryButton.isEnabled = true; status.text = (it as? ProviderFailure)?.message ?: "Could not load the guide. Use Refresh to retry." }
            }
        }
    }

    /**
     * The cache key uses the single-guide tab with category fields cleared plus a digest of
     * server, user, password, http flag, format and sport flag, so each combination caches
     * separately.
     */
    private fun singleCacheKey(provider: Provider, authority: CombinedPreviewScope): String =
        authority.copy(kind = "single-guide", category = "", members = null, page = 0)
            .key(ProfileRules.digest(listOf(provider.server, provider.username, provider.password, provider.allowHttp.toString(), provider.format, intent.getBooleanExtra("sport", false).toString()).joinToString("\n")))

    /**
     * Loads the channels of one merged group, binding a cached copy first and then the network
     * result.
     */
    private fun loadCategory(group: CategoryGroup) {
        singleChannelsPending = true
        // The previous selection is kept only when the same group is reloaded.
        val previousId = channels.getOrNull(selected)?.takeIf { singleCategory == group }?.variants?.firstOrNull()?.id
        singleCategory = group; val token = ++generation
        invalidateEpgJobs(); programmes.clear(); loadedWindows.clear(); archives.clear(); selected = -1
        val displayScope = FeaturedScope.capture(this)
        // Adds a digest of member ids and names; it is null until singleProvider is known, which
        // disables the cache.
        val categoryCacheKey = singleProvider?.let { provider -> singleCacheKey(provider, displayScope) + ProfileRules.digest(group.members.joinToString { "${it.id}:${it.name}" }) }
        val cached = if (!forceSingle && categoryCacheKey != null) SingleGuidePages.category(categoryCacheKey) else null
        fun valid() = guideVisible && !isDestroyed && token == generation && displayScope == FeaturedScope.capture(this)
        // initial marks a cached bind; the later network bind passes false.
        fun bind(value: SingleGuidePages.Category, failedMembers: Int, initial: Boolean) {
            if (!valid()) return
            singleDisplayScope = displayScope
            availableCountries = (availableCountries + value.countries).distinct()
            // The current selection's id is preferred, falling back to previousId, so a refresh
            // keeps the row in place.
            val keep = channels.getOrNull(selected)?.variants?.firstOrNull()?.id ?: previousId
            if (channels != value.channels) { channels = value.channels; adapter.notifyDataSetChanged() }
            if (channels.isNotEmpty()) milestone("channels.bound")
            // Selection falls back to row 0 when the kept id is gone.
            selected = channels.indexOfFirst { it.variants.first().id == keep }.let { if (it >= 0) it else 0 }
            status.text = "${LiveCountryFilter(this).label} · ${group.name}  •  ${channels.size} channels${if (failedMembers > 0) "  •  Some backups unavailable; cached sources kept where available. Refresh to retry" else if (initial) "  •  Cached channels · Updating…" else "  •  Auto-switch after ${SettingsStore(this).failoverSeconds}s"}"
            if (channels.isNotEmpty()) {
                // A network bind over a cached one moves the selection only if it shifted; a first
                // bind, or one without a cache, also focuses the list.
                if (!initial && cached != null && keep != null && channelList.selectedItemPosition != selected) channelList.setSelection(selected)
                if (initial || cached == null) { channelList.requestFocus(); channelList.setSelection(selected) }
                requestVisible(); updateDetails()
            }
            else details.text = "No matching country tags here. Choose another category or All countries."
        }
        // The list is emptied before the cache bind, so a group without a cache shows nothing
        // until loaded.
        channels = emptyList(); channelSources.clear(); adapter.notifyDataSetChanged()
        status.text = "Loading ${group.name} and its backup streams…"
        if (cached != null) {
            bind(cached, 0, true)
            CataloguePerf.event("guide.single.channels.cache.hit")
        }
        worker.submit {
            if (!valid()) return@submit
            val result = runCatching {
                // api is created by loadCategories; without it the load fails with a reconnect
                // message.
                val client = api ?: throw ProviderFailure("Reconnect your provider.")
                val channelsByMember = linkedMapOf<String, List<LiveChannel>>()
                var failedMembers = 0
                group.members.forEach { member ->
                    if (!valid()) throw OperationCanceledException()
                    try {
                        channelsByMember[member.id] = client.channels(member.id)
                    } catch (exception: Exception) {
                        // A failing member keeps its cached channels; without them only backup members may fail.
                        val retained = cached?.members?.get(member.id)
                        if (retained != null) channelsByMember[member.id] = retained
                        else if (channelsByMember.isEmpty() && !ChannelGrouping.isBackup(member.name)) throw exception
                        // Failures are counted even when cached channels were kept, so the status
                        // reports them and the result is not cached.
                        failedMembers += 1
                    }
                }
                val countries = linkedMapOf<String, String>()
                // Each channel id gets a country from its name and category; a later member
                // overrides an earlier one with the same id.
                group.members.forEach { category -> channelsByMember[category.id].orEmpty().forEach { channel -> countries[channel.id] = LiveGuideRules.country(channel.name, category.name) } }
                val countryFilter = displayScope.country
                val grouped = ChannelGrouping.channels(group, channelsByMember).filter { channel ->
                    countryFilter.isEmpty() || countries[channel.variants.first().id].orEmpty() == (if (countryFilter == "unknown") "" else countryFilter)
                }
                SingleGuidePages.Category(grouped, countries.values.distinct(), channelsByMember.toMap()) to failedMembers
            }
            runOnUiThread {
                if (!valid()) return@runOnUiThread
                singleChannelsPending = false
                result.onSuccess { (loaded, failedMembers) ->
                    if (failedMembers == 0 && categoryCacheKey != null) SingleGuidePages.rememberCategory(categoryCacheKey, loaded)
                    forceSingle = false
                    bind(loaded, failedMembers, false)
                }
                if (result.exceptionOrNull() != null) {
                    // With a cache the kept channels stay shown; without one focus returns to the
                    // categories for another try.
                    status.text = if (cached != null) "Could not update this category. Cached channels are kept; Refresh to retry." else "Could not load this category. Select it again to retry."
                    if (cached == null) categoryList.requestFocus()
                }
            }
        }
    }

    /**
     * Queues EPG tasks for the channels GuideEpgOrder picks around the selection and first visible
     * row.
     */
    private fun requestVisible() {
        // In combined mode nothing is requested until providers are ready; single mode has no
        // CombinedScreen and passes.
        if (!guideVisible || channels.isEmpty() || combined?.providersReady() == false) return
        val order = GuideEpgOrder
        // Queued work is handed to GuideEpgOrder with the pending set before new targets are
        // queued.
        order.discardQueued(epgWorker.queue, pending)
        val first = channelList.firstVisiblePosition.coerceAtLeast(0)
        val targets = order.indices(selected, first, channels.lastIndex)
        val generation = epgGeneration
        val requestedWindowStart = windowStart
        // The fetch range is padded by 30 minutes on each side: a 20:00–22:00 window fetches
        // 19:30–22:30.
        val requestedStart = windowStart - 1_800_000L
        val requestedEnd = windowEnd + 1_800_000L
        targets.forEach { index ->
            val channel = channels.getOrNull(index) ?: return@forEach
            val id = channel.variants.firstOrNull()?.id ?: return@forEach
            val key = channelKey(channel)
            val base = channel.variants.first()
            // The provider is resolved as for favourites; in combined mode a row without a
            // provider is skipped.
            val sourceKey = base.providerKey.takeIf(String::isNotEmpty)?.let { ProviderLibraryRules.reference(it, "live", base.id) } ?: channelSources[channel]
            val sourceProvider = sourceKey?.let { combined?.entry(it)?.provider } ?: singleProvider
            if (combined != null && sourceProvider == null) return@forEach
            val cacheKey = "$key|${windowStart}"
            val age = loadedWindows[cacheKey]?.let { SystemClock.elapsedRealtime() - it } ?: Long.MAX_VALUE
            // Skips a channel whose window was fetched under 5 minutes ago or is already pending;
            // a window never fetched has age Long.MAX_VALUE.
            if (age < 5L * 60_000L || !pending.add(key)) return@forEach
            val task = GuideEpgTask(key) {
                // The task checks visibility and generation again when it actually runs.
                if (guideVisible && generation == epgGeneration) {
                    val result = runCatching {
                        val provider = sourceProvider ?: CredentialStore(this).load()
                        if (provider != null) {
                            val client = XtreamClient(provider)
                            // Tracked so a window change or pause can cancel the running request.
                            windowClient = client
                            // EpgService receives the padded range and a lambda that calls
                            // client.guide(id).
                            try { EpgService(this).window(provider, id, channel.name, requestedStart, requestedEnd) { client.guide(id) } }
                            finally { if (windowClient === client) windowClient = null }
                        } else emptyList()
                    }
                    // A failed fetch counts as empty, so the window is still stamped and not
                    // retried for 5 minutes.
                    val rows = result.getOrDefault(emptyList())
                    runOnUiThread {
                        if (!guideVisible || isDestroyed || generation != epgGeneration) return@runOnUiThread
                        pending.remove(key)
                        loadedWindows["$key|$requestedWindowStart"] = SystemClock.elapsedRealtime()
                        // Window stamps beyond 300 are evicted oldest first.
                        while (loadedWindows.size > 300) loadedWindows.remove(loadedWindows.keys.first())
                        if (rows.isNotEmpty()) milestone("epg")
                        // distinctBy keeps the first entry per start time, so existing programmes
                        // win over new ones; the list is sorted, kept within a day of the window
                        // and capped at 512.
                        programmes[key] = (programmes[key].orEmpty() + rows).distinctBy { it.start }.sortedBy { it.start }
                            .filter { it.end > windowStart - 86_400_000L && it.start < windowEnd + 86_400_000L }.take(512)
                        // Bound cached programmes by channel count and approximate size, keeping this channel.
                        while (programmes.size > 40 || programmes.values.sumOf { list -> list.sumOf { 128 + (it.title.length + it.description.length) * 2 } } > 4 * 1024 * 1024) {
                            // The oldest other channel and its window stamps go first; when only
                            // this channel remains the loop ends.
                            val old = programmes.keys.firstOrNull { it != key } ?: break
                            programmes.remove(old); loadedWindows.keys.removeAll { it.startsWith("$old|") }
                        }
                        redrawRows(); updateDetails()
                    }
                    // Catch-up details are fetched only when some programme has already ended.
                    if (guideVisible && generation == epgGeneration && rows.any { it.end <= System.currentTimeMillis() }) {
                        val archive = runCatching {
                            val provider = sourceProvider ?: CredentialStore(this).load() ?: return@runCatching Catchup()
                            val client = XtreamClient(provider); windowClient = client
                            try { CatchupSource.load(provider, id, channel.variants.first().categoryId, client) }
                            finally { if (windowClient === client) windowClient = null }
                        }.getOrDefault(Catchup())
                        // Archives are capped at 100 entries, oldest first, and rows redraw to
                        // show the replay marker.
                        runOnUiThread { if (!isDestroyed && generation == epgGeneration) { archives[key] = archive; while (archives.size > 100) archives.remove(archives.keys.first()); redrawRows() } }
                    }
                }
            }
            epgWorker.execute(task)
        }
    }

    /**
     * Shows the selected channel and the programme the timeline highlights, with a loading text
     * until the channel's list exists.
     */
    private fun updateDetails() {
        val channel = channels.getOrNull(selected) ?: return
        val rows = programmes[channelKey(channel)]
        val current = rows?.let { timelineModel.programme(it) }
        details.text = "${channel.name}   •   ${channel.variants.size} stream options\n" +
            (current?.let { "${DateFormat.getDateInstance().format(Date(it.start))} ${clock.format(Date(it.start))}–${clock.format(Date(it.end))}  ${it.title}\n${it.description}" }
                ?: if (rows == null) "Loading programme information…" else "Programme information unavailable from this provider.")
    }

    /**
     * Only visible row views are refreshed; recycled rows are filled in getView.
     */
    private fun redrawRows() {
        if (!::channelList.isInitialized) return
        for (index in 0 until channelList.childCount) (channelList.getChildAt(index) as? GuideRow)?.also { row ->
            row.entries = programmes[channelKey(row.channel)].orEmpty(); row.invalidate()
        }
    }

    /**
     * If moving the highlight shifts the window start, a full window change follows; otherwise
     * only the highlight and details redraw.
     */
    private fun moveProgramme(direction: Int) {
        val previous = windowStart
        timelineModel.move(direction, channels.getOrNull(selected)?.let { programmes[channelKey(it)] }.orEmpty(), System.currentTimeMillis())
        if (previous != windowStart) changeWindow() else { redrawRows(); updateDetails() }
    }

    /**
     * Resets the timeline to the current time and returns focus to the channels.
     */
    private fun jumpNow() { timelineModel.now(System.currentTimeMillis()); changeWindow(); channelList.requestFocus() }

    /**
     * Drops window stamps more than a day from the new window; a key without a numeric suffix
     * parses as 0 and is removed.
     */
    private fun changeWindow() {
        loadedWindows.keys.removeAll {
            val time = it.substringAfterLast('|').toLongOrNull() ?: 0L
            time < windowStart - 86_400_000L || time > windowEnd + 86_400_000L
        }
        // Running EPG work is invalidated, but programmes stay so cached entries still draw while
        // new windows load.
        epgGeneration += 1; pending.clear(); epgWorker.queue.clear(); windowClient?.cancel()
        // The first label adds the weekday; the others show time only.
        timeLabels.forEachIndexed { index, label -> label.text = SimpleDateFormat(if (index == 0) "EEE HH:mm" else "HH:mm", Locale.getDefault()).format(Date(windowStart + index * 1_800_000L)) }
        redrawRows(); updateDetails(); requestVisible()
    }

    /**
     * The dialog offers live play and Now, plus replay when the archive covers the programme and
     * scheduling when it has not started.
     */
    private fun programmeActions(channel: LogicalChannel) {
        val programme = timelineModel.programme(programmes[channelKey(channel)].orEmpty())
        val now = System.currentTimeMillis()
        val archive = archives[channelKey(channel)]
        val catchup = programme != null && archive != null && archive.available(programme, now)
        val actions = mutableListOf("Watch channel live", "Jump to Now")
        if (catchup) actions += "↻ Watch from archive"
        if (programme != null && programme.start > now) actions += "Schedule Recording"
        AlertDialog.Builder(this).setTitle(programme?.title ?: channel.name)
            .setMessage(
                programme?.let {
                    "${DateFormat.getDateTimeInstance().format(Date(it.start))} – ${clock.format(Date(it.end))}\n${it.description}${if (it.end <= now && !catchup) "\nReplay unavailable, outside archive retention, or support not yet verified." else ""}"
                } ?: "No programme listing at this time. Live playback remains available.",
            ).setPositiveButton("Actions") { _, _ ->
                AlertDialog.Builder(this).setTitle(programme?.title ?: channel.name).setItems(actions.toTypedArray()) { _, which ->
                    when (actions[which]) {
                        "Watch channel live" -> play(channel)
                        "Jump to Now" -> jumpNow()
                        "Schedule Recording" -> scheduleProgramme(channel, programme!!)
                        "↻ Watch from archive" -> {
                            // Replay needs a provider from the row or singleProvider; with
                            // neither, the action does nothing.
                            val sourceKey = channelSources[channel]
                            val provider = sourceKey?.let { combined?.entry(it)?.provider } ?: singleProvider ?: return@setItems
                            fun start() = startActivity(
                                PlaybackActivity.liveIntent(this, channel).putExtra("kind", "catchup")
                                    .putExtra("name", programme!!.title).putExtra("archive_provider", SeriesHistory.identity(provider))
                                    .putExtra("archive_start", programme.start).putExtra("archive_end", programme.end)
                                    .putExtra("archive_days", archive!!.days).putExtra("archive_mode", archive.mode)
                                    .putExtra("archive_template", archive.template).putExtra("archive_zone", archive.zone),
                            )
                            // Combined rows open through CombinedScreen before playback starts;
                            // otherwise playback starts directly.
                            sourceKey?.let { combined?.open(it) { _ -> start() } } ?: start()
                        }
                    }
                }.setNegativeButton("Close", null).show()
            }.setNegativeButton("Close", null).show()
    }

    /**
     * The provider part is the row reference up to its first ':' in combined mode, or
     * singleProviderKey; it must match the "provider|channel|start" form built in reloadSchedules.
     */
    private fun marker(channel: LogicalChannel, programme: Programme): String? =
        (channelSources[channel]?.substringBefore(':') ?: singleProviderKey).takeIf { it.isNotEmpty() }?.let {
            "$it|${channel.variants.first().id}|${programme.start}"
        }

    /**
     * Reads active recordings for the current owner and profile on the worker, then redraws rows
     * with their markers.
     */
    private fun reloadSchedules() {
        val owner = ProfileStore.owner(this); val profile = ProfileStore.activeId(this)
        worker.submit {
            val marks = runCatching { RecordingPlans(this).all().filter { it.owner == owner && it.profile == profile && it.state in setOf("scheduled", "starting", "recording") }.map { "${it.provider}|${it.channel}|${it.start}" }.toSet() }.getOrDefault(emptySet())
            runOnUiThread { if (!isDestroyed) { scheduleMarkers = marks; redrawRows() } }
        }
    }

    /**
     * Requires the recording feature and exact-alarm permission, then lets the user set padding
     * before confirming.
     */
    private fun scheduleProgramme(channel: LogicalChannel, programme: Programme) {
        if (!Membership.require(this, PremiumFeature.RECORDING)) return
        if (!RecordingAlarms.permitted(this)) {
            AlertDialog.Builder(this).setTitle("Accurate recording times").setMessage("Android requires Alarms & reminders access for scheduled recording. Enable it for MineRix, return here, then schedule the programme again.").setPositiveButton("Open permission settings") { _, _ -> startActivity(Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))) }.setNegativeButton("Cancel", null).show(); return
        }
        val base = channel.variants.first()
        // The provider is resolved as for favourites.
        val row = base.providerKey.takeIf(String::isNotEmpty)?.let { ProviderLibraryRules.reference(it, "live", base.id) } ?: channelSources[channel]
        val provider = row?.let { combined?.entry(it)?.provider } ?: singleProvider ?: CredentialStore(this).load() ?: return
        // Padding defaults to 2 minutes before and 5 after; values is the list of choices.
        val prefs = getSharedPreferences("recording-padding", Context.MODE_PRIVATE); val values = listOf(0, 1, 2, 5, 10, 15)
        val options = arrayOf<String?>("Schedule with ${prefs.getInt("before", 2)} min before / ${prefs.getInt("after", 5)} min after", "Start padding", "End padding")
        AlertDialog.Builder(this).setTitle(programme.title).setItems(options) { _, which ->
            if (which > 0) AlertDialog.Builder(this).setTitle(if (which == 1) "Start padding" else "End padding").setItems(values.map { "$it minutes" }.toTypedArray()) { _, choice ->
                prefs.edit().putInt(if (which == 1) "before" else "after", values[choice]).apply(); scheduleProgramme(channel, programme)
            }.setNegativeButton("Cancel", null).show() else AlertDialog.Builder(this).setTitle("Schedule recording?")
                .setMessage("${DateFormat.getDateTimeInstance().format(Date(programme.start))} – ${clock.format(Date(programme.end))}\nMineRix records one channel at a time. The device must stay powered, connected and not force-stopped. Storage, provider connection limits, profile changes and Android background limits can prevent recording. It cannot power on an unplugged Fire Stick.")
                .setPositiveButton("Schedule") { _, _ ->
                    val plan = RecordingPlan(UUID.randomUUID().toString(), ProfileStore.owner(this), ProfileStore.activeId(this), SeriesHistory.identity(provider), channel.variants.first().id, channel.variants.first().categoryId, programme.title, programme.start, programme.end, prefs.getInt("before", 2), prefs.getInt("after", 5))
                    // The plan is stored first; if arming its alarm fails it is marked failed and
                    // the error is rethrown so the toast shows it.
                    worker.submit {
                        val result = runCatching {
                            RecordingPlans(this).add(plan)
                            try { RecordingAlarms.arm(this, plan) } catch (error: Exception) { RecordingPlans(this).update(plan.id, "failed", "Alarm could not be registered."); throw error }
                        }
                        runOnUiThread {
                            if (!isDestroyed) {
                                val text = result.exceptionOrNull()?.let { it.message ?: "Could not schedule recording." } ?: "Recording scheduled. View or cancel it in Recordings."
                                // The toast reports success or the error, and markers reload
                                // either way.
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show(); reloadSchedules()
                            }
                        }
                    }
                }.setNegativeButton("Cancel", null).show()
        }.setNegativeButton("Cancel", null).show()
    }
    /**
     * With a Mirror player active, the variant from the provider being shared is preferred;
     * otherwise playback waits for MirrorSession.afterSharing.
     */
    private fun play(channel: LogicalChannel, index: Int = 0) {
        val session = MirrorSession.active
        if (session?.hasPlayerView() == true) {
            // With an active Mirror player, prefer the variant from the provider it is already sharing.
            val source = session.sourceIdentity()
            // indexOfFirst gives -1 when no variant matches the shared provider, which falls back
            // to afterSharing with the requested index.
            val targetIndex = if (channel.variants.any { it.providerKey.isNotBlank() }) {
                channel.variants.indexOfFirst { it.providerKey == source }
            } else {
                // Rows without provider keys keep the requested index.
                index
            }
            if (targetIndex < 0) MirrorSession.afterSharing(this, true) { openChannel(channel, index) } else openChannel(channel, targetIndex)
            return
        }
        MirrorSession.afterSharing(this, true) { openChannel(channel, index) }
    }
    /**
     * The row reference comes from the chosen variant's provider key, then from channelSources.
     */
    private fun openChannel(channel: LogicalChannel, index: Int) {
        val sourceKey = channel.variants.getOrNull(index)?.let { variant ->
            variant.takeIf { it.providerKey.isNotEmpty() }?.let { ProviderLibraryRules.reference(it.providerKey, "live", it.id) } ?: channelSources[channel]
        } ?: channelSources[channel]
        // Combined rows open through CombinedScreen, which starts playback in its callback.
        if (sourceKey != null) {
            combined?.open(sourceKey) { startActivity(PlaybackActivity.liveIntent(this, channel, index)) }
            return
        }
        // In single mode the stored credentials are compared with those used to load categories; a
        // mismatch reloads categories instead of playing.
        singleProvider?.let { provider ->
            // Reload when the saved provider changed since the categories were loaded.
            if (runCatching { CredentialStore(this).load()?.let(SeriesHistory::identity) }.getOrNull() != singleProviderKey) {
                Toast.makeText(this, "Provider changed. Reloading its channels; select again when ready.", Toast.LENGTH_LONG).show()
                loadCategories(); return
            }
        }
        startActivity(PlaybackActivity.liveIntent(this, channel, index))
    }

    /**
     * Back first moves focus to categories, then leaves an open folder, and only then closes the
     * screen.
     */
    @Deprecated("Legacy remote Back handling")
    override fun onBackPressed() {
        if (channelList.hasFocus()) categoryList.requestFocus()
        else if (activeFolder.isNotEmpty()) {
            activeFolder = ""; if (combined != null) browseCombinedCategory() else showSingleCategories(false); categoryList.requestFocus()
        } else super.onBackPressed()
    }

    /**
     * Drops every programme, window stamp and task; reloadVisible false skips the new request.
     */
    private fun refreshEpg(reloadVisible: Boolean = true) {
        EpgService.invalidateNative()
        epgGeneration += 1; pending.clear(); programmes.clear(); loadedWindows.clear(); epgWorker.queue.clear(); windowClient?.cancel()
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        if (reloadVisible) requestVisible()
    }

    /**
     * Resumes visibility, recreates on owner or profile change, restarts interrupted single-mode
     * loads and refreshes listings if the configuration epoch moved.
     */
    override fun onResume() {
        super.onResume()
        guideVisible = true
        (singleDisplayScope ?: boundGuideScope)?.let { cached ->
            val current = FeaturedScope.capture(this)
            // A changed owner or profile recreates the activity instead of reusing state.
            if (cached.owner != current.owner || cached.profile != current.profile) { recreate(); return }
        }
        reloadSchedules()
        combined?.foreground(true)
        if (combined == null) {
            // A scope change since the last single-mode bind reloads categories from scratch.
            val changed = singleDisplayScope?.let { it != FeaturedScope.capture(this) } == true
            if (changed) {
                singleNeedsResume = false
                singleCategory = null; singleCategories = emptyList()
                loadCategories()
            } else if (singleNeedsResume) {
                singleNeedsResume = false
                singleCategory?.let(::loadCategory) ?: loadCategories()
            }
        }
        val configuredEpoch = GuideConfiguration.epoch(this)
        // A new configuration epoch clears all listings; otherwise only visible rows are
        // requested.
        if (configuredEpoch != epgEpoch) { epgEpoch = configuredEpoch; refreshEpg() } else requestVisible()
    }

    /**
     * Stops background work while hidden; pending single-mode loads are invalidated and marked to
     * restart on resume.
     */
    override fun onPause() {
        guideVisible = false
        singleNeedsResume = combined == null && (singleCategoriesPending || singleChannelsPending)
        if (singleNeedsResume) { categoryEpoch += 1; generation += 1; api?.cancel() }
        cancelVariants(); invalidateEpgJobs(); combined?.foreground(false)
        super.onPause()
    }

    /**
     * Invalidates every token, cancels clients and stops both executors, interrupting running
     * tasks.
     */
    override fun onDestroy() {
        guideVisible = false
        categoryEpoch += 1
        cancelVariants(); generation += 1; epgGeneration += 1; combined?.close(); api?.cancel(); epgApi?.cancel(); windowClient?.cancel(); worker.shutdownNow(); epgWorker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Adapts channels to GuideRow views, filling each with its cached programmes.
     */
    private inner class ChannelAdapter : BaseAdapter() {
        override fun getCount() = channels.size
        override fun getItem(position: Int) = channels[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views are reused only when they are GuideRows.
            val row = convertView as? GuideRow ?: GuideRow()
            row.channel = channels[position]; row.entries = programmes[channelKey(row.channel)].orEmpty()
            // Accessibility reads the channel name followed by the programme titles.
            row.contentDescription = "${row.channel.name}, ${row.entries.joinToString { it.title }}"
            row.invalidate()
            return row
        }
    }

    /**
     * Draws one channel: name and option count on the left, then programme blocks mapped onto the
     * two-hour window, the highlight and the current-time line.
     */
    private inner class GuideRow : View(this@GuideActivity) {
        lateinit var channel: LogicalChannel
        var entries: List<Programme> = emptyList()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Fixed 52 dp rows; the view is marked important so accessibility reads its description.
         */
        init { layoutParams = AbsListView.LayoutParams(-1, dp(52)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES }
        override fun onDraw(canvas: Canvas) {
            milestone("channel.draw")
            // The left column is 188 dp, the same width as the CHANNEL header, so blocks line up
            // with the time labels.
            val left = dp(188).toFloat(); val timelineWidth = width - left
            paint.color = 0x447BCBFF; canvas.drawLine(left, 0f, left, height.toFloat(), paint)
            paint.textSize = dp(16).toFloat(); paint.color = Color.WHITE
            // Clipping keeps long channel names out of the timeline.
            canvas.save(); canvas.clipRect(dp(8), 0, left.toInt() - dp(8), height)
            canvas.drawText(channel.name, dp(8).toFloat(), height * 0.42f, paint)
            paint.textSize = dp(10).toFloat(); paint.color = 0xFFADE5FF.toInt()
            canvas.drawText("${channel.variants.size} options", dp(8).toFloat(), height * 0.78f, paint); canvas.restore()
            // Only programmes overlapping the window are drawn.
            val rows = entries.filter { it.end > windowStart && it.start < windowEnd }
            if (rows.isEmpty()) { paint.textSize = dp(14).toFloat(); canvas.drawText("Programme information unavailable", dp(10) + left, height * 0.60f, paint) }
            rows.forEach { programme ->
                val x = left + (maxOf(programme.start, windowStart) - windowStart).toFloat() / (2 * 3_600_000f) * timelineWidth
                val x2 = left + (minOf(programme.end, windowEnd) - windowStart).toFloat() / (2 * 3_600_000f) * timelineWidth
                // Only the selected channel's timeline programme is filled and outlined.
                if (channels.getOrNull(selected) === channel && timelineModel.programme(entries) == programme) {
                    paint.color = 0x9952BEEB.toInt(); canvas.drawRect(x, 0f, x2, height.toFloat(), paint)
                    paint.color = Color.WHITE; paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(2).toFloat()
                    canvas.drawRect(x + 1, 1f, x2 - 1, height - 1f, paint); paint.style = Paint.Style.FILL
                }
                paint.color = 0x447BCBFF; canvas.drawLine(x2, 0f, x2, height.toFloat(), paint)
                canvas.save(); canvas.clipRect(x + dp(8), 0f, x2 - dp(4), height.toFloat())
                paint.color = Color.WHITE; paint.textSize = dp(16).toFloat()
                // A dot marks a scheduled recording and an arrow a programme still in the archive.
                val recordingMarker = if (marker(channel, programme) in scheduleMarkers) "● " else ""
                val archiveMarker = if (archives[channelKey(channel)]?.available(programme, System.currentTimeMillis()) == true) "↻ " else ""
                canvas.drawText("$recordingMarker$archiveMarker${programme.title}", x + dp(8), height * 0.60f, paint); canvas.restore()
            }
            // The current-time line is drawn only while now falls within the row's timeline.
            val nowX = left + (System.currentTimeMillis() - windowStart).toFloat() / (2 * 3_600_000f) * timelineWidth
            if (nowX in left..width.toFloat()) { paint.color = 0xFF5BE4FF.toInt(); canvas.drawRect(nowX, 0f, nowX + dp(1), height.toFloat(), paint) }
        }
    }
}
