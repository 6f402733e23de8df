/*
 * Finds subtitles on SubDL for the video that is already playing and draws them on a separate
 * SubtitleView, while the player's own text tracks are switched off. find() checks for an API key,
 * may read title identifiers from the provider once and store them as intent extras, then shows a
 * search form. The search goes through a title list, a release list and, for episodes, a file
 * choice. download() and attach() then fetch or read the cached document and parse it. All slow
 * work runs through job() on one background thread, with results posted to the main looper. A
 * shared generation counter discards results that have gone stale, and a 100 ms tick repaints the
 * cues, shifted by a user-set offset.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import android.text.InputFilter
import android.text.InputType
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.Subtitle
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import java.util.concurrent.Executors

/**
 * Lives for one playback screen. dialogChanged receives every dialog this class opens, and close()
 * must be called when the screen goes away so pending work and the tick stop.
 */
internal class OnlineSubtitles(
    private val activity: Activity,
    private val player: ExoPlayer,
    private val video: PlayerView,
    private val surface: SubtitleView,
    private val intent: Intent,
    private val dialogChanged: (AlertDialog) -> Unit
) {
    /**
     * A single thread, so background jobs run one at a time in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that delivers job results and schedules the caption tick.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var client: SubdlClient? = null
    /**
     * Each job takes the next value as its ticket, and cancelling or closing bumps it again. For
     * example, a job started with ticket 3 is cancelled, generation becomes 4, and its result is
     * silently dropped.
     */
    private var generation = 0
    /**
     * Milliseconds subtracted from the player position before looking up captions, kept within ±60
     * 000 by adjustOffset.
     */
    private var offset = 0L
    private var parsed: Subtitle? = null
    /**
     * Set before the lookup starts, so provider identifiers are requested at most once per
     * instance, even when the lookup fails.
     */
    private var metadataReady = false
    private var metadataClient: XtreamClient? = null
    /**
     * Index of the last repainted event. Int.MIN_VALUE never equals a real result (-2, -1 or an
     * index of 0 or more), so it forces a repaint on the next tick.
     */
    private var event = Int.MIN_VALUE
    private var closed = false
    /**
     * Polls the player every 100 ms while enabled and replaces the cues only when the next-event
     * index changes, not on every tick.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (closed || !enabled) return
            // Subtitle event times are in microseconds
            val subtitle = (player.currentPosition - offset) * 1_000
            // -2 marks a shifted position before zero. Otherwise the parsed subtitle gives the
            // next event index, with -1 when nothing is parsed. For example, at 5 000 ms with a 1
            // 000 ms offset, the lookup time is 4 000 000 µs.
            val index = if (subtitle < 0) -2 else parsed?.getNextEventTimeIndex(subtitle) ?: -1
            if (index != event) {
                event = index
                surface.setCues(captionsAt(player.currentPosition))
            }
            // Re-posts itself. disable() and close() remove it from the handler.
            handler.postDelayed(this, 100)
        }
    }
    /**
     * True only between enable() and disable(). The tick stops itself as soon as this is false.
     */
    var enabled = false
        private set
    /**
     * Text naming the language and release, plus the file name for episodes, set by activate().
     */
    var label = ""
        private set

    /**
     * Reports each new dialog to the owner, then moves focus to the first list item, if there is a
     * list, so the D-pad can select at once.
     */
    private fun show(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.show()
        dialogChanged(dialog)
        dialog.listView?.run {
            requestFocus()
            setSelection(0)
        }
        return dialog
    }

    private fun message(text: String) {
        show(AlertDialog.Builder(activity).setTitle(
            "Online subtitles"
        ).setMessage(text).setPositiveButton("OK", null))
    }

    /**
     * Runs work on the worker behind a spinner that can be cancelled. Cancelling or dismissing the
     * spinner bumps the generation and cancels both network clients. Back on the main thread the
     * result is ignored if the class is closed, the ticket is stale or the activity is finishing.
     * Otherwise the spinner closes and done runs, or the failure is shown: SubtitleFailure text as
     * it is, any other exception as a generic message. Starting a job also invalidates any earlier
     * job still running.
     */
    private fun <T> job(title: String, work: () -> T, done: (T) -> Unit) {
        val ticket = ++generation
        val spinner = show(AlertDialog.Builder(activity).setTitle(title).setMessage(
            "Playback continues…"
        ).setNegativeButton("Cancel") { _, _ ->
            generation++
            client?.cancel()
            metadataClient?.cancel()
        })
        spinner.setOnCancelListener {
            generation++
            client?.cancel()
            metadataClient?.cancel()
        }
        worker.execute {
            // Any exception from work, including one caused by a cancelled request, ends up as a
            // failed Result rather than escaping the worker thread.
            val result = runCatching(work)
            handler.post {
                if (closed || ticket != generation || activity.isFinishing) return@post
                spinner.dismiss()
                result.fold(done) { error ->
                    message(((error as? SubtitleFailure)?.message ?: "The subtitle could not be loaded. Playback will continue."))
                }
            }
        }
    }

    /**
     * advanced=false shows a read-only summary with Search focused. advanced=true shows the
     * editable fields. Both modes build the same hidden or visible fields and read them on Search.
     */
    fun find(advanced: Boolean = false) {
        val credentials = SubdlKeyStore(activity)
        // A key store that cannot be read stops the search with its message.
        val key = try {
            credentials.load()
        } catch (error: SubtitleFailure) {
            message(error.message ?: "")
            return
        }
        // With no key, the user is offered the key editor, given a callback that calls find again
        // in the same mode.
        if (key.isEmpty()) {
            show(AlertDialog.Builder(activity).setTitle(
                "SubDL API key needed"
            ).setMessage("Online subtitles are optional. Enter your own key from subdl.com/panel/api.")
                .setPositiveButton("Enter key") { _, _ -> dialogChanged(SubtitleKeyUi.edit(activity) { find(advanced) }) }
                .setNegativeButton("Cancel", null)
            )
            return
        }
        // Only numeric provider ids are looked up. Episodes use the series id and also pass the
        // episode id. The result is written into intent extras so the form below is pre-filled,
        // and find is called again, which skips this block because metadataReady is now true. A
        // failed lookup yields null and still reaches the form.
        if (!metadataReady) {
            metadataReady = true
            val provider = runCatching { CredentialStore(activity).load() }.getOrNull()
            val series = intent.getStringExtra("kind") == "episode"
            val identity = intent.getStringExtra(
                if (series) "series_id" else "id"
            ).orEmpty()
            if (provider != null && Regex("[0-9]+").matches(identity)) {
                val source = XtreamClient(provider)
                metadataClient = source
                job("Reading available title identifiers", {
                    runCatching {
                        source.subtitleMetadata(
                            identity, series, intent.getStringExtra("id").orEmpty()
                        )
                    }.getOrNull()
                }) { metadata ->
                    metadata?.let {
                        // Keeps only a "tt" plus 5 to 12 digits found anywhere in the value, so
                        // "imdb tt0133093" yields "tt0133093". Anything else becomes empty.
                        val imdb = Regex("tt[0-9]{5,12}").find(
                            it.optString("imdb_id").ifBlank {
                                it.optString("imdb")
                            }
                        )?.value.orEmpty()
                        // The TMDb value is kept only if it is 1 to 12 digits. Otherwise an empty
                        // string is stored.
                        val tmdb = it.optString("tmdb_id").ifBlank {
                            it.optString("tmdb")
                        }.takeIf { value -> Regex("[0-9]{1,12}").matches(value) }.orEmpty()
                        // Tries four key spellings in turn. The year is its first four characters,
                        // so "1999-03-31" gives 1999, while a non-numeric value gives 0, which the
                        // year field shows as blank.
                        val release = it.optString("releaseDate").ifBlank {
                            it.optString("releasedate")
                        }.ifBlank {
                            it.optString("release_date")
                        }.ifBlank { it.optString("year") }
                        intent.putExtra("imdb_id", imdb)
                            .putExtra("tmdb_id", tmdb)
                            .putExtra("release_year", release.take(4).toIntOrNull() ?: 0)
                        // Season 0 to 999 (0 allows specials) and episode 1 to 9999 are stored.
                        // Values out of range are left unset, so the form falls back to the
                        // intent's own season and episode.
                        it.optJSONObject("_subtitle_episode")?.let { episode ->
                            intent.putExtra("subtitle_episode_title", episode.optString("title"))
                                .putExtra("subtitle_air_date", episode.optString("air_date"))
                                .putExtra("subtitle_episode_imdb", episode.optString("imdb_id"))
                                .putExtra("subtitle_episode_tmdb", episode.optString("tmdb_id"))
                            episode.optInt("season", -1)
                                .takeIf { value -> value in 0..999 }
                                ?.let { value -> intent.putExtra("subtitle_season", value) }
                            episode.optInt("episode", -1)
                                .takeIf { value -> value in 1..9999 }
                                ?.let { value -> intent.putExtra("subtitle_episode_number", value) }
                        }
                    }
                    find(advanced)
                }
                return
            }
        }
        // Replaces any previous client. The Search handler later swaps in its own client for the
        // actual requests.
        client?.cancel()
        client = SubdlClient(key)
        // The cache belongs to this key. If it cannot be activated, no search form is shown.
        val cache = credentials.cache(key)
        try {
            cache.activate()
        } catch (error: Exception) {
            message("The subtitle cache is unavailable. Check device storage or clear downloaded subtitles in Settings.")
            return
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 8)
        }
        val fields = mutableListOf<EditText>()
        // Adds a label and an input to the layout and records the input in fields. Hidden fields
        // keep their pre-filled text, which Search still reads.
        fun field(
            label: String,
            value: String,
            numeric: Boolean = false
        ): EditText {
            layout.addView(TvUi.label(activity, label, 15f).apply {
                visibility = if (advanced)
                    View.VISIBLE
                else View.GONE
            })
            return EditText(activity).apply {
                setSingleLine()
                setText(value)
                inputType = if (numeric)
                    InputType.TYPE_CLASS_NUMBER
                else InputType.TYPE_CLASS_TEXT
                // Caps every entry at 200 characters.
                filters = arrayOf(InputFilter.LengthFilter(200))
                visibility = if (advanced)
                    View.VISIBLE
                else View.GONE
            }.also {
                fields.add(it); layout.addView(it)
            }
        }
        val series = intent.getStringExtra("kind") == "episode"
        if (series) layout.addView(TvUi.label(
            activity,
            "Episode: ${intent.getStringExtra("subtitle_episode_title")?.ifBlank { null } ?: intent.getStringExtra("name").orEmpty()}",
            16f
        ))
        val title = field(
            if (series) "Series title" else "Movie title",
            if (series)
                intent.getStringExtra("series_name")?.ifBlank { null }
                    ?: intent.getStringExtra("name").orEmpty()
            else intent.getStringExtra("name").orEmpty()
        )
        // A stored year of 0 or less shows as an empty field, which Search later turns back into
        // 0.
        val year = field(
            "Release year (optional)",
            intent.getIntExtra("release_year", 0).takeIf { it > 0 }?.toString().orEmpty(),
            true
        )
        // Season comes from provider metadata first, then the intent's season extra, then 0.
        val season = if (series)
            field(
                "Season",
                intent.getIntExtra(
                    "subtitle_season",
                    intent.getIntExtra("season", 0)
                ).toString(),
                true
            )
        else null
        val episode = if (series)
            field(
                "Episode",
                intent.getIntExtra(
                    "subtitle_episode_number",
                    intent.getIntExtra("episode_number", 0)
                ).toString(),
                true
            )
        else null
        // The language code comes from the subtitle_options preferences, with "en" when none is
        // saved.
        val language = field(
            "Language code",
            activity.getSharedPreferences("subtitle_options", 0)
                .getString("language", "en").orEmpty()
        )
        val imdb = field("IMDb ID (optional)", intent.getStringExtra("imdb_id").orEmpty())
        val tmdb = field("TMDb ID (optional)", intent.getStringExtra("tmdb_id").orEmpty(), true)
        // The summary is built from the field text as it is at this moment and does not update
        // later.
        if (!advanced) layout.addView(TvUi.label(
            activity,
            "${title.text}${if (series) "\nSeason ${season?.text} · Episode ${episode?.text}" else ""}\nLanguage: ${language.text}\nDetails filled from your provider. You choose the matching release.",
            17f
        ))
        // The positive button gets a null listener and a direct click handler further down, so
        // AlertDialog does not close the form by itself when validation fails.
        val dialog = show(AlertDialog.Builder(activity).setTitle(
            "Find Subtitles Online (SubDL)"
        ).setView(ScrollView(activity).apply { addView(layout) }).setPositiveButton(
            "Search", null
        ).setNegativeButton("Cancel", null).apply {
            if (!advanced) setNeutralButton("Edit Details") { _, _ -> find(true) }
        })
        // The keyboard stays hidden at first, which suits the D-pad flow, and the dialog resizes
        // when the keyboard does appear.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        fields.forEach { current ->
            current.id = View.generateViewId()
            current.imeOptions = EditorInfo.IME_ACTION_NEXT
            // Up and Down are consumed on both key-down and key-up so the EditText never handles
            // them. Focus moves only on key-down.
            current.setOnKeyListener { view, code, event ->
                when (code) {
                    android.view.KeyEvent.KEYCODE_DPAD_UP,
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                            view.focusSearch(
                                if (code == android.view.KeyEvent.KEYCODE_DPAD_DOWN)
                                    View.FOCUS_DOWN
                                else View.FOCUS_UP
                            )?.requestFocus()
                        }
                        true
                    }
                    else -> false
                }
            }
        }
        // Chains the fields top to bottom, and the last field leads to the Search button.
        fields.forEachIndexed { index, current ->
            val next = fields.getOrNull(index + 1)?.id
                ?: dialog.getButton(
                    AlertDialog.BUTTON_POSITIVE
                ).id
            current.nextFocusDownId = next
            current.nextFocusForwardId = next
            if (index > 0) current.nextFocusUpId = fields[index - 1].id
        }
        // In advanced mode, Up from Search returns to the last field. In simple mode the fields
        // are hidden, so Search takes focus directly.
        if (advanced) dialog.getButton(
            AlertDialog.BUTTON_POSITIVE
        ).nextFocusUpId = fields.last().id
        else dialog.getButton(
            AlertDialog.BUTTON_POSITIVE
        ).requestFocus()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Blank or non-numeric numbers become 0. The last two values come from metadata or the
            // intent, filtered to their valid ranges or null, and stay separate from the season
            // and episode the user may have edited.
            val query = SubtitleQuery(
                title.text.toString().trim(),
                if (series) "tv" else "movie",
                year.text.toString().toIntOrNull() ?: 0,
                season?.text?.toString()?.toIntOrNull() ?: 0,
                episode?.text?.toString()?.toIntOrNull() ?: 0,
                language.text.toString().trim().lowercase(java.util.Locale.ROOT),
                imdb.text.toString().trim(), tmdb.text.toString().trim(),
                intent.getStringExtra("subtitle_episode_title")?.ifBlank { null }
                    ?: intent.getStringExtra("name").orEmpty(),
                intent.getStringExtra("subtitle_air_date").orEmpty(),
                intent.getStringExtra("subtitle_episode_imdb").orEmpty(),
                intent.getStringExtra("subtitle_episode_tmdb").orEmpty(),
                intent.getIntExtra("subtitle_season", intent.getIntExtra("season", -1))
                    .takeIf { it in 0..999 },
                intent.getIntExtra("subtitle_episode_number", intent.getIntExtra("episode_number", -1))
                    .takeIf { it in 1..9999 }
            )
            // In advanced mode the error shows on the title field. In simple mode the form reopens
            // in advanced mode and the message appears as a toast.
            try {
                query.validate()
            } catch (error: SubtitleFailure) {
                if (advanced) {
                    title.error = error.message
                } else {
                    dialog.dismiss()
                    find(true)
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                }
                return@setOnClickListener
            }
            dialog.dismiss()
            // Stored in client so a spinner's Cancel or close() reaches the requests made by this
            // search.
            val api = SubdlClient(key)
            client = api
            // id is the chosen title id, or "" when the user already supplied an IMDb or TMDb id.
            fun searchReleases(id: String) {
                job("Searching subtitle releases", {
                    api.releases(query, id)
                }) { releases ->
                    if (releases.isEmpty()) {
                        message(
                            "No matching subtitles are available. Try another title, language or identifier." + if (series) " Specials may be filed inside a regular-season pack; check the search season if numbering differs." else ""
                        )
                        return@job
                    }
                    show(AlertDialog.Builder(activity).setTitle(
                        "Choose a release • check it matches your video"
                    ).setItems(
                        releases.map { it.label }.toTypedArray()
                    ) { _, position ->
                        val selected = releases[position]
                        // A movie downloads the whole release. For a series, files are matched
                        // automatically only when the release's series is verified; otherwise a
                        // null file carries the reason shown to the user.
                        if (!series) {
                            download(
                                query, selected, id, series, credentials, key, cache, api
                            )
                        } else {
                            val genuine = if (selected.seriesVerified)
                                EpisodeSubtitleMatch.select(
                                    query, selected.files
                                )
                            else EpisodeFileMatch(
                                null,
                                "The series identity could not be verified. Choose the episode file manually."
                            )
                            val file = genuine.file
                            if (file != null) {
                                download(
                                    query, selected, id, series, credentials, key, cache, api,
                                    file
                                )
                            } else if (selected.files.isNotEmpty()) {
                                show(AlertDialog.Builder(activity).setTitle(
                                    "Episode match needs your choice"
                                ).setMessage(genuine.reason).setPositiveButton(
                                    "Choose a file"
                                ) { _, _ ->
                                    show(AlertDialog.Builder(activity).setTitle(
                                        "Choose the correct episode file"
                                    ).setItems((selected.files.map {
                                        "${if (it.season != null && it.episode != null) "S${it.season} E${it.episode} • " else ""}${it.name}"
                                    } + "Browse the entire archive manually").toTypedArray()) { _, manual ->
                                        if (manual < selected.files.size) {
                                            download(
                                                query, selected, id, series, credentials, key,
                                                cache, api, selected.files[manual]
                                            )
                                        } else {
                                            download(
                                                query, selected, id, series, credentials, key,
                                                cache, api, manualArchive = true
                                            )
                                        }
                                    }.setNegativeButton("Cancel", null))
                                }.setNegativeButton("Cancel", null))
                            } else show(AlertDialog.Builder(activity).setTitle(
                                "Episode file details unavailable"
                            ).setMessage(
                                "This release has no usable per-file metadata. Download the archive to check its episode filenames, or choose manually if the match is uncertain."
                            ).setPositiveButton("Check archive") { _, _ ->
                                download(query, selected, id, series, credentials, key, cache, api)
                            }.setNeutralButton("Choose manually") { _, _ ->
                                download(
                                    query, selected, id, series, credentials, key, cache, api,
                                    manualArchive = true
                                )
                            }.setNegativeButton("Cancel", null))
                        }
                    }.setNegativeButton("Cancel", null))
                }
            }
            // A title search happens only when both identifiers are blank; otherwise releases are
            // searched directly.
            if (query.imdb.isEmpty() && query.tmdb.isEmpty()) job(
                "Finding matching titles",
                { api.titles(query) }) { results ->
                if (results.isEmpty()) {
                    message(
                        "No matching titles were found. Try a shorter title or an IMDb/TMDb ID."
                    )
                } else show(AlertDialog.Builder(activity).setTitle(
                    "Choose the correct title and year"
                ).setItems(results.map { it.label }.toTypedArray()) { _, position ->
                    searchReleases(results[position].id)
                }.setNegativeButton("Cancel", null))
            } else searchReleases("")
        }
        title.requestFocus()
    }

    /**
     * Gets the document for the chosen release, from the cache when allowed, then sends it to
     * attach, matches it automatically or asks the user to pick.
     */
    private fun download(
        query: SubtitleQuery,
        selected: SubdlRelease,
        titleId: String,
        series: Boolean,
        credentials: SubdlKeyStore,
        key: String,
        cache: SubtitleCache,
        api: SubdlClient,
        selectedFile: SubdlFile? = null,
        manualArchive: Boolean = false
    ) {
        // Episodes extend the key with the chosen file. For example, file id 7 named "a.srt" adds
        // "|episode-file-v2|7|a.srt"; with no chosen file the suffix ends in "manual-archive".
        val base = query.cacheKey(selected, titleId)
        val cacheId = base + if (series)
            "|episode-file-v2|${selectedFile?.let { "${it.id}|${it.name}" } ?: "manual-archive"}"
        else ""
        job("Loading selected subtitle", {
            // Checked on the worker: a key changed since the search aborts the load.
            if (credentials.load() != key)
                throw SubtitleFailure("The subtitle account changed. Search again.")
            val cached = cache.get(cacheId)
            // The second value tells whether the documents came from the local cache
            val fromCache = cached != null && (!series || selectedFile != null)
            val files = if (fromCache) listOf(
                SubtitleFiles.document(cached!!.name, cached.readBytes())
            ) else api.download(selected)
            // The second value, named cold in the callback, is true only for a cache hit.
            files to fromCache
        }) { (files, cold) ->
            val matched = if (series && !cold && selectedFile != null)
                EpisodeSubtitleMatch.document(selectedFile, files)
            else null
            // A cache hit, or a movie with a single document, is attached at once. Next comes the
            // matched chosen file, then automatic matching, and finally a list for the user to
            // pick from.
            if (cold || (!series && files.size == 1)) attach(
                credentials, key, series, cold, selectedFile, cacheId, cache, selected,
                files.first()
            ) else if (matched != null) attach(
                credentials, key, series, cold, selectedFile, cacheId, cache, selected, matched
            ) else {
                // Automatic matching on archive names runs only for a verified series when no file
                // was chosen and manual browsing was not requested.
                val archiveFile = if (!series || manualArchive || selectedFile != null ||
                    !selected.seriesVerified
                )
                    null
                else
                    EpisodeSubtitleMatch.select(
                        query, EpisodeSubtitleMatch.fromArchive(files)
                    )
                val automatic = archiveFile?.file?.let {
                    EpisodeSubtitleMatch.document(it, files)
                }
                if (automatic != null) attach(
                    credentials, key, series, cold, selectedFile, cacheId, cache, selected,
                    automatic
                ) else show(AlertDialog.Builder(activity).setTitle(
                    if (selectedFile != null)
                        "Selected file not uniquely found — choose manually"
                    else "Choose the subtitle file for this episode"
                ).setItems(files.map { it.name }.toTypedArray()) { _, position ->
                    attach(
                        credentials, key, series, cold, selectedFile, cacheId, cache, selected,
                        files[position]
                    )
                }.setNegativeButton("Cancel", null))
            }
        }
    }

    /**
     * Parses on the worker, as VTT when the extension is "vtt" and as SubRip otherwise. It rejects
     * documents with no events, re-checks the key and caches the document, then turns the captions
     * on back on the main thread.
     */
    private fun attach(
        credentials: SubdlKeyStore,
        key: String,
        series: Boolean,
        cold: Boolean,
        selectedFile: SubdlFile?,
        cacheId: String,
        cache: SubtitleCache,
        selected: SubdlRelease,
        document: SubtitleDocument
    ) {
        job("Preparing captions", {
            val mime = if (document.extension == "vtt") MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP
            val bytes = document.bytes()
            val parser = DefaultSubtitleParserFactory()
                .create(Format.Builder().setSampleMimeType(mime).build())
            val subtitle = parser.parseToLegacySubtitle(bytes, 0, bytes.size)
            if (subtitle.eventTimeCount == 0)
                throw SubtitleFailure("This subtitle has no readable captions.")
            if (credentials.load() != key)
                throw SubtitleFailure("The subtitle account changed. Search again.")
            // When the user picked a document that does not match the chosen file, it is cached
            // under a separate "|manual-file|" key, so a later lookup of cacheId does not return
            // it.
            val cachedDocument = if (series && !cold && selectedFile != null &&
                EpisodeSubtitleMatch.document(selectedFile, listOf(document))
                    == null
            ) {
                "$cacheId|manual-file|${document.name}"
            } else cacheId
            cache.put(cachedDocument, document)
            subtitle
        }) { subtitle ->
            val filename = if (cold) selectedFile?.name.orEmpty() else document.name
            activate(
                subtitle, "${selected.language} • ${selected.release}" +
                    (if (series && filename.isNotBlank()) "\n$filename" else "")
            )
            Toast.makeText(activity, "Online subtitles enabled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing until something is parsed. It turns off the player's text tracks and hides its
     * subtitle view so only the separate surface draws captions. It then resets event to force a
     * repaint and restarts the tick without posting it twice.
     */
    fun enable() {
        if (parsed == null) return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        video.subtitleView?.visibility = View.INVISIBLE
        enabled = true; event = Int.MIN_VALUE
        handler.removeCallbacks(tick); handler.post(tick)
    }

    /**
     * Each new subtitle starts with zero offset.
     */
    @androidx.annotation.VisibleForTesting
    internal fun activate(subtitle: Subtitle, name: String) {
        parsed = subtitle
        label = name
        offset = 0L
        enable()
    }

    /**
     * For example, 60 000 + 500 is clamped to 60 000. Resetting event makes the next tick repaint
     * with the new timing.
     */
    @androidx.annotation.VisibleForTesting
    internal fun adjustOffset(value: Long) {
        offset = value.coerceIn(-60_000L, 60_000L)
        event = Int.MIN_VALUE
    }

    /**
     * A shifted position below zero shows nothing. Otherwise milliseconds are turned into
     * microseconds for the lookup.
     */
    @androidx.annotation.VisibleForTesting
    internal fun captionsAt(positionMs: Long): List<Cue> =
        (positionMs - offset).takeIf { it >= 0 }
            ?.let { parsed?.getCues(it * 1_000) }
            ?: emptyList()

    /**
     * Stops the tick, clears the surface and shows the player's own subtitle view again.
     */
    fun disable() {
        enabled = false; handler.removeCallbacks(tick); surface.setCues(emptyList())
        video.subtitleView?.visibility = View.VISIBLE
    }

    /**
     * The title shows the offset in seconds, so -1 500 reads "-1.5s". Because the offset is
     * subtracted, "Earlier" lowers it. The dialog reopens after each choice until Done.
     */
    fun timing() {
        show(AlertDialog.Builder(activity).setTitle(
            "Online subtitle timing: ${offset / 1_000.0}s"
        ).setItems(
            arrayOf("Earlier by 0.5 seconds", "Later by 0.5 seconds", "Reset timing")
        ) { _, position ->
            when (position) {
                0 -> adjustOffset(offset - 500)
                1 -> adjustOffset(offset + 500)
                else -> adjustOffset(0)
            }; timing()
        }.setNegativeButton("Done", null))
    }

    /**
     * Marks the instance closed and bumps generation first so any result still in flight is
     * dropped. It then interrupts the worker, removes every posted callback, including the tick,
     * and clears parsed so a later enable() does nothing.
     */
    fun close() {
        closed = true; generation++
        client?.cancel(); metadataClient?.cancel()
        worker.shutdownNow(); disable()
        handler.removeCallbacksAndMessages(null); parsed = null
    }
}
