/*
 * Shows one movie's detail page, building a CatalogItem from intent extras, then rendering at once
 * from a shared cache or loading metadata on a single background thread and rendering again on the
 * UI thread. render() rebuilds the whole page on every call and reads watch progress to choose
 * between Resume and Play. The catalog revision captured in onCreate guards the fetch callback,
 * the play buttons and onResume, so nothing from an older revision is shown or played.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

class MovieDetailsActivity : Activity() {

    // Process-lifetime only. A revision change forces a fresh request rather than revealing older content.
    companion object {
        /**
         * Insertion-ordered, so keys.first() is the oldest entry. It is shared by every instance,
         * which is why each access synchronizes on it.
         */
        private val cache = LinkedHashMap<String, MovieInfo>()
        fun intent(context: Context, item: CatalogItem): Intent = PlaybackActivity.catalogIntent(context, item)
            .setClass(context, MovieDetailsActivity::class.java)
    }

    private lateinit var item: CatalogItem
    private var client: XtreamClient? = null
    private var posters: PosterLoader? = null
    private val worker = Executors.newSingleThreadExecutor()
    private var info: MovieInfo? = null
    private var revision = ""
    private var resumedOnce = false
    override fun onCreate(state: Bundle?) {
        super.onCreate(state); item = CatalogItem(intent.getStringExtra("id") ?: "", intent.getStringExtra("name") ?: "",
            "movie", intent.getStringExtra("episode_image") ?: "", intent.getStringExtra("extension") ?: "mp4")
        revision = SearchCatalog.revision(this)
        val config = runCatching { CredentialStore(this).load() }.getOrNull()
        // Missing credentials or an id that is not purely digits closes the screen before any
        // rendering or network work.
        if (config == null || !item.id.matches(Regex("[0-9]+"))) { finish(); return }
        posters = PosterLoader(config.allowHttp, 640)
        // Prefixing the revision, for example "r2:123", means entries stored under an older
        // revision are never looked up again.
        val key = "$revision:${item.id}"
        info = synchronized(cache) { cache[key] }
        render()
        if (info == null) {
            worker.execute {
                // The client is kept so onDestroy can cancel a request that is still running.
                val result = runCatching { XtreamClient(config).also { client = it }.subtitleMetadata(item.id, false).also {
                    runCatching { ContentSources.note(this, config, item, it) }
                }.let { MovieInfo.parse(it) } }
                runOnUiThread {
                    // The request can finish after the screen has closed or the catalog has
                    // changed. In either case the result is dropped.
                    if (isFinishing || isDestroyed || revision != SearchCatalog.revision(this)) return@runOnUiThread
                    // Any failure falls back to a placeholder. It is not cached, so opening the
                    // movie again retries the request.
                    info = result.getOrNull() ?: MovieInfo("Your provider has not supplied a description, or it is " +
                        "temporarily unavailable.", "", "", "", "")
                    // Only one entry is added per load, so the loop removes at most the oldest
                    // entry. The 17th insert brings the size back to 16.
                    if (result.isSuccess) synchronized(cache) { cache[key] = info!!; while (cache.size > 16) cache.remove(cache.keys.first()) }
                    render()
                    if (result.isSuccess) ContentSources.find(this, item) {}
                }
            }
        }
    }

    private fun render() {
        val root = MobileUi.page(this, item.name); val config = runCatching { CredentialStore(this).load() }.getOrNull() ?: return
        // Artwork from the fetched info wins when it is non-blank. Otherwise the image passed in
        // the intent is used.
        val art = info?.image?.ifBlank { null } ?: item.image
        val poster = SearchSource(config).safeArtwork(art).ifBlank { item.image }
        val playbackItem = item.copy(image = poster)
        if (art.isNotBlank()) { val image = ImageView(this); image.scaleType = ImageView.ScaleType.FIT_CENTER
            posters?.load(image, SearchSource(config).safeArtwork(art),
                SearchSource(config).safeArtwork(item.image))
            root.addView(image, LinearLayout.LayoutParams(-1, MobileUi.dp(this, if (DeviceForm.television(this)) 180 else 220))) }
        root.addView(MobileUi.text(this, info?.metadata ?: "", 14f))
        // A null info means the load is still running. A blank plot means the provider returned no
        // text.
        val synopsis = info?.plot?.ifBlank { "Your provider has not supplied a description." } ?: "Loading movie information…"
        root.addView(MobileUi.text(this, synopsis).apply { if (DeviceForm.television(context)) { maxLines = 4; ellipsize = TextUtils.TruncateAt.END } })
        val history = MovieHistory(this, SeriesHistory.identity(config))
        val saved = history.progress().firstOrNull { it.item.id == item.id && !it.completed }
        // Positions are in milliseconds and divided down to whole minutes, so 1,830,000 ms shows
        // "Resume · 30 min".
        val mainActionLabel = saved?.let { "Resume · ${it.position / 60_000} min" } ?: "Play Movie"
        val primaryAction = MobileUi.button(root, mainActionLabel) {
            // Progress is read again at click time because it may have changed since the page was
            // built.
            val latest = history.progress().firstOrNull { it.item.id == item.id && !it.completed }
            if (revision == SearchCatalog.revision(this)) startActivity(PlaybackActivity.catalogIntent(this, playbackItem).putExtra("resume_position", latest?.position ?: 0L))
        }
        if (ProviderLibraryOptions(this).combined) MobileUi.button(root, "Change Provider / Backups") { ContentSources.choose(this, item) }
        if (saved != null) {
            MobileUi.button(root, "Play from Beginning") {
                if (revision == SearchCatalog.revision(this)) startActivity(PlaybackActivity.catalogIntent(this, playbackItem).putExtra("resume_position", 0L))
            }
            // render() is called again so the resume buttons disappear once the entry is removed.
            MobileUi.button(root, "Remove from Continue Watching") { history.remove(item.id); render() }
        }
        // On TV the synopsis is truncated, so the full text is offered in a dialog.
        if (DeviceForm.television(this) && info != null) MobileUi.button(root, "Full Description") {
            val body = MobileUi.text(this, synopsis).apply { setPadding(32, 16, 32, 16) }
            AlertDialog.Builder(this).setTitle(item.name).setView(ScrollView(this).apply { addView(body) })
                .setPositiveButton("Close", null).show()
        }
        info?.let {
            if (it.director.isNotBlank()) root.addView(MobileUi.text(this, "Director: ${it.director}", 14f))
            if (it.cast.isNotBlank()) root.addView(MobileUi.text(this, "Cast: ${it.cast}", 14f))
        }
        MobileUi.button(root, "Back") { finish() }; if (DeviceForm.television(this)) primaryAction.requestFocus()
    }

    override fun onResume() { super.onResume()
        if (isFinishing) return
        // The first resume follows onCreate, which has already rendered, so it only sets the flag.
        // Later resumes re-render to pick up changed progress.
        if (revision != SearchCatalog.revision(this)) finish() else if (resumedOnce) render() else resumedOnce = true }
    override fun onStop() { ContentSources.pause(this); super.onStop() }

    /**
     * Cancelling the client and stopping the worker prevents a late result from reaching a
     * destroyed activity.
     */
    override fun onDestroy() { client?.cancel(); worker.shutdownNow(); posters?.close(); super.onDestroy() }
}
