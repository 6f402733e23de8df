/*
 * Builds and runs the launcher's TV search screen: a D-pad layout with a title header, optional
 * live-country and language filter buttons, a query field, and a results list whose footer shows
 * status text. Text edits are debounced on the main thread and turned into catalog queries on one
 * background executor, keyed by the current catalog revision; results return to the UI thread, are
 * grouped by kind into header, paging and result rows, and are drawn by the inner adapter. The
 * query version counter is bumped on every edit, filter change, reconnect and destroy, so
 * background results that arrive late are dropped. connect must set account and provider before
 * runQuery does anything, and onResume reconnects when the revision changes.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.Future

class SearchActivity : Activity() {
    /**
     * All catalog work (connecting, queries, country loading, channel variant lookups) is
     * serialized on this single thread, so a new job never runs alongside an older one.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Posts only the debounced search runnable; onDestroy clears every pending message.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var scope: SearchScope
    /**
     * Holds the catalog revision string from SearchCatalog.revision, not a user name; while empty,
     * runQuery returns at once.
     */
    private var account = ""
    private var provider: Provider? = null
    private var posters: PosterLoader? = null
    /**
     * Maps a result kind to the page index sent with the query; it is cleared whenever the text, a
     * filter or the revision changes, so every group restarts at page 0.
     */
    private val pages = mutableMapOf<String, Int>()
    /**
     * Read directly by ResultAdapter and replaced whole, only on the main thread.
     */
    private var rows: List<Row> = emptyList()
    private lateinit var field: EditText
    private lateinit var results: ListView
    private var retryButton: View? = null
    private lateinit var status: TextView
    private lateinit var loadingStatus: TextView
    /**
     * Holds the query, account, pages and filter signature of the last rendered results; a match
     * lets the next render keep the scroll position.
     */
    private var renderedContext = ""
    /**
     * Each background job captures this value and discards its result if anything has bumped it
     * since.
     */
    private var queryVersion = 0
    private var queryJob: Future<*>? = null
    /**
     * Set false in onDestroy so callbacks already queued for the UI thread skip all view work.
     */
    private var alive = true
    /**
     * The same instance is always posted, so removeCallbacks can cancel a pending debounce.
     */
    private val search = Runnable { runQuery() }

    private fun dp(n: Int) = TvUi.dp(this, n)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        scope = SearchScope.parse(intent.getStringExtra("scope"))
        // With the combined library option on, the same extras plus search=true go to
        // CombinedLibraryActivity and this screen finishes before any view is built; onResume then
        // returns early on isFinishing, so the lateinit views are never read.
        if (ProviderLibraryOptions(this).combined) {
            startActivity(Intent(intent).setClass(this, CombinedLibraryActivity::class.java).putExtra("search", true)); finish(); return
        }
        // Keeps the keyboard up and resizes the window so the list stays visible above it.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(26), dp(14), dp(26), dp(18))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF06112C.toInt(), 0xFF123B70.toInt()),
            )
        }
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        root.addView(TvChrome(this, "Search"), LinearLayout.LayoutParams(-1, dp(55)))
        header.addView(TvUi.label(this, scope.title, 24f), LinearLayout.LayoutParams(0, -2, 1f))
        // force=true is passed through connect to SearchCatalog.request after the cloud refresh.
        retryButton = TvUi.button(this, "Refresh / Retry") { CloudSync.refresh(this); connect(true) }
        header.addView(retryButton)
        header.addView(
            TvUi.button(this, "Search History") {
                // Before connect succeeds there is no provider, so the button does nothing.
                val currentProvider = provider ?: return@button
                val identity = SeriesHistory.identity(currentProvider)
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(field.windowToken, 0)
                // The callback applies an entry only if the provider identity still matches the
                // one the dialog was opened for. setText then fires the TextWatcher, and
                // focusResults runs the query at once.
                SearchHistoryUi.show(this, identity, scope) { entry ->
                    if (provider?.let { SeriesHistory.identity(it) } == identity) {
                        field.setText(entry)
                        focusResults()
                    }
                }
            },
            LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) },
        )
        header.addView(
            TvUi.button(this, "Back") { finish() },
            LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) },
        )
        root.addView(header, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        // The country button exists only when the scope includes live results; clicks load the
        // country list for the current account off the main thread.
        val country = if (scope.kinds.contains("live")) TvUi.button(
            this,
            LiveCountryFilter(this).label,
        ) { }.apply {
            id = View.generateViewId()
            setOnClickListener { worker.submit {
                val loaded = runCatching {
                    val database = SearchCatalog.database(this@SearchActivity)
                    database.liveCountries(listOf(account), scope == SearchScope.SPORT)
                }
                // Any load failure becomes an empty list, so the chooser still opens.
                val countries = loaded.getOrNull().orEmpty()
                // The activity may have finished while the countries were loading.
                runOnUiThread { if (!isFinishing && !isDestroyed) {
                    LiveCountryFilter(this@SearchActivity).choose(this@SearchActivity, countries) {
                        text = LiveCountryFilter(this@SearchActivity).label
                        // After a choice, the label is refreshed, pages reset, the version bumped
                        // and the query rerun from page 0.
                        pages.clear(); queryVersion++; runQuery()
                    }
                } }
            } }
        }.also {
            root.addView(it, LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(10) })
        } else null
        val editor = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        field = EditText(this).apply {
            id = View.generateViewId()
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or EditorInfo.IME_ACTION_SEARCH
            hint = when (scope) {
                SearchScope.GLOBAL -> "Channel, movie or TV show name"
                else -> "Enter a name to search"
            }
            if (intent.hasExtra("sports_mapping_event")) hint = "Find a channel to map to this event"
            contentDescription = "Search query"
            textSize = 20f
            setTextColor(Color.WHITE)
            setHintTextColor(0xFFBBD4F2.toInt())
            background = TvUi.background(this@SearchActivity)
            setPadding(dp(14), dp(8), dp(14), dp(8))
            filters = arrayOf(InputFilter.LengthFilter(120))
            // A saved query from a restored state wins over the intent extra. The TextWatcher is
            // added later, so this text triggers no debounce; the runQuery in connect picks it up.
            setText(state?.getString("query") ?: intent.getStringExtra("query").orEmpty().take(120))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
            // The keyboard's Search action moves to the results instead of inserting anything.
            setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    focusResults(); true
                } else false
            }
        }
        // Links the country button and the field for up/down D-pad movement.
        country?.let {
            field.nextFocusUpId = it.id
            it.nextFocusDownId = field.id
        }
        editor.addView(field, LinearLayout.LayoutParams(0, dp(52), 1f))
        val clear = TvUi.button(this, "Clear") { field.setText(""); field.requestFocus(); showKeyboard() }
        editor.addView(clear, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) })
        val go = TvUi.button(this, "Results ↓") { focusResults() }
        editor.addView(go, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) })
        root.addView(editor, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        // The language filter is shown only for movie or series scopes; a choice resets paging and
        // reruns the query, the same way a country choice does.
        if (scope.kinds.any { it == "movie" || it == "series" }) root.addView(
            TvUi.button(this, LanguageFilter(this).label) { }.apply {
                setOnClickListener { LanguageFilter(this@SearchActivity).choose(this@SearchActivity) {
                    text = LanguageFilter(this@SearchActivity).label
                    pages.clear(); queryVersion++; runQuery()
                } }
            },
            LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(10) },
        )
        // One ellipsized line in a polite live region, so accessibility services announce summary
        // changes.
        status = TvUi.label(this, "Opening your search catalog…", 14f).apply {
            setLines(1)
            ellipsize = TextUtils.TruncateAt.END
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val statusPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = "search-status-panel"
            setPadding(dp(10), dp(4), dp(10), dp(4))
            setBackgroundColor(0xFF08182E.toInt())
            addView(status, LinearLayout.LayoutParams(-1, -2))
        }
        // Shows the per-scope catalog status from SearchCatalog.status, up to three lines.
        loadingStatus = TvUi.label(this, "", 13f).apply {
            setLines(3)
            ellipsize = TextUtils.TruncateAt.END
        }
        statusPanel.addView(loadingStatus, LinearLayout.LayoutParams(-1, -2))
        val list = ListView(this).apply {
            id = View.generateViewId()
            selector = TvUi.background(this@SearchActivity)
            dividerHeight = dp(4)
            nextFocusUpId = field.id
        }
        results = list
        field.nextFocusDownId = list.id
        go.nextFocusDownId = list.id
        clear.nextFocusDownId = list.id
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        // The status panel is a non-selectable footer, so it scrolls under the results. Because a
        // footer exists, ListView wraps the adapter, which is why the ResultAdapter is later
        // reached through LibraryStatus.contentAdapter.
        list.addFooterView(statusPanel, null, false)
        root.addView(
            TvUi.label(
                this,
                if (intent.hasExtra("sports_mapping_event"))
                    "Choose Results ↓, then OK to map a channel  •  Back cancels"
                else
                    "Type to search  •  Select Results or close the keyboard with Back  •  OK opens a title",
                13f,
            ),
        )
        list.adapter = ResultAdapter()
        // The footer's position lies past rows.size, so getOrNull yields null for it. A result row
        // opens its title; a paging row stores its target page for that kind and reruns with
        // focusKind, so focus lands on that group's first result.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val row = rows.getOrNull(position) ?: return@OnItemClickListener
            row.result?.let(::open)
                ?: row.targetPage?.let { page ->
                    pages[row.kind] = page
                    runQuery(row.kind)
                }
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every edit invalidates in-flight results, cancels the running job and resets paging,
            // then re-arms a 180 ms timer; fast typing keeps pushing it back, so only a pause
            // starts a query.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                queryVersion += 1
                queryJob?.cancel(true)
                pages.clear()
                // Debounce typing before querying the catalog.
                handler.removeCallbacks(search)
                handler.postDelayed(search, 180)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        setContentView(root)
        field.requestFocus()
        // Posted so the keyboard request runs after the field is attached to the window.
        field.post { showKeyboard() }
        // Starts loading the revision and credentials; queries stay inert until it sets account.
        connect(false)
    }

    private fun showKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Records the query in history for the current provider, hides the keyboard, drops the pending
     * debounce and queries at once. Focus moves only if the rows already on screen contain a
     * result, because runQuery finishes asynchronously; pressing Search right after typing leaves
     * focus in the field until the user moves down.
     */
    private fun focusResults() {
        provider?.let { currentProvider ->
            SearchHistory(
                this,
                SeriesHistory.identity(currentProvider),
                scope,
            ).record(field.text.toString())
        }
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(field.windowToken, 0)
        handler.removeCallbacks(search)
        runQuery()
        if (rows.any { it.result != null }) {
            results.requestFocus()
            results.setSelection(rows.indexOfFirst { it.result != null })
        }
    }

    /**
     * Bumps the version so queries for an old account are discarded, and disables Retry until the
     * load completes.
     */
    private fun connect(force: Boolean) {
        queryVersion += 1
        retryButton?.isEnabled = false
        worker.submit {
            runCatching { Pair(SearchCatalog.revision(this), CredentialStore(this).load()) }
                .onSuccess { (revision, loaded) -> runOnUiThread {
                    if (!alive) return@runOnUiThread
                    retryButton?.isEnabled = true
                    // Both saved credentials and a non-empty revision are needed; otherwise only
                    // the connect hint is shown.
                    if (loaded != null && revision.isNotEmpty()) {
                        if (account != revision) {
                            // A new revision discards the old rows, installs a fresh adapter and
                            // resets paging.
                            rows = emptyList(); results.adapter = ResultAdapter(); pages.clear()
                        }
                        account = revision
                        provider = loaded
                        // The poster loader is rebuilt for each connection with that provider's
                        // allowHttp setting, and the previous one is closed.
                        posters?.close()
                        posters = PosterLoader(loaded.allowHttp)
                        // Subscribes with a runQuery callback, then asks the catalog to load for
                        // this scope, forced when Retry was pressed.
                        SearchCatalog.subscribe(this, account) { runQuery() }
                        SearchCatalog.request(this, account, loaded, scope, force)
                        runQuery()
                    } else status.text =
                        "Connect your provider in Home Settings, then return here and Retry."
                }
                }
                .onFailure { error -> runOnUiThread {
                    if (!alive) return@runOnUiThread
                    retryButton?.isEnabled = true
                    // A ProviderFailure's own message is shown; any other error gets the generic
                    // retry text.
                    status.text = (error as? ProviderFailure)?.message
                        ?: "Could not open the saved catalog. Use Retry."
                }
                }
        }
    }

    /**
     * Text, page snapshot and account are captured on the main thread, so the worker never touches
     * views or the mutable map.
     */
    private fun runQuery(focusKind: String? = null) {
        if (!alive || account.isEmpty()) return
        val version = ++queryVersion
        val query = field.text.toString()
        val snapshot = pages.toMap()
        val selectedAccount = account
        // Only the newest job is kept; cancel(true) interrupts an older query that is still
        // running.
        queryJob?.cancel(true)
        queryJob = worker.submit {
            runCatching {
                val startedRevision = SearchCatalog.revision(this)
                // If the stored revision moved on since this screen connected, the query is
                // refused with a ProviderFailure, which onFailure shows as the status.
                if (startedRevision != selectedAccount) {
                    throw ProviderFailure("Your provider changed. Refresh search to load the new account.")
                }
                val database = SearchCatalog.database(this)
                database.query(selectedAccount, scope, query, snapshot)
            }.onSuccess { output -> runOnUiThread {
                // Results are used only while the activity lives and no later edit, filter change
                // or reconnect has bumped the version.
                if (!alive || version != queryVersion) return@runOnUiThread
                val next = mutableListOf<Row>()
                // Groups with no matches are skipped. Each group gets a header, an optional
                // previous row, its entries and an optional more row.
                output.filter { it.total > 0 }.forEach { group ->
                    next.add(
                        Row(
                            "${SearchRules.typeName(group.kind)}  •  ${group.total} matches",
                        ),
                    )
                    if (group.page > 0) next.add(
                        Row(
                            "↑ Previous ${SearchRules.typeName(group.kind)} results",
                            kind = group.kind,
                            targetPage = group.page - 1,
                        ),
                    )
                    group.entries.forEach { next.add(Row(it.name, it, group.kind)) }
                    // The formula implies 30 entries per page: with total 75, page 1 gives 60 <
                    // 75, so a More row to page 2 is added; page 2 gives 90, which is not below
                    // 75, so none is added.
                    if ((group.page + 1) * 30 < group.total) next.add(
                        Row(
                            "More ${SearchRules.typeName(group.kind)} results →",
                            kind = group.kind,
                            targetPage = group.page + 1,
                        ),
                    )
                }
                // Changing the text, account, any group's page or either filter changes this
                // string.
                val context =
                    "$query|$selectedAccount|${snapshot.toSortedMap()}|" +
                        "${LanguageFilter(this).signature}|${LiveCountryFilter(this).selected}"
                // Position is kept only for a rerun of the same context, such as a catalog update
                // callback, and never when jumping to a page.
                val keepPosition =
                    context == renderedContext && focusKind == null
                // Unchanged rows skip the list update entirely. SearchListPosition.update receives
                // the old and new result lists and the keep flag, plus a block that swaps rows and
                // notifies the adapter.
                if (rows != next) {
                    SearchListPosition.update(
                        results,
                        rows.map { it.result },
                        next.map { it.result },
                        keepPosition,
                    ) {
                        rows = next
                        (LibraryStatus.contentAdapter(results) as ResultAdapter)
                            .notifyDataSetChanged()
                    }
                }
                // Stored even when rows were unchanged, so the next comparison uses the latest
                // context.
                renderedContext = context
                val providerStatus = SearchCatalog.status(selectedAccount, scope)
                // The count is the sum of every group's total, not just the entries on the current
                // pages.
                val summary = if (query.isBlank()) "Enter a name to search your catalog."
                else {
                    val total = output.sumOf { it.total }
                    if (total == 0) "No matches for “${query.take(60)}”."
                    else "$total matches  •  Results grouped by content type"
                }
                // Compared first, so an identical rerun leaves the labels and their live-region
                // announcements untouched.
                if (status.text.toString() != summary) status.text = summary
                if (loadingStatus.text.toString() != providerStatus) {
                    loadingStatus.text = providerStatus
                }
                // After a paging click, focus goes to that kind's first result; if the page has
                // none, focus stays put.
                focusKind?.let { kind ->
                    val index = rows.indexOfFirst { it.kind == kind && it.result != null }
                    if (index >= 0) {
                        results.requestFocus()
                        results.setSelection(index)
                    }
                }
            }
            }
                .onFailure { error -> runOnUiThread {
                    // A failed query empties the list and shows the error in the status line.
                    if (!alive || version != queryVersion) return@runOnUiThread
                    rows = emptyList()
                    (LibraryStatus.contentAdapter(results) as ResultAdapter).notifyDataSetChanged()
                    status.text = (error as? ProviderFailure)?.message
                        ?: "Could not search the local catalog. Use Retry."
                }
                }
        }
    }

    private fun open(item: SearchResult) {
        // Opening a title also saves the query to search history.
        provider?.let { currentProvider ->
            SearchHistory(
                this,
                SeriesHistory.identity(currentProvider),
                scope,
            ).record(field.text.toString())
        }
        // Series and movies open detail screens directly. Any other kind is treated as a live
        // channel whose stream variants must first be looked up.
        val selectedAccount = account
        when (item.kind) {
            "series" -> startActivity(
                Intent(this, SeriesActivity::class.java)
                    .putExtra("series_id", item.id)
                    .putExtra("name", item.name),
            )
            "movie" -> startActivity(
                MovieDetailsActivity.intent(
                    this,
                    CatalogItem(item.id, item.name, "movie", item.image, item.extension),
                ),
            )
            else -> worker.submit {
                val variants = runCatching {
                    // A revision that changed since connecting, or any lookup failure, yields no
                    // variants, and the user is told to refresh.
                    if (SearchCatalog.revision(this) != selectedAccount) emptyList()
                    else SearchCatalog.database(this).variants(selectedAccount, item.key)
                }.getOrDefault(emptyList())
                runOnUiThread {
                    if (!alive) return@runOnUiThread
                    if (variants.isNotEmpty()) {
                        // In sports-mapping mode the channel is saved against the event and the
                        // screen closes; otherwise playback starts with all variants grouped as
                        // one logical channel.
                        val event = intent.getStringExtra("sports_mapping_event")
                        if (event != null) provider?.let { p ->
                            runCatching {
                                SportsStore(this).map(
                                    SeriesHistory.identity(p),
                                    event,
                                    LogicalChannel(item.name, variants),
                                )
                            }.onSuccess {
                                Toast.makeText(this, "Sports channel mapping saved", Toast.LENGTH_SHORT).show()
                                finish()
                            }
                                .onFailure { status.text = "Could not save this channel mapping." }
                        } else startActivity(PlaybackActivity.liveIntent(this, LogicalChannel(item.name, variants)))
                    } else status.text =
                        "This channel changed. Refresh search and try again."
                }
            }
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        // Restored by onCreate in preference to the intent's query.
        state.putString("query", field.text.toString())
        super.onSaveInstanceState(state)
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        // Covers the combined library option being switched on while this screen was in the
        // background.
        if (ProviderLibraryOptions(this).combined) {
            startActivity(ProviderLibraryOptions.library(this, scope)); finish(); return
        }
        // An empty account means the first connect is still pending, so only a revision change
        // after a connect triggers a reconnect.
        if (account.isNotEmpty() && account != SearchCatalog.revision(this)) {
            connect(false)
        }
    }

    override fun onDestroy() {
        // Clearing alive and bumping the version first makes any callback already queued to the UI
        // thread exit before the views are torn down.
        alive = false
        queryVersion += 1
        handler.removeCallbacksAndMessages(null)
        queryJob?.cancel(true)
        SearchCatalog.unsubscribe(this)
        posters?.close()
        // Interrupts the running worker job and drops queued ones.
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Header rows carry only a title, paging rows carry a kind and targetPage, and result rows
     * carry a result and its kind.
     */
    private data class Row(
        val title: String,
        val result: SearchResult? = null,
        val kind: String = "",
        val targetPage: Int? = null,
    )

    /**
     * Reads the activity's rows directly, so rows must be replaced before notifyDataSetChanged is
     * called.
     */
    private inner class ResultAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun areAllItemsEnabled() = false
        /**
         * Headers are disabled, so D-pad selection skips them and clicks never reach them.
         */
        override fun isEnabled(position: Int) =
            rows[position].result != null || rows[position].targetPage != null
        override fun getViewTypeCount() = 2
        /**
         * Type 0 rows reuse TextViews and type 1 rows reuse LinearLayouts, so the casts on
         * recycled views below match.
         */
        override fun getItemViewType(position: Int) = if (rows[position].result == null) 0 else 1
        override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
            val row = rows[position]
            // Headers are drawn bold in cyan and paging rows in plain white.
            val result = row.result ?: return ((recycled as? TextView) ?: TvUi.label(
                this@SearchActivity,
                "",
                18f,
            ).apply {
                setPadding(dp(14), dp(10), dp(14), dp(10))
                minHeight = dp(46)
            }).also {
                it.text = row.title
                it.setTypeface(null, if (row.targetPage == null) Typeface.BOLD else Typeface.NORMAL)
                it.setTextColor(if (row.targetPage == null) 0xFF67DAFF.toInt() else Color.WHITE)
            }
            // A result row is built once: a frame with a symbol placeholder under the poster
            // image, then a two-line label.
            val item = (recycled as? LinearLayout) ?: LinearLayout(this@SearchActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(5), dp(12), dp(5))
                addView(FrameLayout(this@SearchActivity).apply {
                    addView(
                        SymbolView(this@SearchActivity, "Movies"),
                        FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER),
                    )
                    addView(
                        ImageView(this@SearchActivity).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        },
                        FrameLayout.LayoutParams(-1, -1),
                    )
                }, LinearLayout.LayoutParams(dp(52), dp(64)))
                addView(
                    TvUi.label(this@SearchActivity, "", 18f).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        setPadding(dp(14), 0, 0, 0)
                    },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                layoutParams = AbsListView.LayoutParams(-1, dp(78))
            }
            val mark = item.getChildAt(0) as FrameLayout
            val image = mark.getChildAt(1) as ImageView
            // Live logos are fitted whole; posters are cropped to fill the frame.
            image.scaleType = if (result.kind == "live") ImageView.ScaleType.FIT_CENTER
            else ImageView.ScaleType.CENTER_CROP
            // The frame's tag holds the kind whose symbol is installed. It starts null, so the
            // first bind always replaces the placeholder, and later binds replace it only when a
            // recycled row changes kind.
            if (mark.tag != result.kind) {
                mark.removeViewAt(0)
                mark.addView(
                    SymbolView(
                        this@SearchActivity,
                        if (result.kind == "live") "Live TV"
                        else if (result.kind == "series") "TV Shows" else "Movies",
                    ),
                    0,
                    FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER),
                )
                mark.tag = result.kind
            }
            // Before connect there is no poster loader, so no image is requested.
            posters?.load(image, result.image)
            (item.getChildAt(1) as TextView).text =
                result.name + if (result.category.any(Char::isLetter)) "\n${result.category}" else ""
            item.contentDescription =
                "${SearchRules.typeName(result.kind)}: ${result.name}"
            return item
        }
    }
}
