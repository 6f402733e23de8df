/*
 * The phone's library, search and My List screen while the combined library is off; its
 * combined-mode sibling is CombinedLibraryActivity. It reads the saved provider's local search
 * catalogue on one worker: a typed query searches the scope's kinds, a blank one lists the library,
 * and results come grouped by kind and paged 30 at a time. Movies and series open through
 * MobileContent, live channels play their stored variants. With my_list (Premium) it lists the
 * saved shows instead. A version counter drops results that arrive after a later edit, reconnect
 * or destroy.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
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
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Every catalogue and history read runs on one worker thread, and its answer is applied on the
 * main thread only if a counter still holds the value taken when the work was queued. onCreate
 * builds the page and attaches the text watcher last, then calls connect. connect's answer sets
 * account, provider, source and posters; it then either shows the saved shows or subscribes to
 * catalogue progress, requests the catalogue and runs the first query. runQuery takes copies of
 * the text, the pages and the account before it submits the read, and render turns each kind's
 * page into a heading, paging actions and rows whose clicks go to open. onResume and
 * cloudDataChanged reconnect, and onDestroy bumps the counter before it shuts the worker.
 */
class MobileLibraryActivity : Activity() {
    /**
     * A single thread runs connect, queries, saved-show reads and variant and country lookups in
     * the order they are queued; onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Carries the debounced search runnable; onDestroy removes it along with every other pending
     * message.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read from the "scope" extra; its kinds decide which filter tools appear and which kinds a
     * blank query browses.
     */
    private var scope = SearchScope.GLOBAL
    private var myList = false
    private lateinit var page: MobilePage
    private lateinit var field: EditText
    private lateinit var status: TextView
    private lateinit var catalogStatus: TextView
    private lateinit var results: LinearLayout
    private lateinit var content: MobileContent
    /**
     * Replaced whenever connect finds a different provider, and the old loader is closed first;
     * null until then, so rows built earlier load no artwork.
     */
    private var posters: PosterLoader? = null
    /**
     * Null until connect succeeds; history, remember and showSaved do nothing while it is null.
     */
    private var provider: Provider? = null
    private var source: SearchSource? = null
    /** Catalogue revision of the saved provider; while empty, queries do nothing. */
    private var account = ""
    /** Page per kind; cleared whenever the text, a filter or the account changes. */
    private val pages = mutableMapOf<String, Int>()
    /** Bumped by every edit, query, reconnect and destroy; late results with an older value drop. */
    private var version = 0
    /** Bumped by every connect; a connect result with an older value drops. */
    private var connectVersion = 0
    /**
     * Only the latest query is kept; runQuery cancels the previous one with interruption before it
     * submits the next.
     */
    private var queryJob: Future<*>? = null
    /**
     * True only between onResume and onPause; MobileContent and open check it so no screen or
     * playback starts while paused.
     */
    private var resumed = false
    /**
     * Posted 200 ms after each edit and 1.5 s after catalogue progress; a direct runQuery removes
     * any pending post.
     */
    private val search = Runnable { runQuery() }

    private fun dp(value: Int) = MobileChrome.dp(this, value)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        scope = SearchScope.parse(intent.getStringExtra("scope"))
        myList = intent.getBooleanExtra("my_list", false)
        // Without the Premium feature, My List sends the user to the account screen and finishes,
        // returning before any view or field is set up.
        if (myList && !Membership.allows(this, PremiumFeature.MY_LIST)) {
            startActivity(Intent(this, AccountActivity::class.java).putExtra("feature", "My List")); finish(); return
        }
        // With the combined library on, the same extras go to the combined screen.
        if (!myList && ProviderLibraryOptions(this).combined) {
            startActivity(Intent(intent).setClass(this, CombinedLibraryActivity::class.java)); finish(); return
        }
        val searching = intent.getBooleanExtra("search", false)
        // Scope titles lose a leading "Search ", so a scope titled "Search Movies" gives "Library
        // · Movies".
        page = MobileChrome.page(this, when {
            myList -> "My List"
            searching -> "Search · " + scope.title.removePrefix("Search ")
            else -> "Library · " + scope.title.removePrefix("Search ")
        }, null, true)
        // The first lambda gives at most one saved provider, built from the current provider, and
        // an empty list before connect; the second lets content act only while resumed and not
        // finishing.
        content = MobileContent(this, {
            provider?.let { listOf(SavedProvider(SeriesHistory.identity(it), "Your provider", it)) }.orEmpty()
        }) { resumed && !isFinishing && !isDestroyed }
        field = EditText(this).apply {
            setSingleLine(); hint = if (myList) "" else "Title or channel name"; textSize = 17f
            setTextColor(0xffffffff.toInt()); setHintTextColor(0xffacc6e4.toInt())
            background = TvUi.background(this@MobileLibraryActivity); setPadding(dp(12), dp(8), dp(12), dp(8))
            // Same 120-character limit as the take(120) on the query extra.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(120))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            contentDescription = "Search query"
            // The TextWatcher is added below, so this text schedules nothing; connect runs it.
            setText(state?.getString("query") ?: intent.getStringExtra("query").orEmpty().take(120))
            // The keyboard search action records history and searches at once instead of waiting
            // out the debounce; other actions return false and keep their default handling.
            setOnEditorActionListener { _, action, _ ->
                if (action != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
                remember(); hideKeyboard(); runQuery(); true
            }
        }
        if (!myList) {
            page.body.addView(field, LinearLayout.LayoutParams(-1, dp(52)).apply { bottomMargin = dp(10) })
            val tools = LinearLayout(this)
            // Tools share the row equally, each with an 8 dp gap; the last one's gap is cleared
            // after all are added.
            fun tool(title: String, run: () -> Unit) = tools.addView(MobileChrome.action(this, title, false, run),
                LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(8) })
            tool("Search History") {
                // History is kept per provider identity, so the button does nothing before connect
                // has found a provider.
                val saved = provider ?: return@tool
                hideKeyboard()
                // Setting the text lets the watcher schedule a search, but runQuery runs at once
                // and removes that pending post.
                SearchHistoryUi.show(this, SeriesHistory.identity(saved), scope) { field.setText(it); remember(); runQuery() }
            }
            if (scope.kinds.any { it == "movie" || it == "series" }) tool(LanguageFilter(this).label) {
                // A new language choice recreates the screen; onSaveInstanceState keeps the typed
                // query across it.
                LanguageFilter(this).choose(this) { recreate() }
            }
            if (scope.kinds.contains("live")) tool(LiveCountryFilter(this).label) { chooseCountry() }
            // Only Refresh passes force = true, which goes on to SearchCatalog.request.
            tool("Refresh") { CloudSync.refresh(this); connect(true) }
            (tools.getChildAt(tools.childCount - 1).layoutParams as LinearLayout.LayoutParams).rightMargin = 0
            page.body.addView(tools)
        }
        status = MobileChrome.label(this, "Opening your saved library…", 13f).apply {
            setTextColor(MobileChrome.MUTED); maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            // A polite live region lets screen readers announce status changes without
            // interrupting.
            setPadding(0, dp(12), 0, dp(6)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        page.body.addView(status)
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.body.addView(results)
        catalogStatus = MobileChrome.label(this, "", 12f)
        LibraryStatus.footer(this, page.body, catalogStatus)
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Each edit drops results in flight and pages, then waits 200 ms for typing to pause.
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                version++; pages.clear(); main.removeCallbacks(search); main.postDelayed(search, 200)
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // The search extra opens the keyboard on the field and resizes the page around it.
        if (searching && !myList) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            field.requestFocus()
        }
        // Runs after the watcher is attached; it is the only thing that starts the first query.
        connect(false)
    }

    override fun onResume() {
        super.onResume()
        // A screen that finished itself in onCreate does nothing here.
        if (isFinishing) return
        if (myList && !Membership.allows(this, PremiumFeature.MY_LIST)) {
            startActivity(Intent(this, AccountActivity::class.java).putExtra("feature", "My List")); finish(); return
        }
        if (!myList && ProviderLibraryOptions(this).combined) {
            startActivity(Intent(intent).setClass(this, CombinedLibraryActivity::class.java)); finish(); return
        }
        // Set after the redirect checks, so a screen that is handing off is never treated as
        // resumed.
        resumed = true
        // A changed provider reconnects; My List rereads the saved shows, which a details page may
        // have changed.
        if (account.isNotEmpty() && account != SearchCatalog.revision(this)) connect(false)
        else if (myList && provider != null) showSaved()
    }

    override fun onPause() {
        resumed = false
        // Stops whatever content opening is in progress, so it cannot show a screen once paused.
        content.cancel()
        super.onPause()
    }

    /** Reload hook for cloud changes, ignored while paused or finishing. */
    fun cloudDataChanged() { if (resumed && !isFinishing) connect(false) }

    override fun onSaveInstanceState(state: Bundle) {
        // onCreate restores this before the watcher exists, so the restored text schedules no
        // search of its own.
        state.putString("query", field.text.toString())
        super.onSaveInstanceState(state)
    }

    override fun onDestroy() {
        // Bumped first, so any answer the worker posts before shutdown fails its ticket check.
        version++
        main.removeCallbacksAndMessages(null)
        queryJob?.cancel(true)
        // Stops catalogue progress callbacks, which would otherwise post searches for this screen.
        SearchCatalog.unsubscribe(this)
        posters?.close()
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(field.windowToken, 0)
    }

    private fun remember() {
        // Records the field's current text under the provider's identity and scope; nothing is
        // recorded before connect.
        provider?.let { SearchHistory(this, SeriesHistory.identity(it), scope).record(field.text.toString()) }
    }

    /** Loads the catalogue revision and the saved provider, then searches or lists My List. */
    private fun connect(force: Boolean) {
        // The connect ticket is kept apart from version; connect still bumps version, so a query
        // in flight when Refresh is pressed is dropped.
        val ticket = ++connectVersion
        version++
        worker.execute {
            // Both reads run on the worker; if either throws, the failure branch shows its
            // message.
            val loaded = runCatching { SearchCatalog.revision(this) to CredentialStore(this).load() }
            runOnUiThread {
                // Only the most recent connect is applied; an earlier one whose answer arrives
                // late is ignored.
                if (isDestroyed || ticket != connectVersion) return@runOnUiThread
                loaded.onFailure {
                    status.text = (it as? ProviderFailure)?.message ?: "Could not open the saved catalog. Use Refresh."
                }.onSuccess { (revision, saved) ->
                    if (saved == null || (revision.isEmpty() && !myList)) {
                        results.removeAllViews()
                        status.text = "Add your provider in Settings or restore your account library."
                        return@onSuccess
                    }
                    // Pages reset only when the revision changes, so reconnecting to the same
                    // catalogue keeps each kind's page.
                    if (account != revision) pages.clear()
                    account = revision
                    // An equal provider keeps its search source and poster loader; a different one
                    // gets new ones, with images at 320 and HTTP as the provider allows.
                    if (provider != saved) {
                        provider = saved; source = SearchSource(saved)
                        posters?.close(); posters = PosterLoader(saved.allowHttp, 320)
                    }
                    if (myList) { showSaved(); return@onSuccess }
                    // Catalogue progress reruns the search, at most once per 1.5 seconds.
                    SearchCatalog.subscribe(this, account) { main.removeCallbacks(search); main.postDelayed(search, 1_500) }
                    // The query runs at once on whatever the catalogue holds, and progress
                    // callbacks rerun it as more arrives.
                    SearchCatalog.request(this, account, saved, scope, force)
                    runQuery()
                }
            }
        }
    }

    private fun runQuery() {
        // Nothing to search in My List or before connect has set an account.
        if (isDestroyed || myList || account.isEmpty()) return
        main.removeCallbacks(search)
        val ticket = ++version
        val text = field.text.toString()
        // Text, pages and account are copied on the main thread, because the worker must not read
        // views or this mutable map.
        val snapshot = pages.toMap()
        val selected = account
        queryJob?.cancel(true)
        queryJob = worker.submit {
            val output = runCatching {
                // The revision is checked again on the worker; a provider that changed since
                // connect gives the message instead of results.
                if (SearchCatalog.revision(this) != selected) {
                    throw ProviderFailure("Your provider changed. Use Refresh to load the new account.")
                }
                val database = SearchCatalog.database(this)
                // A blank query lists the library by kind; Sport has no list of its own.
                if (text.isBlank() && scope != SearchScope.SPORT) scope.kinds.map { database.browse(selected, it, snapshot[it] ?: 0) }
                else database.query(selected, scope, text, snapshot)
            }
            runOnUiThread {
                // Dropped if any later edit, query, reconnect or destroy bumped version meanwhile.
                if (isDestroyed || ticket != version) return@runOnUiThread
                output.onSuccess { render(it, text) }.onFailure {
                    results.removeAllViews()
                    status.text = (it as? ProviderFailure)?.message ?: "Could not search the local catalog. Use Refresh."
                }
                // The catalogue line is refreshed after success and failure alike.
                catalogStatus.text = SearchCatalog.status(selected, scope)
            }
        }
    }

    private fun render(groups: List<SearchPage>, text: String) {
        results.removeAllViews()
        // A blank query lists titles, a typed one counts matches, as in "Movies · 12 matches".
        val noun = if (text.isBlank()) "titles" else "matches"
        // Kinds with no entries get no heading and no paging actions.
        groups.filter { it.total > 0 }.forEach { group ->
            val type = SearchRules.typeName(group.kind)
            results.addView(MobileChrome.label(this, "$type · ${group.total} $noun", 19f, true).apply {
                setPadding(0, dp(16), 0, dp(10))
            })
            // Changes only this kind's page and reruns, leaving other kinds where they were.
            fun move(title: String, target: Int) = results.addView(MobileChrome.action(this, title) {
                pages[group.kind] = target; runQuery()
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
            // Page 0 offers no Previous; page 2 offers a Previous that goes back to page 1.
            if (group.page > 0) move("‹ Previous $type", group.page - 1)
            group.entries.forEach { result ->
                results.addView(row(result.name, result.category.takeIf { it.any(Char::isLetter) }.orEmpty(), result.kind, result.image) { open(result) })
            }
            // Pages hold 30 entries, so with 75 in total pages 0 and 1 offer More.
            if ((group.page + 1) * 30 < group.total) move("More $type ›", group.page + 1)
        }
        // Cases are checked in order: a blank Sport query asks for a name even if its query
        // returned entries.
        val total = groups.sumOf { it.total }
        status.text = when {
            text.isBlank() && scope == SearchScope.SPORT -> "Enter a name to search your catalog."
            total > 0 -> "$total $noun · Grouped by content type"
            text.isBlank() -> "No titles yet. Use Refresh to load your catalogue."
            else -> "No matches for “${text.take(60)}”."
        }
    }

    private fun showSaved() {
        // Needs the provider set by connect; onResume calls this again to pick up changes made on
        // a details page.
        val saved = provider ?: return
        // Shares version with queries, so a later edit or reconnect drops this list.
        val ticket = ++version
        worker.execute {
            // A failed read counts as no saved shows, which shows the add hint.
            val shows = runCatching { SeriesHistory(this, SeriesHistory.identity(saved)).saved() }.getOrDefault(emptyList())
            runOnUiThread {
                if (isDestroyed || ticket != version) return@runOnUiThread
                results.removeAllViews()
                status.text = if (shows.isEmpty()) "Add a series from its details page to find it here."
                else "${shows.size} saved ${if (shows.size == 1) "show" else "shows"}"
                shows.forEach { show ->
                    results.addView(row(show.name, show.category, "series", show.image) {
                        content.open(SearchResult("series", show.id, show.id, show.name, show.image, "", show.category))
                    })
                }
            }
        }
    }

    private fun open(result: SearchResult) {
        // Records the query that led here before the title or channel opens.
        remember()
        if (result.kind == "movie" || result.kind == "series") { content.open(result); return }
        // Anything else is a live channel, played with all its stored variants.
        val selected = account
        worker.execute {
            val variants = runCatching {
                if (SearchCatalog.revision(this) != selected) emptyList()
                else SearchCatalog.database(this).variants(selected, result.key)
            }.getOrDefault(emptyList())
            runOnUiThread {
                // A lookup that ends after onPause starts no playback and leaves the status
                // untouched.
                if (!resumed || isDestroyed) return@runOnUiThread
                if (variants.isNotEmpty()) startActivity(PlaybackActivity.liveIntent(this, LogicalChannel(result.name, variants)))
                else status.text = "This channel changed. Use Refresh and try again."
            }
        }
    }

    private fun chooseCountry() {
        val selected = account
        worker.execute {
            // Countries of the current account only, with Sport scope passed as a flag; a failed
            // read offers an empty list.
            val countries = runCatching { SearchCatalog.database(this).liveCountries(listOf(selected), scope == SearchScope.SPORT) }.getOrDefault(emptyList())
            // A country choice recreates the screen so the filter applies everywhere.
            runOnUiThread { if (!isDestroyed) LiveCountryFilter(this).choose(this, countries) { recreate() } }
        }
    }

    private fun row(title: String, detail: String, kind: String, image: String, open: () -> Unit): View {
        val box = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; background = MobileChrome.surface(); isClickable = true; isFocusable = true
            contentDescription = "${SearchRules.typeName(kind)}: $title"
            setPadding(dp(10), dp(8), dp(12), dp(8)); setOnClickListener { open() }
        }
        val art = FrameLayout(this).apply { setBackgroundColor(0xFF10243D.toInt()) }
        // A dimmed symbol for the kind sits under the poster and shows wherever the image leaves
        // the frame empty.
        art.addView(SymbolView(this, when (kind) { "live" -> "Live TV"; "series" -> "TV Shows"; else -> "Movies" }).apply { alpha = 0.35f },
            FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER))
        val poster = ImageView(this).apply {
            // Channel logos are fitted whole; posters fill the frame.
            scaleType = if (kind == "live") ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        art.addView(poster, FrameLayout.LayoutParams(-1, -1))
        // Artwork goes through the search source first; with no source the loader gets an empty
        // string.
        posters?.load(poster, source?.safeArtwork(image).orEmpty())
        box.addView(art, LinearLayout.LayoutParams(dp(48), dp(66)))
        val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        text.addView(MobileChrome.label(this, title, 15f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        if (detail.isNotBlank()) text.addView(MobileChrome.label(this, detail, 12f).apply {
            setTextColor(MobileChrome.MUTED); maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(4), 0, 0)
        })
        box.addView(text, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(12) })
        // The row sets its own layout params, so callers add it without passing any.
        box.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
        return box
    }
}
