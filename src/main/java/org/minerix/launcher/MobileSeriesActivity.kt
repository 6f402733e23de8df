/*
 * Shows a series' details on a phone: details are fetched once on a background worker, then the
 * whole page is rebuilt on the UI thread whenever the season, page or saved state changes.
 * onCreate records the owner, profile, catalog revision and stored provider, then loads details
 * from a chosen source or falls back to a direct XtreamClient call. The fields details,
 * resumeOrigin, season and page are shared by render and play. play hands the chosen episode, its
 * successor and a resume position to SeriesEpisodeNavigation, and onStop and onDestroy cancel
 * pending work.
 */
package org.minerix.launcher

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import java.util.concurrent.Executors

class MobileSeriesActivity : Activity() {
    /**
     * A single thread runs the one details fetch; onDestroy shuts it down with shutdownNow, which
     * interrupts a fetch still in progress.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var posters: PosterLoader? = null
    private var provider: Provider? = null
    /**
     * Set only when the fallback XtreamClient path runs, so onDestroy cancels a client only in
     * that case.
     */
    private var client: XtreamClient? = null
    private var revision = ""
    private var details: SeriesDetails? = null
    private var resumeOrigin: SeriesResumeOrigin.Saved? = null
    /**
     * Holds a season number, not a spinner index; season 0 is labelled "Specials".
     */
    private var season = 0
    /**
     * Zero-based page within the current season, twelve episodes each, so page 2 shows the
     * season's 25th to 36th episodes.
     */
    private var page = 0
    private var detailOwner = ""
    private var detailProfile = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        detailOwner = ProviderLibraryOptions.owner(this)
        detailProfile = ProfileStore.activeId(this)
        revision = SearchCatalog.revision(this)
        // A failed credential load becomes null instead of an exception.
        provider = runCatching { CredentialStore(this).load() }.getOrNull()
        val body = MobileUi.page(this, intent.getStringExtra("name") ?: "TV Show")
        val status = MobileUi.text(this, "Loading episodes…"); body.addView(status)
        MobileUi.button(body, "Back") { finish() }
        // Without a provider nothing is fetched, and the screen keeps only the loading text and
        // the Back button.
        val saved = provider ?: return
        posters = PosterLoader(saved.allowHttp, 512)
        worker.execute {
            runCatching {
                val show = SeriesSummary(
                    intent.getStringExtra("id").orEmpty(),
                    intent.getStringExtra("name").orEmpty(),
                    intent.getStringExtra("image").orEmpty(),
                )
                // The chosen source is asked first; only when it returns null is a direct client
                // built and kept in client for cancellation.
                val result = SeriesProviderChoice.details(this, saved, show)
                    ?: XtreamClient(saved).also { client = it }.seriesDetails(show)
                // A failure while noting the series is swallowed so it cannot fail the whole load.
                runCatching { ContentSources.noteSeries(this, saved, result) }
                // Any exception thrown in this block becomes a failure outcome, which replaces the
                // status text with the unavailable message.
                result to SeriesResumeOrigin.load(this, intent, saved, result)
            }.also { outcome -> runOnUiThread { if (!isFinishing && !isDestroyed &&
                // Results are dropped once the catalog revision has changed.
                SearchCatalog.revision(this) == revision) outcome.onSuccess { (value, origin) ->
                details = value
                resumeOrigin = origin
                // Starts on the season of the first episode in list order, not the lowest season
                // number; 0 when there are no episodes.
                season = value.episodes.firstOrNull()?.item?.season ?: 0
                render()
                ContentSources.find(this, CatalogItem(value.summary.id, value.summary.name, "series")) {}
                } .onFailure { status.text = "Episodes are unavailable. Try again later." } } }
        }
    }

    /**
     * Creates a new page body on every call, so each season, page or My List change rebuilds all
     * views from the shared fields instead of updating them.
     */
    private fun render() {
        val show = details ?: return
        val body = MobileUi.page(this, show.summary.name)
        val artwork = show.backdrop.ifBlank { show.summary.image }
        if (artwork.isNotBlank()) {
            val image = ImageView(this)
            // A backdrop is cropped to fill the area, while a fallback poster is fitted whole.
            image.scaleType = if (show.backdrop.isBlank()) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            image.contentDescription = show.summary.name
            body.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, MobileUi.dp(this, 230)))
            // provider is non-null here because onCreate returns before starting the fetch when no
            // provider was loaded.
            posters?.load(image, SearchSource(provider!!).safeArtwork(artwork))
        }
        // Blank parts are dropped, so genre "Drama" with a blank release shows just "Drama".
        body.addView(MobileUi.text(this, listOf(show.genre, show.release).filter(String::isNotBlank).joinToString(" · "), 14f))
        body.addView(MobileUi.text(this, show.description.ifBlank { "Choose an available episode below." }))
        val active = provider!!
        val identity = SeriesHistory.identity(active)
        val store = SeriesHistory(this, identity)
        val progress = store.progress().firstOrNull { it.series.id == show.summary.id }
        val next = WatchRules.next(show, progress)
        // A usable saved resume origin takes precedence over Play and Resume; if it is unusable
        // and no next episode exists, no play button appears.
        val savedOrigin = resumeOrigin?.takeIf { SeriesResumeOrigin.usable(it, progress) }
        if (savedOrigin != null) MobileUi.button(
            body, SeriesResumeOrigin.label(savedOrigin)
        ) { SeriesResumeOrigin.play(this, savedOrigin, active, show) }
        else if (next != null)
            MobileUi.button(body, if (progress == null || progress.completed) "Play" else "Resume") { play(next) }
        val saved = store.saved().any { it.id == show.summary.id }
        MobileUi.button(body, if (saved) "Remove from My List" else "Add to My List") {
            // The list changes only after the membership check passes, and render then redraws the
            // button with its new label.
            if (Membership.require(this, PremiumFeature.MY_LIST)) {
                store.toggle(show.summary); render()
            }
        }
        if (ProviderLibraryOptions(this).combined) MobileUi.button(
            body, "Change Provider / Backups"
        ) { ContentSources.choose(this, CatalogItem(show.summary.id, show.summary.name, "series")) }
        // Seasons keep the order in which they first appear in the episode list, which sets the
        // spinner order.
        val seasons = show.episodes.map { it.item.season }.distinct()
        if (seasons.isEmpty()) { body.addView(MobileUi.text(this, "No episodes are available from the provider.")); return }
        body.addView(MobileUi.text(this, "Season", 18f))
        val selector = Spinner(this)
        val names = seasons.map { if (it == 0) "Specials" else "Season $it" }
        selector.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        // A season missing from the list gives indexOf -1, which is clamped to the first entry.
        selector.setSelection(seasons.indexOf(season).coerceAtLeast(0))
        body.addView(selector)
        selector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner reports its initial selection after layout; this equality check stops
                // that report from resetting the page and rendering again endlessly.
                if (this@MobileSeriesActivity.season != seasons[position]) {
                    this@MobileSeriesActivity.season = seasons[position]; page = 0; render()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        val watched = store.completedEpisodes()
        if (WatchedBadge.seriesComplete(show, watched))
            body.addView(MobileUi.text(this, "✓ All available episodes watched", 14f))
        val episodes = show.episodes.filter { it.item.season == season }
        // Episodes are shown twelve per page.
        episodes.drop(page * 12).take(12).forEach { episode ->
            val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL; row.gravity = Gravity.CENTER_VERTICAL
            row.background = MobileChrome.surface(); row.isFocusable = true; row.isClickable = true
            row.setPadding(12, 12, 12, 12)
            row.contentDescription = "Episode ${episode.item.episode}. ${episode.item.name}"
            // Tapping a row opens the episode info first, and playback starts only through its
            // callback.
            row.setOnClickListener { EpisodeInfo.show(this, episode) { play(episode) } }
            val artworkHost = android.widget.FrameLayout(this)
            val placeholder = SymbolView(this, "Play")
            artworkHost.addView(placeholder, android.widget.FrameLayout.LayoutParams(
                MobileUi.dp(this, 30), MobileUi.dp(this, 30), Gravity.CENTER
            ))
            val image = ImageView(this)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            // The image is added after the placeholder, so loaded artwork draws over the play
            // symbol.
            artworkHost.addView(image, android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
            row.addView(artworkHost, LinearLayout.LayoutParams(MobileUi.dp(this, 112), MobileUi.dp(this, 72)))
            posters?.load(image, SearchSource(active).safeArtwork(episode.item.image))
            val text = LinearLayout(this); text.orientation = LinearLayout.VERTICAL
            text.setPadding(MobileUi.dp(this, 12), 0, 0, 0)
            val name = MobileChrome.label(
                this, "${episode.item.episode}. ${episode.item.name}", 15f, true
            )
            name.maxLines = 2
            name.ellipsize = TextUtils.TruncateAt.END
            text.addView(name)
            text.addView(
                MobileChrome.label(
                    this,
                    listOf(if (watched.contains(episode.item.id)) "Watched" else "", episode.duration)
                        .filter(String::isNotBlank).joinToString(" · "),
                    12f
                ).apply { setTextColor(0xFFABC3DE.toInt()) }
            )
            if (episode.description.isNotBlank()) {
                val description = MobileChrome.label(this, episode.description, 12f)
                description.maxLines = 2
                description.ellipsize = TextUtils.TruncateAt.END
                description.setTextColor(0xFFABC3DE.toInt())
                text.addView(description)
            }
            row.addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            body.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = MobileUi.dp(this@MobileSeriesActivity, 10) })
        }
        if (page > 0) MobileUi.button(body, "Previous Episodes") { page--; render() }
        // With 30 episodes, page 1 checks 24 < 30 and shows More, while page 2 checks 36 < 30 and
        // hides it.
        if ((page + 1) * 12 < episodes.size) MobileUi.button(body, "More Episodes") { page++; render() }
    }

    /**
     * Returns without action when details, provider or history identity is missing; otherwise it
     * reads current progress, so the resume position reflects watching done since the page was
     * drawn.
     */
    private fun play(episode: SeriesEpisode) {
        val current = details ?: return
        val active = provider ?: return
        val identity = SeriesHistory.identity(active) ?: return
        val progress = SeriesHistory(this, identity).progress().firstOrNull { it.series.id == current.summary.id }
        SeriesEpisodeNavigation.open(
            this, identity, episode, EpisodeOrder.next(current.episodes, episode.item.id),
            WatchRules.resume(progress, episode.item.id),
            detailOwner, detailProfile)
    }

    /**
     * Cancels pending episode navigation and pauses content sources while the screen is not
     * visible.
     */
    override fun onStop() {
        SeriesEpisodeNavigation.cancel(this)
        ContentSources.pause(this)
        super.onStop()
    }

    /**
     * A result posted after this point is also ignored, because the UI callback checks
     * isDestroyed.
     */
    override fun onDestroy() {
        client?.cancel()
        worker.shutdownNow()
        posters?.close()
        super.onDestroy()
    }
}
