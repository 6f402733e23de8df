/*
 * Shows one searchable library built from up to eight selected saved providers, with results
 * grouped by content kind, paged 30 at a time, and opened on one chosen provider. On every resume,
 * loadProviders() picks the providers. query() then reads the catalogue database on a single
 * worker thread, and renderGroups() turns the returned pages into header, paging and result rows
 * for the Results adapter. Three counters guard asynchronous work: providerGeneration for provider
 * loading and import kicks, generation for opening a title, and read-gate tickets for searches. A
 * callback whose counter has moved on is dropped. onStop and onDestroy bump these counters and
 * remove pending posts, so late results cannot touch a stopped screen.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.Future

class CombinedLibraryActivity : Activity() {
    private lateinit var catalog: CombinedCatalog
    /**
     * A single thread, so database reads, country lookups and variant lookups run one at a time in
     * submission order. onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The debounced search, the progress search and the import kicks are all posted to this
     * main-thread handler. onDestroy removes every pending post at once.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var field: EditText
    private lateinit var list: ListView
    private lateinit var status: TextView
    private lateinit var loadingStatus: TextView
    /**
     * Signal passed to the newest database read. invalidateSearch cancels it so a superseded read
     * can stop early.
     */
    private var queryCancellation: CancellationSignal? = null
    private var queryJob: Future<*>? = null
    /**
     * Uptime in milliseconds before which query() defers itself. Each edit sets it 200 ms ahead,
     * so typing three keys 50 ms apart runs a single search 200 ms after the last key.
     */
    private var searchNotBefore = 0L
    /**
     * Raised by every provider load, by onStop and by onDestroy. The availableProviders callback
     * and startImports posts compare their ticket with it and give up once it has changed.
     */
    private var providerGeneration = 0
    /**
     * True while a progressSearch post is outstanding, so a burst of catalogue progress callbacks
     * causes at most one query per 2000 ms wait. Cleared when the post runs and in onStop.
     */
    private var progressPending = false
    private val progressSearch = Runnable {
        progressPending = false
        query()
    }
    /**
     * The selected saved providers, at most eight, set by loadProviders. While it is empty,
     * query() does nothing and history is neither shown nor recorded.
     */
    private var entries: List<SavedProvider> = emptyList()
    /**
     * The rows the Results adapter shows. Replaced only inside SearchListPosition.update from
     * renderGroups, or cleared when no provider is selected.
     */
    private var rows: List<Row> = emptyList()
    /**
     * Captured in onCreate. Most callbacks compare it with ProviderLibraryOptions.owner again and
     * drop their work when it no longer matches.
     */
    private var owner = ""
    /**
     * Raised when a title is opened, by provider loads, by onStop and by onDestroy. open() and
     * selectSource() carry a copy and act only while it is still equal.
     */
    @Volatile private var generation = 0
    /**
     * True from open() until the provider choice finishes or is undone. While set, query(),
     * startImports and a second open() all return early.
     */
    private var selecting = false
    private var resumed = false
    private var loadingProviders = false
    /**
     * Gate for search reads. begin() gives a ticket or null, current() tells whether a partial
     * result is still wanted, complete() reports whether the final result is valid and whether a
     * newer read is owed, and invalidate() runs on every input change.
     */
    private val reads = CombinedReadGate()
    /**
     * Holds a pending catalogue refresh request. loadProviders records it (forced after Refresh),
     * and startImports takes it, returning when nothing is pending.
     */
    private val refreshes = CatalogueRefreshGate()
    /**
     * Text, providers, pages and filters of the rows on screen. renderGroups compares it with the
     * new result to decide whether the list keeps its place and whether a partial update may wait.
     */
    private var renderedContext = ""
    /**
     * Context of the last search whose aliases were repaired successfully. Refresh clears it so
     * the next search repairs aliases again.
     */
    private var aliasRepairContext = ""
    private var posters: PosterLoader? = null
    /**
     * Requested page per result kind. Cleared whenever the text or a filter changes, so every
     * group starts again at page 0.
     */
    private val pages = linkedMapOf<String, Int>()

    /**
     * Waits 32 ms and then re-checks on the main thread, so imports start only while the screen is
     * resumed, idle, not selecting and still on the same provider load. Called after each partial
     * and final search result.
     */
    private fun startImports() {
        val ticket = providerGeneration
        main.postDelayed({
            if (!resumed || isFinishing || isDestroyed || loadingProviders ||
                selecting || ticket != providerGeneration || owner != ProviderLibraryOptions.owner(this)
            ) return@postDelayed
            // Null means no refresh is pending. Otherwise it carries whether the last
            // loadProviders call forced one.
            val force = refreshes.take() ?: return@postDelayed
            catalog.request(entries, scope, force)
        }, 32)
    }

    private var scope = SearchScope.GLOBAL
    /**
     * Debounced text search. Every edit removes it and posts it again.
     */
    private val search = Runnable { query() }

    /**
     * Cancels the running database read and retires outstanding read tickets, so their results are
     * dropped or followed by a fresh query.
     */
    private fun invalidateSearch() {
        queryCancellation?.cancel()
        reads.invalidate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scope decides the header title, which filter buttons appear and which kinds are
        // searched.
        scope = SearchScope.parse(intent.getStringExtra("scope"))
        owner = ProviderLibraryOptions.owner(this)
        catalog = CombinedCatalog(
            this,
            {
                // Progress updates are batched into one delayed query.
                if (!progressPending) {
                    // The first progress callback sets the flag and posts progressSearch 2000 ms
                    // later. Callbacks arriving before it runs find the flag set and add nothing.
                    progressPending = true
                    main.postDelayed(progressSearch, 2000)
                }
            }
        )
        posters = PosterLoader(true, 320)
        val root = FrameLayout(this)
        root.addView(CinemaBackground(this))
        val body = LinearLayout(this)
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(dp(20), dp(12), dp(20), dp(16))
        // On television the TvChrome header's back action reloads providers instead of leaving.
        // Other devices get the mobile header and padding for system window insets.
        if (DeviceForm.television(this)) body.addView(TvChrome(this, when (scope) {
            SearchScope.MOVIE -> "Movies"
            SearchScope.SERIES -> "TV Shows"
            SearchScope.LIVE -> "Live TV"
            else -> "Search"
        }, currentAction = { loadProviders() }), LinearLayout.LayoutParams(-1, dp(55)))
        else {
            body.addView(MobileChrome.header(this, true, scope), LinearLayout.LayoutParams(-1, dp(58)))
            root.setOnApplyWindowInsetsListener { view, insets -> view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom); insets }
        }
        // As an illustration, a scope title of "Search Movies" without the search extra would read
        // "Combined Library · Movies".
        body.addView(CinemaUi.label(
            this,
            (if (intent.getBooleanExtra("search", false)) "Search · " else "Combined Library · ") +
                scope.title.removePrefix("Search "),
            23f,
            true
        ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        val actions = LinearLayout(this)
        actions.tag = "search-actions"
        if (!DeviceForm.television(this)) actions.orientation = LinearLayout.VERTICAL
        val actionRows = mutableListOf<LinearLayout>()
        // On television every button shares one row. Elsewhere a new row starts when the last one
        // holds three, so these five buttons form rows of three and two. Each button gets equal
        // weight and an 8 dp right gap.
        fun addButton(label: String, action: () -> Unit) {
            val parent = if (DeviceForm.television(this)) actions else {
                if (actionRows.isEmpty() || actionRows.last().childCount == 3) {
                    actionRows += LinearLayout(this).also { actions.addView(
                        it,
                        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
                    ) }
                }
                actionRows.last()
            }
            val button = CinemaUi.button(this, label, false, action)
            (button.getChildAt(0) as TextView).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
            parent.addView(button, LinearLayout.LayoutParams(0, dp(48), 1f).apply { rightMargin = dp(8) })
        }
        addButton("Providers") { startActivity(Intent(this, ProviderManagerActivity::class.java)) }
        // Clearing the alias context and passing force=true makes the next load request a forced
        // catalogue refresh and repeat alias repair.
        addButton("Refresh") {
            aliasRepairContext = ""
            SeriesProviderChoice.clear(this); CloudSync.refresh(this); loadProviders(true)
        }
        addButton("Search History") {
            // History is keyed by the provider keys, so it needs entries. setText fires the
            // TextWatcher, which pushes searchNotBefore 200 ms ahead, so the immediate query()
            // here reposts itself and runs after that delay.
            if (entries.isNotEmpty()) SearchHistoryUi.show(this, historyKey(), scope) {
                field.setText(it); remember(); query()
            }
        }
        // Records the query, hides the keyboard, searches and moves focus to the results, so a
        // remote or keyboard user lands on the list.
        addButton("Results ↓") {
            remember()
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(field.windowToken, 0)
            query()
            list.requestFocus()
        }
        addButton("Back") { finish() }
        // The last button in each row needs no trailing margin.
        for (row in if (DeviceForm.television(this)) listOf(actions) else actionRows) {
            (row.getChildAt(row.childCount - 1).layoutParams as LinearLayout.LayoutParams)
                .rightMargin = 0
        }
        body.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        var countryButton: FrameLayout? = null
        var languageButton: FrameLayout? = null
        // The language filter applies only to scopes containing movies or series.
        if (scope.kinds.any { it == "movie" || it == "series" }) {
            // After a language change, the pages reset and the outstanding read is invalidated.
            // The new query then carries a new filterSignature, so reads started under the old
            // filter are discarded.
            languageButton = CinemaUi.button(this, LanguageFilter(this).label, false) {}.also { button ->
                button.setOnClickListener { LanguageFilter(this).choose(this) {
                    val label = LanguageFilter(this).label
                    (button.getChildAt(0) as TextView).text = label
                    button.contentDescription = label
                    pages.clear()
                    invalidateSearch()
                    query()
                } }
            }
        }
        if (scope.kinds.contains("live")) countryButton = CinemaUi.button(this, LiveCountryFilter(this).label, false) {}.also { button ->
            button.setOnClickListener {
                // Countries come from the database, so they are read on the worker. A failed read
                // gives an empty list, and the chooser still opens with it.
                worker.submit { val countries = runCatching {
                    catalog.database.liveCountries(entries.map { it.key }, scope == SearchScope.SPORT)
                }.getOrElse { emptyList() }
                runOnUiThread { showCountryChooser(button, countries) } }
            }
        }
        // With both buttons present they split the width with a 10 dp gap. With only one, it fills
        // the row. An empty row is never added.
        val filterRow = LinearLayout(this).apply {
            languageButton?.let {
                addView(it, LinearLayout.LayoutParams(0, dp(44), 1f).apply {
                    rightMargin = if (countryButton == null) 0 else dp(10)
                })
            }
            countryButton?.let { addView(it, LinearLayout.LayoutParams(0, dp(44), 1f)) }
            tag = "search-filters"
        }
        if (filterRow.childCount > 0) {
            body.addView(filterRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
        field = EditText(this).apply {
            id = View.generateViewId()
            setSingleLine(); hint = "Search selected providers"; setTextColor(0xffffffff.toInt())
            setHintTextColor(0xffacc6e4.toInt()); background = TvUi.background(this@CombinedLibraryActivity)
            // Input is capped at 120 characters, the same cap applied to an incoming query extra
            // below.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(120))
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING; setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    remember(); query()
                    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(windowToken, 0)
                    list.requestFocus(); true
                } else false
            }
        }
        field.contentDescription = "Search query"
        field.textSize = 18f; field.setPadding(dp(12), dp(8), dp(12), dp(8))
        field.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) field.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // A saved query wins over the intent's. The TextWatcher is attached only later, so this
        // setText schedules no search. The first query comes from onResume through loadProviders.
        field.setText(savedInstanceState?.getString("query") ?: (intent.getStringExtra("query") ?: "").take(120))
        body.addView(field, LinearLayout.LayoutParams(-1, dp(52)).apply { bottomMargin = dp(10) })
        (countryButton ?: languageButton)?.let { field.nextFocusUpId = it.id }
        countryButton?.nextFocusDownId = field.id
        languageButton?.nextFocusDownId = field.id
        val footer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "search-status-panel"; setPadding(dp(10), dp(6), dp(10), dp(6)); setBackgroundColor(0xff08182e.toInt()) }
        status = CinemaUi.label(this, "Opening selected providers…", 13f)
        status.setLines(1); status.ellipsize = TextUtils.TruncateAt.END
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        footer.addView(status, LinearLayout.LayoutParams(-1, -2))
        loadingStatus = CinemaUi.label(this, "", 12f)
        loadingStatus.setLines(3); loadingStatus.ellipsize = TextUtils.TruncateAt.END; loadingStatus.setTextColor(0xffadc5df.toInt())
        footer.addView(loadingStatus, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        list = ListView(this).apply { id = View.generateViewId(); selector = TvUi.background(this@CombinedLibraryActivity) ;dividerHeight = dp(3)
            nextFocusUpId = field.id; adapter = Results()
        }
        field.nextFocusDownId = list.id
        // Result rows open the title. Paging rows store their target page for that kind and search
        // again. Header rows carry neither and are disabled by the adapter.
        list.setOnItemClickListener { _, _, position, _ ->
            val row = rows.getOrNull(position) ?: return@setOnItemClickListener
            row.result?.let(::open) ?: row.page?.let {
                invalidateSearch()
                pages[row.kind] = it
                query()
            }
        }
        body.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        // Once a footer is added, ListView wraps the adapter, which is why the code below reaches
        // Results through LibraryStatus.contentAdapter rather than list.adapter.
        list.addFooterView(footer, null, false)
        root.addView(body); setContentView(root)
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // Every change restarts the 200 ms wait, drops page choices and invalidates the
                // running read, so only the text left standing is searched.
                searchNotBefore = android.os.SystemClock.uptimeMillis() + 200
                // Editing supersedes the older query.
                invalidateSearch()
                pages.clear(); main.removeCallbacks(search); main.postDelayed(search, 200)
            }

            override fun afterTextChanged(value: Editable?) {}
        })
        // When opened for searching, the window resizes for the keyboard and the field takes
        // focus.
        if (intent.getBooleanExtra("search", false)) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            field.requestFocus()
        }
    }

    private fun showCountryChooser(anchor: FrameLayout, countries: List<String>) {
        // The country list arrives from the worker and may land after the screen has started
        // finishing.
        if (isFinishing || isDestroyed) return
        LiveCountryFilter(this).choose(this, countries) {
            val label = LiveCountryFilter(this).label
            (anchor.getChildAt(0) as TextView).text = label
            anchor.contentDescription = label
            pages.clear()
            invalidateSearch()
            query()
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Leaves when combined mode has been turned off. Otherwise providers are reloaded on every
        // resume, which also runs a fresh query.
        if (!ProviderLibraryOptions(this).combined) { finish(); return }
        loadProviders()
    }

    override fun onStop() {
        // Counters are raised before anything else, so worker results and provider callbacks
        // already in flight see stale tickets and stop. Pending posts are removed and the
        // catalogue is paused.
        resumed = false
        selecting = false
        generation++
        invalidateSearch()
        providerGeneration++
        main.removeCallbacks(search); main.removeCallbacks(progressSearch); progressPending = false; catalog.pause()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keep the typed query across recreation.
        outState.putString("query", field.text.toString()); super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Raising both counters and removing every handler message keeps late callbacks idle.
        // After that, the worker is interrupted and the catalogue and poster loader are closed.
        generation++
        providerGeneration++
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        catalog.close()
        posters?.close()
        super.onDestroy()
    }

    private fun dp(n: Int): Int = TvUi.dp(this, n)

    /**
     * Adapter over rows. It serves two view types: plain text for header and paging rows, and a
     * poster plus label layout for result rows.
     */
    private inner class Results : BaseAdapter() {
        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): Row = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun areAllItemsEnabled(): Boolean = false
        // Only result and paging rows can be clicked or focused, so group headers are skipped.
        override fun isEnabled(position: Int): Boolean =
            rows[position].result != null || rows[position].page != null

        // Type 0 covers rows without a result, and type 1 covers result rows. Because of this, a
        // recycled view always matches the cast attempted in getView.
        override fun getItemViewType(position: Int): Int =
            if (rows[position].result == null) 0 else 1

        override fun getViewTypeCount(): Int = 2

        override fun getView(position: Int, convert: View?, parent: ViewGroup): View {
            val row = rows[position]
            val result = row.result ?: return ((convert as? TextView) ?: CinemaUi.label(
                this@CombinedLibraryActivity,
                "",
                17f,
                true
            ).apply { setPadding(dp(12), dp(10), dp(12), dp(10)) }).apply { text = row.text }
            // A result row is a 48×66 dp frame with a placeholder symbol under the poster image,
            // followed by a label of up to three lines. The row height is fixed at 80 dp.
            val view = (convert as? LinearLayout) ?: LinearLayout(this@CombinedLibraryActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), dp(4), dp(10), dp(4))
                addView(FrameLayout(context).apply {
                    addView(SymbolView(context, "Movies"), FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER))
                    addView(ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, FrameLayout.LayoutParams(-1, -1))
                }, LinearLayout.LayoutParams(dp(48), dp(66)))
                addView(CinemaUi.label(context, "", 17f).apply { maxLines = 3; setPadding(dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
                layoutParams = AbsListView.LayoutParams(-1, dp(80))
            }
            // When the provider is no longer among entries, the artwork URL is empty and a live
            // row names "Saved provider".
            val provider = entries.firstOrNull { it.key == result.providerKey }
            (view.getChildAt(0) as FrameLayout).let { frame ->
                val icon = frame.getChildAt(1) as ImageView
                posters?.load(
                    icon,
                    provider?.let { SearchSource(it.provider).safeArtwork(result.image) }.orEmpty()
                )
            }
            (view.getChildAt(1) as TextView).text = "${result.name}\n${SearchRules.typeName(result.kind)}" +
                if (result.kind == "live") " · ${provider?.name ?: "Saved provider"}"
                else if (result.providers > 1) " · ${result.providers} providers" else ""
            view.contentDescription = (view.getChildAt(1) as TextView).text.toString()
            return view
        }
    }

    private fun open(result: SearchResult) {
        // Takes a new generation ticket and locks the list. Until the chosen provider is activated
        // or the choice is undone, taps and queries are ignored.
        if (selecting) return
        remember()
        invalidateSearch()
        val ticket = ++generation
        selecting = true
        list.isEnabled = false
        status.text = "Opening ${result.name}…"
        worker.execute {
            // Only live results need channel variants, and they are read on the worker. A failed
            // read counts as no variants.
            val variants = if (result.kind == "live") {
                runCatching { catalog.database.combinedVariants(entries.map { it.key }, result) }.getOrElse { emptyList() }
            } else emptyList()
            runOnUiThread {
                if (!resumed || isFinishing || isDestroyed || ticket != generation) return@runOnUiThread
                if (result.kind == "live" && variants.isEmpty()) {
                    selecting = false; list.isEnabled = true
                    status.text = "This channel is unavailable in the saved index. Refresh and try again."
                    return@runOnUiThread
                }
                if (result.kind == "live") {
                    // When an active mirror session is showing a player whose source matches one
                    // variant's provider, that variant is used directly. Otherwise afterSharing
                    // decides, with the undo lambda restoring the list.
                    val session = MirrorSession.active
                    val sourceKey = if (session?.hasPlayerView() == true) session.sourceIdentity() else null
                    val shared = sourceKey?.let { key ->
                        variants.firstOrNull { it.providerKey == key }
                    }
                    if (shared != null) selectSource(ticket, variants, result, result.copy(
                        id = shared.id,
                        providerKey = shared.providerKey
                    )) else MirrorSession.afterSharing(this, true, {
                        selecting = false
                        list.isEnabled = true
                        query()
                    }) { if (resumed && ticket == generation) selectSource(ticket, variants, result, result) }
                } else ProviderSelection.show(
                    this,
                    entries,
                    result,
                    allowed = { resumed && !isFinishing && !isDestroyed && ticket == generation },
                    cancel = { selecting = false; list.isEnabled = true; query() }
                ) { _, selected ->
                    selectSource(ticket, variants, result, selected)
                }
            }
        }
    }

    private fun selectSource(
        ticket: Int,
        variants: List<ChannelVariant>,
        result: SearchResult,
        source: SearchResult
    ) {
        // Activation is asked to stop once the ticket or resumed state changes. The callback
        // checks again, because it can arrive after the screen moved on.
        CloudSync.activateProviderWhen(
            this,
            source.providerKey,
            owner,
            allowed = { resumed && !isFinishing && !isDestroyed && ticket == generation }
        ) { selected, reason ->
            if (!resumed || isFinishing || isDestroyed || ticket != generation ||
                owner != ProviderLibraryOptions.owner(this)
            ) return@activateProviderWhen
            // The lock is released before the outcome is checked, so the list works again even
            // when activation fails.
            selecting = false
            list.isEnabled = true
            if (reason != null || selected == null) {
                status.text = reason ?: "Provider unavailable."; return@activateProviderWhen
            }
            val mappingEvent = intent.getStringExtra("sports_mapping_event")
            if (source.kind == "live" && mappingEvent != null) {
                // In sports mapping mode the chosen channel is saved instead of played.
                runCatching {
                    SportsStore(this).map(
                        selected.key,
                        mappingEvent,
                        LogicalChannel(source.name, variants)
                    )
                }.onSuccess {
                    android.widget.Toast.makeText(
                        this,
                        "Sports channel mapping saved",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }.onFailure { status.text = "Could not save this channel mapping." }
                return@activateProviderWhen
            }
            // Any kind other than movie or series is played as a live channel built from its
            // variants. Series open the television or mobile screen depending on the device.
            val target = when (source.kind) {
                "movie" -> MovieDetailsActivity.intent(this, CatalogItem(
                    source.id,
                    source.name,
                    "movie",
                    source.image,
                    source.extension
                ))
                "series" -> if (DeviceForm.television(this)) Intent(this, SeriesActivity::class.java)
                    .putExtra("series_id", source.id)
                    .putExtra("name", source.name) else Intent(this, MobileSeriesActivity::class.java)
                    .putExtra("id", source.id)
                    .putExtra("name", source.name)
                    .putExtra("image", source.image)
                else -> PlaybackActivity.liveIntent(this, LogicalChannel(source.name, variants))
            }
            // Resume is keyed to the search row that was opened.
            if (source.kind == "series") {
                // The reference uses result, the row as searched, while source may point at
                // another provider's copy of the same series.
                SeriesResumeOrigin.attach(
                    target,
                    ProviderLibraryRules.reference(result.providerKey, "series", result.id),
                    result.name
                )
            }
            startActivity(target)
        }
    }

    /**
     * Derived from the current provider keys, so a different selection shows and records a
     * different history.
     */
    private fun historyKey(): String = ProviderLibraryRules.historyKey(entries.map { it.key })

    private fun loadProviders(force: Boolean = false) {
        // A new ticket invalidates earlier availableProviders callbacks and pending startImports
        // posts. Raising generation cancels any open() in progress.
        val ticket = ++providerGeneration
        generation++
        selecting = false
        invalidateSearch()
        loadingProviders = true; list.isEnabled = false
        if (owner != ProviderLibraryOptions.owner(this)) { finish(); return }
        CloudSync.availableProviders(this) { providers ->
            if (!resumed || isFinishing || isDestroyed || ticket != providerGeneration) return@availableProviders
            loadingProviders = false; list.isEnabled = !selecting
            // Keeps providers in the order returned, filtered by the saved selection and capped at
            // eight.
            val selected = ProviderLibraryOptions(this).selected(); entries = providers.filter { it.key in selected }.take(8)
            if (entries.isEmpty()) { rows = emptyList(); (LibraryStatus.contentAdapter(list) as Results).notifyDataSetChanged()
                status.text = "Choose at least one saved provider under Providers. Existing providers and history are unchanged."; return@availableProviders
            }
            // The refresh request is only recorded here. startImports takes it after the query's
            // first partial or final result.
            refreshes.request(force)
            query()
        }
    }

    private fun remember() {
        if (entries.isNotEmpty()) SearchHistory(this, historyKey(), scope).record(field.text.toString())
    }

    /**
     * Runs only when the screen is ready and providers are known. It waits out the typing delay,
     * then reads on the worker with inputs captured up front, showing partial groups as they
     * arrive and the full result at the end.
     */
    private fun query() {
        val launchReady = ::list.isInitialized && resumed && !isFinishing && !isDestroyed && !selecting && !loadingProviders
        if (!launchReady || entries.isEmpty()) return
        val delay = searchNotBefore - android.os.SystemClock.uptimeMillis()
        if (delay > 0) { main.removeCallbacks(search); main.postDelayed(search, delay); return }
        // A null ticket means the gate refuses a new read now. The query that owns the gate
        // repeats later if complete() reports it stale.
        val ticket = reads.begin() ?: return
        val keys = entries.map(SavedProvider::key)
        // Text, pages and filters are captured on the main thread. The worker never reads views,
        // and the captured filter signature is compared again afterwards.
        val text = field.text.toString(); val snapshots = pages.toMap(); val baseFilters = filterSignature()
        val cancellation = CancellationSignal().also { queryCancellation = it }
        // For example, with "ab", providers k1 and k2 and page 1 of movies, the context reads
        // "ab|k1,k2|{movie=1}|" followed by the filter signature.
        val aliasContext = "$text|${keys.joinToString(",")}|${snapshots.toSortedMap()}|$baseFilters"
        // Alias repair needs at least two non-blank characters and a context not yet repaired. "a"
        // never triggers it, and "ab" does so once until something in the context changes.
        val repairAliases = text.trim().length >= 2 && aliasRepairContext != aliasContext
        queryJob = worker.submit {
            val result = runCatching {
                // Partial pages are shown only while the ticket, selection, owner and filters are
                // all still current. A partial with no entries at all is not drawn but still kicks
                // imports.
                val groups = catalog.database.combined(keys, scope, text, snapshots, cancellation, true, true) { partial ->
                    runOnUiThread { if (resumed && !isFinishing && !isDestroyed && reads.current(ticket) && !selecting && owner == ProviderLibraryOptions.owner(this) && baseFilters == filterSignature()) {
                        if (partial.any { it.entries.isNotEmpty() }) renderGroups(partial, text, complete = false)
                        startImports()
                    } }
                }
                // Keeps going only while the read is uncancelled and owner and filters are
                // unchanged. A failure is logged as an event and counts as no change.
                val aliasChanged = repairAliases && runCatching {
                    catalog.database.prepareSearchAliases(keys, groups.flatMap { it.entries }) {
                        !cancellation.isCanceled && owner == ProviderLibraryOptions.owner(this) &&
                            baseFilters == filterSignature()
                    }
                }.onFailure { CataloguePerf.event("search.alias.failed") }.getOrDefault(false)
                groups to aliasChanged
            }
            runOnUiThread {
                // valid says this read may be shown, and stale says inputs changed while it ran.
                val (valid, stale) = reads.complete(ticket)
                val filterChanged = baseFilters != filterSignature()
                if (!resumed || isFinishing || isDestroyed || !valid || selecting || filterChanged ||
                    owner != ProviderLibraryOptions.owner(this)
                ) {
                    // A dropped read is followed by a new query only when the inputs or filters
                    // actually changed and the screen is still live.
                    if ((stale || filterChanged) && resumed && !isFinishing && !isDestroyed) query()
                    return@runOnUiThread
                }
                var aliasChanged = false
                result.onSuccess { (groups, changed) ->
                    if (repairAliases) aliasRepairContext = aliasContext
                    aliasChanged = changed
                    renderGroups(groups, text, complete = true)
                    catalog.optimizeReads()
                }.onFailure { status.text = "Could not read the combined library. Use Refresh; your saved providers are unchanged." }
                startImports()
                // Searches again when inputs changed during the read, or when aliases were
                // repaired so that new matches can show.
                if (stale || aliasChanged) query()
            }
        }
    }

    /**
     * Built from the active profile id, its language signature and its selected live country. A
     * change in any of them between the start and end of a read discards that read.
     */
    private fun filterSignature(): String {
        val profile = ProfileStore(this, owner).active().id
        return "$profile|${LanguageFilter(this, profile).signature}|" +
            LiveCountryFilter(this, profile).selected
    }

    private fun renderGroups(groups: List<SearchPage>, text: String, complete: Boolean) {
        val next = mutableListOf<Row>()
        groups.forEach { group ->
            if (group.total <= 0 && group.entries.isEmpty()) return@forEach
            next += Row("${SearchRules.typeName(group.kind)} · ${SearchCountLabels.group(group)}", null)
            if (group.page > 0) next += Row("Previous ${SearchRules.typeName(group.kind)}", null, group.kind, group.page - 1)
            next += group.entries.map { Row(it.name, it) }
            // Pages hold 30 entries. With 75 in total, page 0 (30<75) and page 1 (60<75) show
            // More, while page 2 (90<75 false) does not. Every page above 0 shows Previous.
            if ((group.page + 1) * 30 < group.total) next += Row("More ${SearchRules.typeName(group.kind)}", null, group.kind, group.page + 1)
        }
        val providerSignature = entries.joinToString(",") { it.key }
        val paginationSignature = pages.toSortedMap().toString()
        val filterSignature = filterSignature()
        val resultContext = "$text|$providerSignature|$paginationSignature|$filterSignature"
        // Same context means the same search refined or completed, so SearchListPosition may keep
        // the user's place.
        val sameResultContext = resultContext == renderedContext
        if (rows != next) {
            // A partial update of the same query waits while the list has focus.
            if (complete || !sameResultContext || !list.hasFocus()) {
                // The old and new result lists let SearchListPosition place the list before rows
                // are swapped and the adapter notified.
                val old = rows.map(Row::result)
                val new = next.map(Row::result)
                SearchListPosition.update(list, old, new, sameResultContext) {
                    rows = next
                    (LibraryStatus.contentAdapter(list) as Results).notifyDataSetChanged()
                }
                renderedContext = resultContext
            }
        }
        // For example, "3 providers · 120 matches so far · Counting…" while group counts are
        // pending, and no suffix once complete.
        val summary = "${entries.size} providers · ${SearchCountLabels.total(groups)} " +
            (if (text.isBlank()) "titles" else "matches") + when {
            complete -> ""
            SearchCountLabels.pending(groups) -> " so far · Counting…"
            else -> " so far · Searching remaining sections…"
        }
        // Labels are written only when changed, so the polite live region does not repeat
        // unchanged announcements.
        if (status.text.toString() != summary) status.text = summary
        val diagnostics = catalog.status()
        if (loadingStatus.text.toString() != diagnostics) loadingStatus.text = diagnostics
    }

    /**
     * Header rows carry only text. Result rows carry a result. Paging rows carry the kind and the
     * page to jump to.
     */
    private data class Row(
        val text: String,
        val result: SearchResult?,
        val kind: String = "",
        val page: Int? = null
    )
}
