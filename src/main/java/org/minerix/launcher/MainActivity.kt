/*
 * The TV home and the launcher entry. onCreate sends an unfinished first run to SetupActivity and
 * a phone to MobileActivity, opens the last watched channel when the startup setting asks for it,
 * and otherwise shows the home: a GalaxyView backdrop whose artwork HomeArtwork decodes after the
 * first draw, the TvChrome bar, and four featured slots (two movies, two series) that
 * CombinedFeatured fills, first from the saved snapshot and then with live picks. Every stage is
 * checked against the scope, the provider version and two tickets (featureToken, request) before
 * it binds, and poster art loads once the titles' frame is drawn. The companion holds the stages
 * that the MainActivity$... function classes call. Extras and the update prompt wait for
 * HomeExtrasPolicy.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

class MainActivity : Activity() {
    /** The current home root; a draw listener for an older root does nothing. */
    internal var root: FrameLayout? = null
    /** Raised by every rebuild and by onDestroy. */
    internal var generation = 0
    internal var homeDrawn = false
    internal var firstDrawRegistration: ViewTreeObserver.OnDrawListener? = null
    internal var featuredArtSerial = 0
    internal var featuredArtRegistration: ViewTreeObserver.OnDrawListener? = null

    private val artwork = Artwork(this)
    private val decorations = HomeArtwork(artwork)
    private val posters = PosterLoader(true, 512)
    /** Reads the saved credentials that pick the single provider off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()
    private var featured: CombinedFeatured? = null
    /** Raised each time a featured loader starts or the screen goes away. */
    @Volatile private var featureToken = 0
    /** Raised each time new picks are asked for; the provider read and the load compare it. */
    @Volatile private var request = 0
    @Volatile private var resumed = false
    /** Raised for each card opened, so a late provider activation for an older tap is dropped. */
    @Volatile private var opening = 0
    /** True from a last-channel start until the home is shown again. */
    private var startupPending = false
    private var providers = emptyList<SavedProvider>()
    /** Scope and provider version the home was last built or loaded for; onResume compares them. */
    private var homeScope: CombinedPreviewScope? = null
    private var homeVersion = 0L
    private lateinit var status: TextView
    private var cards = emptyList<FrameLayout>()
    private var images = emptyList<ImageView>()
    private var titles = emptyList<TextView>()
    private var sources = emptyList<TextView>()
    /** The choice bound to each slot, read when a card is opened. */
    private var slots = MutableList<CombinedFeatureChoice?>(4) { null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SetupActivity.needed(this)) {
            startActivity(Intent(this, SetupActivity::class.java)); finish(); return
        }
        if (!DeviceForm.television(this)) {
            startActivity(Intent(this, MobileActivity::class.java)); finish(); return
        }
        // Only a launch from the launcher honours the startup choice, and only without a saved
        // channel does it stay on Home. The home is still built underneath.
        if (savedInstanceState == null && intent.action == Intent.ACTION_MAIN) {
            val settings = SettingsStore(this)
            if (settings.startup != StartupPreference.HOME && settings.lastChannel() != null) {
                startupPending = true
                startActivity(ProviderLibraryOptions.library(this, SearchScope.LIVE).putExtra("last", true))
            }
        }
        showHome()
        if (intent.getBooleanExtra("settings", false)) SettingsSidebar.show(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        startupPending = false
        // onResume, which follows, rebuilds the home when the profile or scope changed.
        if (intent.getBooleanExtra("settings", false)) SettingsSidebar.show(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from the last-channel start ends it.
        startupPending = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (root == null) return
        val scope = runCatching { FeaturedScope.capture(this) }.getOrNull()
        if (scope != homeScope) showHome()
        else if (scope != null && CloudDatabase.providerVersion(scope.owner) != homeVersion) reloadFeatured(false)
        if (homeDrawn) startHomeExtras()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        generation++; request++; featureToken++; opening++
        unregisterDraws()
        featured?.close(); featured = null
        decorations.close(); posters.close(); worker.shutdownNow()
        super.onDestroy()
    }

    /** Called after a sync changed UI data; the home reloads in place. */
    fun cloudDataChanged() { if (resumed && !isFinishing) refresh() }

    internal fun mayShowUpdatePrompt(): Boolean = HomeExtrasPolicy.allowed(
        resumed, homeDrawn, startupPending, SettingsStore(this).startup != StartupPreference.HOME,
    )

    /** Runs the deferred decorations once the home is drawn and the policy allows extras. */
    internal fun startHomeExtras() {
        if (!mayShowUpdatePrompt()) return
        decorations.start()
    }

    private fun refresh() {
        val scope = runCatching { FeaturedScope.capture(this) }.getOrNull()
        if (scope != homeScope) showHome() else reloadFeatured(false)
    }

    private fun showHome() = CataloguePerf.measure("ui.home") { showHomeMeasured() }

    private fun showHomeMeasured() {
        unregisterDraws()
        generation++
        homeDrawn = false
        homeScope = runCatching { FeaturedScope.capture(this) }.getOrNull()
        val frame = FrameLayout(this)
        val galaxy = GalaxyView(this, artwork, true)
        frame.addView(galaxy, FrameLayout.LayoutParams(-1, -1))
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(14), dp(24), dp(18))
        }
        column.addView(TvChrome(this, "Home", currentAction = { reloadFeatured(false) }), LinearLayout.LayoutParams(-1, dp(55)))
        column.addView(CinemaUi.label(this, "Featured", 23f, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        status = CinemaUi.label(this, "Opening your saved library…", 13f).apply {
            setTextColor(0xffaac0dc.toInt()); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(4), 0, dp(10))
        }
        column.addView(status, LinearLayout.LayoutParams(-1, -2))
        val row = LinearLayout(this)
        val built = (0 until 4).map(::slot)
        cards = built.map { it.card }; images = built.map { it.image }; titles = built.map { it.title }; sources = built.map { it.source }
        slots = MutableList(4) { null }
        cards.forEachIndexed { index, card ->
            row.addView(card, LinearLayout.LayoutParams(0, -1, 1f).apply { if (index < 3) rightMargin = dp(14) })
        }
        column.addView(row, LinearLayout.LayoutParams(-1, 0, 1f))
        frame.addView(column, FrameLayout.LayoutParams(-1, -1))
        root = frame
        setContentView(frame)
        // The wallpaper is bound now and decoded by start, after the first draw.
        decorations.begin()
        decorations.bind("galaxy.jpg", 1600, galaxy::wallpaper)
        afterHomeDraw(System.nanoTime(), frame)
        cards.first().requestFocus()
        reloadFeatured(true)
    }

    private class Slot(val card: FrameLayout, val image: ImageView, val title: TextView, val source: TextView)

    /** Slots 0 and 1 hold movies, 2 and 3 series. */
    private fun slot(index: Int): Slot {
        val card = CinemaUi.button(this, "", false) { open(index) }.apply { removeAllViews() }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(6), dp(6), dp(6), dp(8)) }
        val art = FrameLayout(this).apply { setBackgroundColor(0xFF10273F.toInt()) }
        art.addView(SymbolView(this, if (index < 2) "Movies" else "TV Shows").apply { alpha = 0.35f },
            FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER))
        val image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
        art.addView(image, FrameLayout.LayoutParams(-1, -1))
        content.addView(art, LinearLayout.LayoutParams(-1, 0, 1f))
        val title = CinemaUi.label(this, "", 16f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(2), dp(8), dp(2), 0) }
        content.addView(title, LinearLayout.LayoutParams(-1, -2))
        val source = CinemaUi.label(this, kindLabel(index), 12f).apply {
            setTextColor(0xffaac0dc.toInt()); maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(2), dp(3), dp(2), 0)
        }
        content.addView(source, LinearLayout.LayoutParams(-1, -2))
        card.addView(content, FrameLayout.LayoutParams(-1, -1))
        card.contentDescription = "Empty featured slot"
        return Slot(card, image, title, source)
    }

    private fun kindLabel(index: Int) = if (index < 2) "Movie" else "TV Show"

    /** Asks for new picks for the slots on screen. */
    private fun reloadFeatured(fresh: Boolean) {
        if (root == null || isDestroyed) return
        homeVersion = homeScope?.let { CloudDatabase.providerVersion(it.owner) } ?: 0L
        StartHomeWhenReady(
            this, fresh, Ref.BooleanRef(), Ref.LongRef().apply { element = System.nanoTime() }, Ref.ObjectRef(),
            Ref.LongRef(), Ref.BooleanRef(), ++request, Ref.ObjectRef(), cards, images, titles, sources, slots,
        ).invoke()
    }

    /** Combined mode features every selected provider, otherwise only the one saved on this device. */
    private fun homeProviders(all: List<SavedProvider>): List<SavedProvider> {
        val options = ProviderLibraryOptions(this)
        if (options.combined) return all.filter { it.key in options.selected() }
        val saved = CredentialStore(this).load() ?: return emptyList()
        return all.filter { it.key == SeriesHistory.identity(saved) }.take(1)
    }

    private fun bindFeatured(values: List<CombinedFeatureChoice?>, cards: List<Any?>, images: List<Any?>, titles: List<Any?>, sources: List<Any?>, slots: List<Any?>) {
        @Suppress("UNCHECKED_CAST") val bound = slots as MutableList<CombinedFeatureChoice?>
        for (index in 0 until 4) {
            val choice = values.getOrNull(index)
            // Another title's poster must not stay up while the new one waits for its frame.
            if (bound[index]?.item != choice?.item) posters.load(images[index] as ImageView, "")
            bound[index] = choice
            (titles[index] as TextView).text = choice?.item?.name.orEmpty()
            (sources[index] as TextView).text = listOfNotNull(kindLabel(index), choice?.source?.takeIf(String::isNotBlank)).joinToString(" · ")
            (cards[index] as View).contentDescription = choice?.let { "${SearchRules.typeName(it.item.kind)}: ${it.item.name}" } ?: "Empty featured slot"
        }
    }

    private fun loadPosters(images: List<Any?>, slots: List<Any?>) {
        slots.forEachIndexed { index, choice -> posters.load(images[index] as ImageView, (choice as CombinedFeatureChoice?)?.item?.image.orEmpty()) }
    }

    private fun featuredStatus(slots: List<Any?>, finished: Boolean) {
        status.text = when {
            slots.any { it != null } -> "${providers.size} saved ${if (providers.size == 1) "provider" else "providers"} · Select a title to open its details"
            providers.isEmpty() -> "No provider yet. Open Settings (top right), then IPTV Providers to add one, or Account & Premium to sign in and restore your library."
            finished -> "No featured titles yet. Select Home to check your providers again."
            else -> "Finding featured titles…"
        }
    }

    /** Opens the slot's title, after making its provider the active one in combined mode. */
    private fun open(index: Int) {
        val choice = slots.getOrNull(index) ?: return
        if (!resumed) return
        val ticket = ++opening
        val item = choice.item
        val combined = ProviderLibraryOptions(this).combined
        fun launch() {
            val target = if (item.kind == "movie") MovieDetailsActivity.intent(this, item)
            else Intent(this, SeriesActivity::class.java).putExtra("series_id", item.id).putExtra("name", item.name)
            if (item.kind == "series" && combined) {
                SeriesResumeOrigin.attach(target, ProviderLibraryRules.reference(choice.providerKey, "series", item.id), item.name)
            }
            startActivity(target)
        }
        if (!combined) { launch(); return }
        CloudSync.activateProviderWhen(this, choice.providerKey, ProviderLibraryOptions.owner(this),
            allowed = { resumed && !isDestroyed && ticket == opening }) { saved, reason ->
            if (!resumed || isFinishing || isDestroyed || ticket != opening) return@activateProviderWhen
            if (reason != null || saved == null) status.text = reason ?: "Provider unavailable." else launch()
        }
    }

    private fun afterHomeDraw(started: Long, target: FrameLayout) {
        firstDrawRegistration?.let { target.viewTreeObserver.takeIf { it.isAlive }?.removeOnDrawListener(it) }
        firstDrawRegistration = HomeDrawListener(started, target, this, generation)
            .also { target.viewTreeObserver.addOnDrawListener(it) }
    }

    private fun afterFeaturedDraw(target: FrameLayout, valid: () -> Boolean, work: () -> Unit) {
        featuredArtRegistration?.let { target.viewTreeObserver.takeIf { it.isAlive }?.removeOnDrawListener(it) }
        featuredArtRegistration = FeaturedDrawListener(target, ++featuredArtSerial, this, valid, work)
            .also { target.viewTreeObserver.addOnDrawListener(it) }
    }

    private fun unregisterDraws() {
        val observer = root?.viewTreeObserver?.takeIf { it.isAlive }
        listOfNotNull(firstDrawRegistration, featuredArtRegistration).forEach { observer?.removeOnDrawListener(it) }
        firstDrawRegistration = null; featuredArtRegistration = null
    }

    private fun dp(value: Int) = TvUi.dp(this, value)

    companion object {
        /**
         * Reads the home's providers once, then starts the featured loader: the saved snapshot
         * first on a fresh home, then the live picks. Returns true once the loader has started.
         */
        internal fun startHomeWhenReady(
            activity: MainActivity, fresh: Boolean, asked: Ref.BooleanRef, started: Ref.LongRef,
            entries: Ref.ObjectRef<Any?>, version: Ref.LongRef, loaded: Ref.BooleanRef, request: Int,
            pending: Ref.ObjectRef<Any?>, cards: List<Any?>, images: List<Any?>, titles: List<Any?>,
            sources: List<Any?>, slots: List<Any?>,
        ): Boolean {
            if (activity.isDestroyed || request != activity.request) return false
            val owner = ProviderLibraryOptions.owner(activity)
            @Suppress("UNCHECKED_CAST") val providers = entries.element as List<SavedProvider>?
            // A list read before the providers changed is read again.
            if (providers == null || version.element != CloudDatabase.providerVersion(owner)) {
                if (asked.element && providers == null) return false
                asked.element = true
                entries.element = null
                version.element = CloudDatabase.providerVersion(owner)
                CloudSync.availableProvidersWhen(activity, { !activity.isDestroyed && request == activity.request }) { all ->
                    activity.worker.execute {
                        val chosen = runCatching { activity.homeProviders(all) }.getOrDefault(emptyList())
                        activity.runOnUiThread {
                            entries.element = chosen
                            startHomeWhenReady(activity, fresh, asked, started, entries, version, loaded, request, pending, cards, images, titles, sources, slots)
                        }
                    }
                }
                return false
            }
            CataloguePerf.sample("home.providers", System.nanoTime() - started.element)
            activity.providers = providers
            val captured = runCatching { FeaturedScope.capture(activity) }.getOrNull() ?: return false
            val current = CloudDatabase.providerVersion(captured.owner)
            val token = ++activity.featureToken
            activity.featured?.close()
            val featured = CombinedFeatured(activity.applicationContext).also { activity.featured = it }
            // Set once live picks are shown, so a late snapshot never replaces them.
            val real = Ref.BooleanRef()
            if (fresh && activity.homeDrawn) featured.preview(captured,
                ApplyPreviewItems(captured, activity, current, token, request, pending, cards, images, titles, sources, slots, real)::invoke)
            else if (fresh) featured.preview(captured,
                ApplyPreviewItemsLater(captured, activity, current, token, request, pending, cards, images, titles, sources, slots, real)::invoke)
            featured.load(
                providers,
                RetryStaleLoad(loaded, activity, token, request),
                {
                    loaded.element = true
                    if (stageValid(captured, activity, current, token, request)) activity.featuredStatus(slots, true)
                },
                ApplyFeaturedItems(featured, captured, activity, current, token, request, real, loaded, pending, cards, images, titles, sources, slots)::invoke,
            )
            return true
        }

        /** Shows the saved snapshot, blanked and labelled, until live picks arrive. */
        internal fun applyPreviewItems(
            scope: CombinedPreviewScope, activity: MainActivity, version: Long, featureToken: Int, request: Int,
            pending: Ref.ObjectRef<Any?>, cards: List<Any?>, images: List<Any?>, titles: List<Any?>,
            sources: List<Any?>, slots: List<Any?>, real: Ref.BooleanRef, items: List<Any?>,
        ) {
            if (real.element || !stageValid(scope, activity, version, featureToken, request)) return
            pending.element = null
            @Suppress("UNCHECKED_CAST")
            activity.bindFeatured(FeaturedSnapshotCodec.display(items as List<CombinedFeatureChoice?>), cards, images, titles, sources, slots)
            activity.status.text = "Saved library · Checking saved providers…"
            activity.afterFeaturedDraw(cards.first() as FrameLayout, PreviewStageValid(scope, activity, version, featureToken, request)) {
                CataloguePerf.event("home.snapshot.preview.drawn")
            }
        }

        /** Keeps a snapshot that arrives before the home's first frame until after that frame. */
        internal fun applyPreviewItemsLater(
            scope: CombinedPreviewScope, activity: MainActivity, version: Long, featureToken: Int, request: Int,
            pending: Ref.ObjectRef<Any?>, cards: List<Any?>, images: List<Any?>, titles: List<Any?>,
            sources: List<Any?>, slots: List<Any?>, real: Ref.BooleanRef, items: List<Any?>,
        ) {
            pending.element = items
            activity.root?.post {
                if (pending.element === items) applyPreviewItems(scope, activity, version, featureToken, request, pending, cards, images, titles, sources, slots, real, items)
            }
        }

        /** Binds each partial and complete set of picks; posters follow after the titles' frame. */
        internal fun applyFeaturedItems(
            featured: CombinedFeatured, scope: CombinedPreviewScope, activity: MainActivity, version: Long,
            featureToken: Int, request: Int, real: Ref.BooleanRef, loaded: Ref.BooleanRef, pending: Ref.ObjectRef<Any?>,
            cards: List<Any?>, images: List<Any?>, titles: List<Any?>, sources: List<Any?>, slots: List<Any?>, items: List<Any?>,
        ) {
            if (featured !== activity.featured || !stageValid(scope, activity, version, featureToken, request)) {
                retryStaleLoad(loaded, activity, featureToken, request)
                return
            }
            pending.element = null
            real.element = true
            @Suppress("UNCHECKED_CAST")
            activity.bindFeatured(items as List<CombinedFeatureChoice?>, cards, images, titles, sources, slots)
            activity.featuredStatus(slots, loaded.element)
            activity.afterFeaturedDraw(cards.first() as FrameLayout, FeaturedStageValid(scope, activity, version, featureToken, request)) {
                activity.loadPosters(images, slots)
            }
        }

        /** A stage binds only while the screen, its tickets, the scope and the provider version stand. */
        internal fun stageValid(captured: CombinedPreviewScope, activity: MainActivity, version: Long, featureToken: Int, request: Int): Boolean =
            !activity.isDestroyed && featureToken == activity.featureToken && request == activity.request && runCatching {
                FeaturedScope.capture(activity) == captured && CloudDatabase.providerVersion(captured.owner) == version
            }.getOrDefault(false)

        /** A load that went stale before it finished is asked for again, once per load. */
        internal fun retryStaleLoad(loaded: Ref.BooleanRef, activity: MainActivity, featureToken: Int, request: Int) {
            if (activity.isDestroyed || activity.isFinishing || loaded.element || featureToken != activity.featureToken || request != activity.request) return
            loaded.element = true
            activity.refresh()
        }
    }
}
