/*
 * Builds the phone home screen: a hero carousel, Continue Watching and Discover shelves, a Watch
 * Together card and account buttons, all refilled from saved providers when the screen resumes or
 * cloud data changes. load asks CloudSync for providers, then builds progress lists on a single
 * background worker and posts them to the UI thread. Each async stage keeps its result only if the
 * screen is still resumed, its captured ticket is current and the profile scope has not changed.
 * Featured picks come from a separate CombinedFeatured loader, guarded by its own generation
 * counter and limited to one reload a minute, while pausing bumps the ticket so in-flight results
 * are discarded.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors

@Suppress("DEPRECATION")
class MobileActivity : Activity() {
    private lateinit var posters: PosterLoader
    private lateinit var hero: MobileHero
    private lateinit var movieShelf: MobileShelf
    private lateinit var seriesShelf: MobileShelf
    private lateinit var resumeMovies: MobileShelf
    private lateinit var resumeSeries: MobileShelf
    private lateinit var status: TextView
    private lateinit var profile: Button
    /**
     * Featured loader currently running or finished; each new one closes the previous one before
     * replacing it.
     */
    private var featured: CombinedFeatured? = null
    /**
     * elapsedRealtime when featured picks were last requested; zero forces the next load to fetch
     * them again.
     */
    private var featuredAt = 0L
    /**
     * Bumped whenever featured results must be ignored, so a callback from a replaced or closed
     * loader sees a stale number and does nothing.
     */
    private var featuredGeneration = 0

    private lateinit var content: MobileContent
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var page: MobilePage
    /**
     * Providers from the last successful load, read lazily by content through the supplier passed
     * at creation.
     */
    private var entries = emptyList<SavedProvider>()
    /**
     * Profile scope key the shelves were last filled for, compared with MobileScope.key to detect
     * a profile switch.
     */
    private var scope = ""
    private var resumed = false
    /**
     * Bumped by every load and every pause; background stages capture it and drop their result
     * once it has moved on.
     */
    private var ticket = 0
    private val watchPresence by lazy { MirrorPresenceUi(this) }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        posters = PosterLoader(true, 512)
        page = MobileChrome.page(this, "", "Home")
        hero = MobileHero(this, posters, watchPresence)
        // Both lambdas are evaluated at call time, so content always sees the latest entries and
        // treats itself as active only while resumed in an unchanged scope.
        content = MobileContent(this, { entries }) { resumed && scope == MobileScope.key(this) }
        page.body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, MobileChrome.dp(this@MobileActivity, 12))
            addView(MobileChrome.label(this@MobileActivity,
                "YOUR NEXT GREAT ESCAPE", 11f, true).apply {
                setTextColor(0xFF70DEFF.toInt())
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // The label shows the active profile name and is rewritten on every load, so a change
            // made in ProfilesActivity appears when the screen resumes.
            profile = MobileChrome.action(this@MobileActivity,
                ProfileStore(this@MobileActivity).active().name) {
                startActivity(Intent(this@MobileActivity, ProfilesActivity::class.java))
            }
            addView(profile)
        })
        page.body.addView(hero, LinearLayout.LayoutParams(-1,
            MobileChrome.dp(this, 340)))
        val watchCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Starts hidden; watchPresence takes over the card and decides when it is shown.
            visibility = View.GONE
        }
        page.body.addView(watchCard)
        watchPresence.attachCard(watchCard)
        status = MobileChrome.label(this, "Opening your saved library…", 12f).apply {
            setTextColor(0xFFABC3DE.toInt()); setPadding(0, MobileChrome.dp(this@MobileActivity, 10), 0, 0)
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }
        page.body.addView(status)

        page.section("Continue Watching", "Manage") {
            startActivity(Intent(this, ViewingHistoryActivity::class.java))
        }
        resumeMovies = MobileShelf(this, page, posters, presence = watchPresence)
        resumeSeries = MobileShelf(this, page, posters, presence = watchPresence)
        // Resume shelves stay hidden until load finds unfinished movies or episodes.
        resumeMovies.viewport.visibility = View.GONE
        resumeSeries.viewport.visibility = View.GONE

        page.section("Discover Movies", "See all") {
            MobileChrome.navigate(this, "Movies")
        }
        movieShelf = MobileShelf(this, page, posters, presence = watchPresence)
        page.section("Discover TV Shows", "See all") {
            MobileChrome.navigate(this, "TV Shows")
        }
        seriesShelf = MobileShelf(this, page, posters, presence = watchPresence)

        page.section("Your TV. In your hand.")
        page.body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = MobileChrome.surface()
            setPadding(MobileChrome.dp(this@MobileActivity, 16),
                MobileChrome.dp(this@MobileActivity, 16),
                MobileChrome.dp(this@MobileActivity, 16),
                MobileChrome.dp(this@MobileActivity, 16))
            addView(MobileChrome.label(this@MobileActivity,
                "Watch Together", 20f, true))
            addView(MobileChrome.label(this@MobileActivity,
                "Join your TV on the same home Wi-Fi. A shared session uses one provider connection; independent playback uses another.",
                14f).apply {
                setTextColor(0xFFABC3DE.toInt()); setPadding(0, 12, 0, 18)
            })
            addView(MobileChrome.action(this@MobileActivity,
                "Connect to My TV", true) {
                startActivity(Intent(this@MobileActivity,
                    MirrorClientActivity::class.java).putExtra("saved_tv", true))
            })
            addView(MobileChrome.action(this@MobileActivity,
                "Pairing options") {
                MobileChrome.connect(this@MobileActivity)
            }, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = MobileChrome.dp(this@MobileActivity, 8)
            })
        })

        page.section("Your account & library")
        page.body.addView(MobileChrome.action(this, "Account & Premium") {
            startActivity(Intent(this, AccountActivity::class.java))
        }, LinearLayout.LayoutParams(-1, -2))
        page.body.addView(MobileChrome.action(this, "Cloud Sync & Backups") {
            startActivity(Intent(this, CloudSettingsActivity::class.java))
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = MobileChrome.dp(this@MobileActivity, 8)
        })
        page.body.addView(MobileChrome.action(this, "Refresh & Sync") {
            // Clearing featuredAt and the cache makes the following load fetch featured picks
            // again instead of waiting for the one-minute window.
            featuredAt = 0L
            CombinedFeatured.clearCache()
            CloudSync.refresh(this)
            load()
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = MobileChrome.dp(this@MobileActivity, 8)
        })
    }

    override fun onStart() { super.onStart()
        // Subscribed in onStart and released in onStop; the callback writes only while resumed,
        // because status may not exist yet and a paused screen should not change.
        CloudSync.subscribe(this) { if (::status.isInitialized && !isFinishing && resumed)
            status.text = CloudSync.state.message }
    }
    override fun onResume() { super.onResume()
        resumed = true
        watchPresence.foreground(true)
        hero.foreground(true)
        // Every resume reloads shelves, so returning from history, settings or profile screens
        // shows current data.
        Membership.refreshAsync(this)
        load() }
    override fun onPause() {
        watchPresence.foreground(false)
        // Incrementing ticket makes any pending load result stale, and content.cancel stops work
        // that content started.
        resumed = false; ticket++; content.cancel()
        hero.foreground(false); super.onPause() }
    override fun onStop() { CloudSync.unsubscribe(this); super.onStop() }
    /**
     * Reload hook for cloud changes, ignored while paused or finishing.
     */
    fun cloudDataChanged() { if (resumed && !isFinishing) load() }

    private fun load() {
        // Nothing loads while paused; onResume calls load again.
        if (!resumed) return
        val expectedScope = MobileScope.key(this)
        // On a profile switch every shelf and the hero are emptied and the featured loader is
        // dropped, so cards from the old scope never stay on screen while new data loads.
        if (scope != expectedScope) {
            scope = expectedScope
            featuredAt = 0L
            featuredGeneration++
            featured?.close()
            featured = null
            hero.bind(emptyList())
            movieShelf.bind(emptyList())
            seriesShelf.bind(emptyList())
            resumeMovies.bind(emptyList())
            resumeSeries.bind(emptyList())
        }
        // Captured so both the provider callback and the worker result can be checked against
        // later loads or pauses.
        val generation = ++ticket
        profile.text = ProfileStore(this).active().name
        CloudSync.availableProviders(this) { all ->
            if (resumed && generation == ticket && expectedScope == MobileScope.key(this))
                worker.execute {
            runCatching {
                val preference = ProviderLibraryOptions(this)
                val saved = CredentialStore(this).load()
                // Combined mode keeps every selected provider; otherwise only the provider
                // matching the saved credentials' identity, at most one, and none when nothing is
                // saved.
                val sources = if (preference.combined) all.filter { it.key in preference.selected() }
                else all.filter { saved != null && it.key == SeriesHistory.identity(saved) }.take(1)
                val language = LanguageFilter(this)
                val movies = when {
                    preference.combined -> CombinedHistory.movies(this, sources)
                    saved != null -> MovieHistory(
                        this, SeriesHistory.identity(saved)).progress()
                    else -> emptyList()
                }.filterNot { it.completed || !language.accepts(it.item.name) }
                    .take(10)
                val shows = when {
                    preference.combined -> CombinedHistory.series(this, sources)
                    saved != null -> SeriesHistory(
                        this, SeriesHistory.identity(saved)).progress()
                    else -> emptyList()
                }.filterNot { it.hidden || !language.accepts(it.series.name) }
                    .take(10)
                Triple(sources, movies, shows)
            }.also { result -> runOnUiThread {
                // Checked again because a pause, a newer load or a profile switch may have
                // happened while the worker ran.
                if (!resumed || generation != ticket || expectedScope != MobileScope.key(this)) return@runOnUiThread
                result.onSuccess {
                    val (sources, movies, shows) = it
                    entries = sources
                    val unified = ProviderLibraryOptions(this).combined
                    // Resolves artwork through the owning provider's SearchSource, giving an empty
                    // string when that provider is not among the sources.
                    fun artwork(key:String, value:String?) =
                        sources.find { it.key == key }?.provider
                            ?.let { SearchSource(it).safeArtwork(value.orEmpty()) }.orEmpty()
                    resumeMovies.viewport.visibility = if (movies.isEmpty())
                        View.GONE else View.VISIBLE
                    resumeSeries.viewport.visibility = if (shows.isEmpty())
                        View.GONE else View.VISIBLE
                    resumeMovies.bind(movies.map { progress ->
                        val ownerKey = if (unified)
                            progress.item.id.substringBefore(':')
                        else sources.firstOrNull()?.key.orEmpty()
                        val item = SearchResult("movie",
                            progress.item.id.substringAfterLast(':'),
                            progress.item.id.substringAfterLast(':'),
                            progress.item.name, progress.item.image,
                            progress.item.extension, "", ownerKey)
                        MobileCard(ownerKey + ":movie:" + item.id, item.name,
                            artwork(ownerKey, item.image), "movie",
                            "${progress.position / 60_000} min watched",
                            progress.position, progress.duration) { content.open(item, true) }
                    })
                    resumeSeries.bind(shows.map { progress ->
                        val ownerKey = if (unified)
                            progress.series.id.substringBefore(':')
                        else sources.firstOrNull()?.key.orEmpty()
                        // Card keys combine owner, kind and id so the same episode id from two
                        // providers stays distinct.
                        MobileCard(ownerKey + ":episode:" + progress.episode.id,
                            progress.series.name,
                            artwork(ownerKey, progress.series.image), "series",
                            "S${progress.episode.season} · E${progress.episode.episode}",
                            progress.position, progress.duration) { content.episode(progress) }
                    })
                    // Message order: no providers first, then no progress, otherwise a count such
                    // as "2 saved providers".
                    status.text = if (sources.isEmpty())
                        "Add a provider in Settings, sign in to restore your library, or connect to your TV."
                    else if (movies.isEmpty() && shows.isEmpty())
                        "Start a movie or episode to build your Continue Watching list."
                    else "${sources.size} saved ${if (sources.size == 1) "provider" else "providers"} · Your viewing, continued"
                    // Featured picks are reloaded at most once a minute.
                    run {
                        // Reloads when never fetched or when the elapsed time falls outside
                        // 0..60000 ms: 45000 skips, 61000 reloads, and a negative difference also
                        // reloads.
                        if (sources.isNotEmpty() &&
                            (featuredAt == 0L ||
                                SystemClock.elapsedRealtime() - featuredAt
                                    !in 0..60_000L)) {
                        // Claiming a new generation before closing the old loader makes any late
                        // callback from it stale.
                        val currentFeatured = ++featuredGeneration
                        featuredAt = SystemClock.elapsedRealtime()
                        featured?.close()
                        featured = CombinedFeatured(applicationContext).also { loader ->
                            loader.load(sources) { choices ->
                                if (resumed && !isFinishing && !isDestroyed &&
                                    currentFeatured == featuredGeneration &&
                                    expectedScope == MobileScope.key(this))
                                    // Null choices are skipped; the hero gets every card, and the
                                    // Discover shelves split them by kind into movie and series.
                                    choices.filterNotNull().map { choice ->
                                        val item = choice.item
                                        val result = SearchResult(item.kind, item.id,
                                            item.id, item.name, item.image,
                                            item.extension, "", choice.providerKey)
                                        MobileCard(choice.providerKey + ":" + item.kind +
                                            ":" + item.id, item.name, item.image,
                                            item.kind) { content.open(result) }
                                    }.also { cards ->
                                        hero.bind(cards)
                                        movieShelf.bind(cards.filter { it.kind == "movie" })
                                        seriesShelf.bind(cards.filter { it.kind == "series" })
                                    }
                                else if (currentFeatured == featuredGeneration) featuredAt = 0L
                            }
                        }
                        }
                    }
                }
                result.onFailure {
                    // Failure changes only the status text; shelves keep the cards from the
                    // previous successful load.
                    status.text = "Your local library is kept. Refresh to try again."
                }
            }
            } }
        }
    }

    /**
     * Bumping featuredGeneration before closing the loader keeps late featured callbacks from
     * binding views, and shutdownNow stops the worker's pending load.
     */
    override fun onDestroy() { watchPresence.close(); featuredGeneration++
        featured?.close(); hero.close(); posters.close(); worker.shutdownNow(); super.onDestroy() }
}
