/*
 * Plays live channels, guide replays, movies, series episodes and local recordings in a
 * full-screen Media3 player, with stream-version failover, a local live buffer and recording
 * through LiveDvr, and a countdown to the next episode. onStart calls startPlayback, which
 * releases any earlier player, resolves the address from the saved provider and the intent extras,
 * builds a new ExoPlayer, and posts the watchdog and nextTick runnables on the main-thread
 * handler. onStop saves progress and calls release, which removes every handler callback and drops
 * the player. Each player listener compares against `player === active`, so callbacks from a
 * replaced player are ignored. The flags foreground, showingError and switching stop most handlers
 * while the screen is hidden, showing an overlay, or changing streams. Series details load on a
 * single worker thread and are tagged with nextGeneration, so a result that arrives after a
 * release is dropped.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.Log
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Shows one item per instance: onCreate builds only the views, and each visible period (onStart to
 * onStop) creates and releases its own player.
 */
class PlaybackActivity : Activity() {
    private lateinit var video: PlayerView
    private lateinit var title: TextView
    private lateinit var progress: ProgressBar
    private lateinit var overlay: LinearLayout
    private lateinit var nextPanel: LinearLayout
    private lateinit var nextText: TextView
    private lateinit var nextPlay: Button
    /**
     * Becomes true once the live channel has been remembered in settings after it first plays;
     * startPlayback clears it so each restart remembers the channel once.
     */
    private var recorded = false
    /**
     * Checked against "live", "movie", "episode", "catchup" and "recording"; any other value is
     * played through provider.onDemand. It is "live" when the intent carries no kind.
     */
    private var kind = "live"
    private var name = "Live TV"
    /**
     * Built in onCreate from the intent's parallel lists and never empty, because a single
     * fallback entry is used when no valid id remains.
     */
    private lateinit var variants: List<ChannelVariant>
    /**
     * Tracks which entry of variants is playing; fail asks it for the next one and chooseStream or
     * Retry select one directly.
     */
    private lateinit var plan: FailoverPlan
    private var player: ExoPlayer? = null
    /**
     * Stall detection for non-live playback: lastPosition is the last sampled position and
     * lastProgress is the elapsed-realtime when the position last moved, or when playback was last
     * paused.
     */
    private var lastPosition = -1L
    private var lastProgress = 0L
    /**
     * Decides, from the watchdog's samples, when a live stream has failed to start or has stopped
     * responding.
     */
    private val liveTiming = LivePlaybackTiming()
    /**
     * foreground is true between onResume and onPause; showingError is true while the error or
     * finished overlay is up; switching is true from a failover or episode advance until the next
     * startPlayback clears it.
     */
    private var foreground = false; private var showingError = false; private var switching = false
    /**
     * Non-null only for movies and for episodes with a numeric series id; checkpointEpisode writes
     * history only for these.
     */
    private var watchedEpisode: CatalogItem? = null; private var watchedMovie: CatalogItem? = null
    /**
     * nextEpisode is shown in the panel and played by advanceEpisode; followingEpisode is passed
     * on as the new activity's next-episode hint.
     */
    private var nextEpisode: SeriesEpisode? = null
    private var followingEpisode: SeriesEpisode? = null
    private var episodeHistory: SeriesHistory? = null; private var movieHistory: MovieHistory? = null
    /**
     * episodeStarted becomes true on first play, and checkpointEpisode records nothing for
     * episodes before it; advancedEpisode makes every later checkpoint count as finished.
     */
    private var episodeStarted = false; private var advancedEpisode = false
    /**
     * waitingAtEnd lets a late details load re-run handleEpisodeEnd; nextLoading and
     * nextLoadFailed pick the message and buttons of the finished overlay.
     */
    private var waitingAtEnd = false; private var nextLoading = false; private var nextLoadFailed = false
    private var onlineSubtitles: OnlineSubtitles? = null; private lateinit var onlineCaptionView: SubtitleView
    /**
     * Replaced in onCreate with one built from the configured countdown length, so this value only
     * exists until then.
     */
    private var gate = NextEpisodeGate(10)
    /**
     * Seek target for the next startPlayback; filled from saved state, the intent, movie history,
     * the position before a software-decoder retry, or the position at onStop.
     */
    private var resumePosition = 0L
    private var storedCredits: CreditsStore? = null
    /**
     * creditsMarker is the marker in use: a saved user point if one exists, otherwise
     * providerCredits from the intent or series details.
     */
    private var providerCredits: Long? = null; private var creditsMarker: Long? = null
    /**
     * Used as the episode length whenever the player has no positive duration yet.
     */
    private var providerDuration = 0L
    private var visualProbe: CreditsFrameProbe? = null
    /**
     * visualMarker holds the last match reported by the probe; visualUnavailable is set when
     * building the probe throws, so no new probe is tried until release clears it.
     */
    private var visualMarker: Long? = null; private var visualUnavailable = false
    /**
     * Once true, startPlayback builds renderers that try software decoders first; it survives
     * recreation through the saved state.
     */
    private var preferSoftware = false
    /**
     * The dialog last shown; most option entry points return while it is showing, and the credits
     * countdown is held while it is showing.
     */
    private var chooser: AlertDialog? = null
    private var posters: PosterLoader? = null
    /**
     * One thread, so series-detail loads run one at a time in submission order; onDestroy shuts it
     * down.
     */
    private val nextWorker = Executors.newSingleThreadExecutor()
    private var nextClient: XtreamClient? = null
    /**
     * Incremented by release; a details result whose captured generation differs is discarded on
     * the UI thread.
     */
    private var nextGeneration = 0
    /**
     * Runs every 250 ms on the main thread for episodes with auto-next enabled, choosing a credits
     * marker (saved or provider marker first, then a visual match) and feeding the gate, which
     * returns the seconds left in the countdown or null.
     */
    private val nextTick = object : Runnable {
        override fun run() {
            val active = player ?: return
            if (foreground && !showingError && !switching && !isFinishing && kind == "episode" && SettingsStore(this@PlaybackActivity).autoNext) {
                val duration = episodeDuration()
                // Accepted only when positive and, if the duration is known, before the end: a
                // 1_500_000 ms marker on a 1_400_000 ms episode is ignored, while with duration 0
                // it is kept.
                val explicit = creditsMarker?.takeIf { it > 0 && (duration <= 0 || it < duration) }
                // Visual matching is tried only when the setting and membership allow it, no
                // usable explicit marker exists, and the duration is known.
                val visual = SettingsStore(this@PlaybackActivity).visualCredits &&
                    Membership.allows(this@PlaybackActivity, PremiumFeature.VISUAL_CREDITS) &&
                    explicit == null && duration > 0
                // Frames are sampled only while a next episode exists, no countdown is active or
                // dismissed, the video is playing, no dialog is open, and VisualCreditsWindow
                // accepts the position for this duration.
                if (visual && nextEpisode != null && !gate.active && !gate.dismissed && active.isPlaying && chooser?.isShowing != true &&
                    VisualCreditsWindow.eligible(active.currentPosition, duration)) {
                    // The probe is built lazily, once per playback; a memory or runtime failure
                    // marks it unavailable instead of ending the tick.
                    if (visualProbe == null && !visualUnavailable) {
                        try {
                            // A reported marker is kept only if the same player is still playing
                            // in the foreground and the countdown was not dismissed or replaced by
                            // an error.
                            visualProbe = CreditsFrameProbe { marker ->
                                if (foreground && player == active && active.isPlaying && !gate.dismissed && !showingError && !isFinishing) {
                                    visualMarker = marker
                                }
                            }
                        } catch (_: OutOfMemoryError) {
                            visualUnavailable = true
                        } catch (_: RuntimeException) {
                            visualUnavailable = true
                        }
                    }
                    // The cast yields null when the player view does not render through a
                    // SurfaceView.
                    visualProbe?.sample(video.videoSurfaceView as? SurfaceView, active.currentPosition)
                }
                // An explicit marker takes precedence over a visual match.
                val marker = explicit ?: visualMarker
                // A working visual probe replaces the percentage fallback.
                val fallback = if (visual && !visualUnavailable && visualProbe?.available != false) 0
                    else SettingsStore(this@PlaybackActivity).creditsFallback
                // The fifth argument lets the countdown run while playing, or after the stream has
                // ended once a countdown is already active, and holds it while a dialog is shown;
                // the last argument tells the gate whether a next episode exists.
                val countdown = gate.sample(
                    active.currentPosition,
                    duration,
                    marker,
                    fallback,
                    (active.isPlaying || gate.active && active.playbackState == Player.STATE_ENDED) && chooser?.isShowing != true,
                    SystemClock.elapsedRealtime(),
                    nextEpisode != null
                )
                // The panel is built on the first tick that yields a countdown and hidden again
                // when the gate stops returning one.
                if (countdown != null && nextEpisode != null) {
                    if (nextPanel.visibility != View.VISIBLE) showNextEpisode()
                    // The second line names the source in this order: the episode already ended,
                    // no marker (percentage estimate), a visual match, a saved point for this
                    // episode, else the provider's marker.
                    nextText.text = "Next episode starts in $countdown ${if (countdown == 1) "second" else "seconds"}\n${when {
                        gate.atEnd -> "Episode finished"
                        marker == null -> "Estimated credits timing"
                        explicit == null -> "Visual match • experimental"
                        storedCredits?.get(watchedEpisode!!.seriesId, watchedEpisode!!.id) != null -> "Saved credits point"
                        else -> "Provider credits marker"
                    }}"
                    // Reaching zero starts the next episode; returning without reposting stops the
                    // tick, since advanceEpisode finishes this activity.
                    if (countdown == 0) {
                        advanceEpisode()
                        return
                    }
                } else if (nextPanel.visibility == View.VISIBLE) hideNextEpisode()
            }
            // Reposts whenever a player exists, even when the conditions above are false, so the
            // countdown resumes once they hold again; release cancels it.
            handler.postDelayed(this, 250)
        }
    }
    /**
     * Reused by updateLiveIndicator on every watchdog tick when reading the live window.
     */
    private val liveWindow = Timeline.Window()

    companion object {
        /**
         * (this playback, provider key) while a provider stream or buffer is in use; read by
         * ScheduledRecordingService to judge connection capacity and detect playback changes.
         */
        @Volatile var activePlaybackProvider: Pair<String, String>? = null

        // The ids, labels and categories are parallel lists by index; onCreate reads them back in
        // that order, keeps at most 32 entries and drops non-numeric ids.
        fun liveIntent(context: Context, channel: LogicalChannel, index: Int = 0) = Intent(context, PlaybackActivity::class.java)
            .putExtra("name", channel.name)
            .putExtra("variant", index)
            .putStringArrayListExtra("variants", ArrayList(channel.variants.map { it.id }))
            .putStringArrayListExtra("labels", ArrayList(channel.variants.map { it.label }))
            .putStringArrayListExtra("categories", ArrayList(channel.variants.map { it.categoryId }))

        // These extras are read back by startPlayback, loadNextEpisode and describePlayback.
        fun catalogIntent(context: Context, item: CatalogItem) = Intent(context, PlaybackActivity::class.java)
            .putExtra("id", item.id)
            .putExtra("name", item.name)
            .putExtra("kind", item.kind)
            .putExtra("extension", item.extension)
            .putExtra("episode_image", item.image)
            .putExtra("series_id", item.seriesId)
            .putExtra("series_name", item.seriesName)
            .putExtra("series_image", item.seriesImage)
            .putExtra("season", item.season)
            .putExtra("episode_number", item.episode)

        // The next episode's extras are nested as a bundle under "next_episode"; the recursive
        // call passes no next episode, so the nesting is one level deep. A missing credits start
        // is stored as 0, which loadNextEpisode's 1 s to 24 h range rejects.
        fun episodeIntent(context: Context, current: SeriesEpisode, next: SeriesEpisode? = null): Intent =
            catalogIntent(context, current.item)
                .putExtra("credits_start", current.creditsStartMs ?: 0L)
                .putExtra("episode_duration", current.durationMs).apply {
                    if (next != null) putExtra("next_episode", episodeIntent(context, next).extras)
                }
    }

    /**
     * Null until a visual probe has been built in the current playback.
     */
    internal fun visualCreditsStats(): CreditsFrameProbe.Stats? = visualProbe?.stats()

    private fun dp(value: Int) = TvUi.dp(this, value)

    /**
     * Only reads the intent and builds the views; playback is started by onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns off Media3's own logging; the error log in onPlayerError uses the platform logger
        // instead.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
        val requestedKind = intent.getStringExtra("kind")
        kind = requestedKind ?: "live"
        name = intent.getStringExtra("name") ?: "Live TV"
        // A saved position wins over the intent's resume_position, which is clamped to at least 0.
        resumePosition = if (savedInstanceState != null) savedInstanceState.getLong("position")
            else intent.getLongExtra("resume_position", 0).coerceAtLeast(0)
        // The software-decoder choice and a dismissed countdown are restored so recreation does
        // not retry hardware decoding or show the countdown again.
        preferSoftware = savedInstanceState?.getBoolean("software") == true
        val nextCountdown = SettingsStore(this).nextCountdown
        gate = NextEpisodeGate(nextCountdown)
        if (savedInstanceState?.getBoolean("next_dismissed") == true) gate.cancel()
        // Labels and categories are matched by index before filtering, so ids ["101","abc","205"]
        // with labels ["HD","SD"] give "101"/"HD" and "205"/"Stream 3"; "abc" is dropped.
        intent.getStringArrayListExtra("variants")?.take(32)?.mapIndexed { index, id ->
            ChannelVariant(
                id,
                intent.getStringArrayListExtra("labels")?.getOrNull(index) ?: "Stream ${index + 1}",
                intent.getStringArrayListExtra("categories")?.getOrNull(index) ?: ""
            )
        }?.filter { it.id.matches(Regex("[0-9]+")) }.orEmpty().ifEmpty {
            // Used when the intent has no valid variant list, as for catalog items, replays and
            // recordings, which carry a single id.
            listOf(ChannelVariant(intent.getStringExtra("id").orEmpty(), "Primary", intent.getStringExtra("category").orEmpty()))
        }.let { variants = it }
        // The saved variant index wins over the intent's, so a recreated screen stays on the
        // stream it had switched to.
        plan = FailoverPlan(variants.size, savedInstanceState?.getInt("variant") ?: intent.getIntExtra("variant", 0))
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        video = PlayerView(this).apply {
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            setShowNextButton(false)
            setShowPreviousButton(false)
            // Seek buttons start hidden for live; startPlayback shows them again when a live
            // buffer is playing.
            setShowFastForwardButton(kind != "live")
            setShowRewindButton(kind != "live")
            setControllerShowTimeoutMs(4_000)
            setShowSubtitleButton(true)
        }
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout sizes.
        root.addView(video, FrameLayout.LayoutParams(-1, -1))
        // Kept so onResume can apply the stored picture brightness to the video surface.
        pictureDimmer = video.videoSurfaceView?.let { PictureBrightness.attach(it) }
        // For live the controller's time row is emptied and given a single label, which
        // updateLiveIndicator rewrites on each watchdog tick.
        if (kind == "live") video.findViewById<LinearLayout?>(androidx.media3.ui.R.id.exo_time)?.run {
            repeat(childCount) { getChildAt(it).visibility = View.GONE }
            addView(TextView(this@PlaybackActivity).apply {
                text = "● LIVE"
                textSize = 14f
                setTextColor(0xff70e1ff.toInt())
                setTypeface(typeface, Typeface.BOLD)
                tag = "live-indicator"
            }.also { liveIndicator = it })
        }
        // Full-size layer above the video where OnlineSubtitles draws downloaded captions.
        onlineCaptionView = SubtitleView(this)
        root.addView(onlineCaptionView, FrameLayout.LayoutParams(-1, -1))
        title = TvUi.label(this, "", 17f).apply { setPadding(24, 10, 24, 10); setBackgroundColor(0xbb051023.toInt()) }
        if (kind == "live") title.maxWidth = dp(450)
        root.addView(title, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        liveActions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = if (kind == "live") View.VISIBLE else View.GONE
            // Its text switches between record and stop in updateLiveActions.
            recordButton = TvUi.button(this@PlaybackActivity, "● Record") { recordingOptions() }.apply { textSize = 14f }
            addView(recordButton)
            addView(TvUi.button(this@PlaybackActivity, "Go Live") { goLive() }.apply { textSize = 14f })
            addView(TvUi.button(this@PlaybackActivity, "Recordings") { startActivity(Intent(this@PlaybackActivity, RecordingsActivity::class.java)) }.apply { textSize = 14f })
        }
        root.addView(liveActions, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
            setMargins(dp(8), dp(5), dp(8), 0)
        })
        // The title and live action row appear and disappear together with the player controls;
        // the action row stays hidden outside live.
        video.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            title.visibility = visibility
            liveActions.visibility = if (kind == "live") visibility else View.GONE
        })
        progress = ProgressBar(this).apply { contentDescription = "Loading stream" }
        // 64 by 64 raw pixels, not dp, unlike the panels below.
        root.addView(progress, FrameLayout.LayoutParams(64, 64, Gravity.CENTER))
        // Shared by showError and showFinished, which replace its children each time.
        overlay = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 24, 40, 24); setBackgroundColor(0xf0081830.toInt()); visibility = View.GONE }
        root.addView(overlay, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        // Empty until showNextEpisode fills it; placed in the bottom end corner.
        nextPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(dp(18), dp(12), dp(18), dp(12))
            background = GradientDrawable().apply {
                setColor(0xf5081830.toInt())
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), 0xff65d8ff.toInt())
            }
        }
        root.addView(nextPanel, FrameLayout.LayoutParams(dp(440), -2, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(dp(20), dp(20), dp(20), dp(24))
        })
        setContentView(root)
        // The controller's subtitle button opens this screen's own dialog, which also lists online
        // subtitles.
        video.findViewById<View?>(androidx.media3.ui.R.id.exo_subtitle)?.setOnClickListener { subtitleOptions() }
    }

    /**
     * Called on start, Retry, failover, a stream choice, a decoder retry, a recording request and
     * when the live buffer's playlist is ready. Passing a buffer URI keeps the DVR session
     * attached during release; allowDirect skips the buffer path after it has failed.
     */
    private fun startPlayback(liveBufferUri: String? = null, allowDirect: Boolean = false) {
        release(keepDvr = liveBufferUri != null)
        // Every restart clears the error, switching and recording-memory flags and shows the
        // loading spinner until the first state change.
        switching = false; recorded = false; usingLiveBuffer = liveBufferUri != null; showingError = false; overlay.visibility = View.GONE; progress.visibility = View.VISIBLE
        // Gives each new player three chances to recover from an expired live buffer.
        localRecoveries = 0
        val channel = variants[plan.current]
        title.text = "$name  •  ${
            if (kind == "live") "${channel.label}  •  ↑ / MENU: options"
            else "OK: controls  •  MENU: subtitles / options"
        }"
        title.visibility = View.VISIBLE

        // An unreadable credential store is treated the same as no provider.
        val provider = try { CredentialStore(this).load() } catch (_: Exception) { null }
        // Recordings are local files, so they are the only kind that plays without a provider.
        if (provider == null && kind != "recording") { showError("Reconnect your provider in Settings."); return }
        // The first part is prefixed with this instance's identity hash, so release clears the
        // shared pair only when this screen set it.
        if (provider != null && kind != "recording") activePlaybackProvider = "${System.identityHashCode(this)}:${channel.id}" to SeriesHistory.identity(provider)
        // With live pause enabled, or a recording requested, nothing plays directly:
        // LiveDvr.attach reports state changes and the player is built from its playlist later.
        if (kind == "live" && liveBufferUri == null && !allowDirect) {
            if (SettingsStore(this).liveBuffer || forceLiveBuffer) {
                // When attach returns false, a recording of another channel is running and the
                // dialog offers to stop it and retry, or to leave.
                if (!LiveDvr.attach(this, this, provider!!, channel, name) { state ->
                    if (isFinishing || isDestroyed || !foreground) return@attach
                    updateLiveActions()
                    when {
                        // An ordinary error while the buffer is already playing keeps playback
                        // going and only records why recording is unavailable.
                        state.error != null && (!state.unsupported && !state.rejected && player != null) -> {
                            dvrUnavailable = state.error; pendingRecordingMinutes = null
                        }
                        // An error after the provider rejected the stream, or once a playlist
                        // existed, is handled by fail, which tries the next stream version.
                        state.error != null && !state.unsupported && (state.rejected || state.playlist != null) -> {
                            fail(state.error)
                        }
                        // Any other error, including an unsupported buffer, falls back to direct
                        // playback; allowDirect = true keeps that restart from attaching the
                        // buffer again.
                        state.error != null -> {
                            dvrUnavailable = state.error; pendingRecordingMinutes = null
                            forceLiveBuffer = false
                            Toast.makeText(this, if (state.unsupported) state.error
                                else "Live pause is unavailable. Trying direct playback of this channel.", Toast.LENGTH_LONG).show()
                            startPlayback(allowDirect = true)
                        }
                        // The first playlist builds the player from the local file; a recording
                        // requested before the buffer existed starts now.
                        state.playlist != null && player == null -> {
                            startPlayback(Uri.fromFile(state.playlist).toString())
                            val minutes = pendingRecordingMinutes
                            if (minutes != null) {
                                pendingRecordingMinutes = null
                                runCatching { LiveDvr.requestRecording(this, minutes) }
                                    .onFailure { Toast.makeText(this, "Recording could not start.", Toast.LENGTH_LONG).show() }
                            }
                        }
                    }
                }) chooser = AlertDialog.Builder(this).setTitle("A recording is running")
                    .setMessage("${LiveDvr.state()?.name.orEmpty()} is still recording. Stop it to buffer another channel.")
                    .setPositiveButton("Stop & switch") { _, _ -> LiveDvr.stopRecording(); startPlayback(allowDirect = false) }
                    .setNegativeButton("Keep recording") { _, _ -> finish() }
                    .setOnCancelListener { finish() }.show()
                // The buffer branch always returns here, with playback or the dialog started
                // through the callback.
                return
            }
        }
        // Episode tracking and next-episode lookup need a numeric series id.
        val requestedSeriesId = intent.getStringExtra("series_id").orEmpty()
        if (kind == "movie") {
            MovieHistory.select(this, provider)
            movieHistory = MovieHistory(this, SeriesHistory.identity(provider!!))
            watchedMovie = CatalogItem(channel.id, name, "movie", SearchSource(provider).safeArtwork(intent.getStringExtra("episode_image").orEmpty()), intent.getStringExtra("extension") ?: "mp4")
            // The movie history lookup runs once per instance and only when neither the intent nor
            // the saved state gave a position, so restarts after a decoder retry keep their own
            // position.
            if (!movieResumeChecked) {
                if (!intent.hasExtra("resume_position") && resumePosition == 0L)
                    resumePosition = movieHistory?.progress()?.firstOrNull { it.item.id == channel.id && !it.completed }?.position ?: 0L
                movieResumeChecked = true
            }
            // Cleared on each start; checkpointEpisode sets it for good once a final checkpoint
            // happens.
            movieFinished = false
        }
        if (kind == "episode" && requestedSeriesId.matches(Regex("[0-9]+"))) {
            episodeHistory = SeriesHistory(this, SeriesHistory.identity(provider!!))
            watchedEpisode = CatalogItem(
                channel.id, name, "episode", extension = intent.getStringExtra("extension") ?: "mp4",
                season = intent.getIntExtra("season", 0), episode = intent.getIntExtra("episode_number", 0),
                seriesId = requestedSeriesId, seriesName = intent.getStringExtra("series_name").orEmpty(),
                seriesImage = SearchSource(provider).safeArtwork(intent.getStringExtra("series_image").orEmpty())
            )
            // Starts the background series lookup for this episode.
            loadNextEpisode(provider)
        }
        // Any failure while resolving the address, including a missing recording file or a replay
        // from another provider, ends in the error overlay.
        val url = liveBufferUri ?: try {
            if (kind == "recording") LiveDvr.store(this).playlist(intent.getStringExtra("recording_id").orEmpty())
                .takeIf(File::isFile)?.let { Uri.fromFile(it).toString() } ?: throw IOException("Recording missing")
            else if (kind == "live") provider!!.stream(channel.id)
            // A replay from the guide rebuilds its archive window and must be from the active provider.
            else if (kind == "catchup") provider!!.let {
                require(intent.getStringExtra("archive_provider") == SeriesHistory.identity(it))
                // The replay address is rebuilt from the archive settings and start and end times
                // in the intent, plus the channel's live stream address and the current time.
                Catchup(intent.getIntExtra("archive_days", 0), intent.getStringExtra("archive_mode").orEmpty(), intent.getStringExtra("archive_template").orEmpty(), intent.getStringExtra("archive_zone").orEmpty())
                    .address(it, channel.id, it.stream(channel.id), Programme(name, "", intent.getLongExtra("archive_start", 0), intent.getLongExtra("archive_end", 0)), System.currentTimeMillis())
            }
            else provider!!.onDemand(channel.id, kind, intent.getStringExtra("extension") ?: "mp4")
        } catch (_: Exception) { showError("This item is unavailable. Choose another title."); return }
        // Every data spec opened by the network source is checked: only https passes, or http when
        // the provider allows it; cross-protocol redirects are refused.
        val source = ResolvingDataSource.Factory(
            DefaultHttpDataSource.Factory().setUserAgent("MineRix/0.3")
                .setConnectTimeoutMs(if (kind == "live") 30_000 else 8_000)
                .setReadTimeoutMs(if (kind == "live") 30_000 else 10_000)
                .setAllowCrossProtocolRedirects(false)
        ) { spec -> if (spec.uri.scheme !in listOf("https", "http") ||
                (spec.uri.scheme == "http" && provider?.allowHttp != true)) throw IOException("Stream transport is not permitted"); spec }
        // For buffer and recording playback the source is wrapped in DefaultDataSource, which
        // reads the local file: playlists itself and hands remote addresses to the checked source.
        val mediaSourceFactory = DefaultMediaSourceFactory(if (usingLiveBuffer || kind == "recording") DefaultDataSource.Factory(this, source) else source).apply {
            // Live loads retry after 2 s when streaming directly; on the local buffer C.TIME_UNSET
            // means no retry, so the error reaches onPlayerError and its recovery.
            if (kind == "live") setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy(0) {
                override fun getRetryDelayMsFor(error: LoadErrorHandlingPolicy.LoadErrorInfo) =
                    if (usingLiveBuffer) C.TIME_UNSET else 2_000L
            })
        }
        // Decoder fallback lets Media3 try another decoder when one fails to initialise.
        val renderers = DefaultRenderersFactory(this).also { factory ->
            factory.setEnableDecoderFallback(true)
            if (preferSoftware) factory.setMediaCodecSelector { mime, secure, tunneling ->
                // Software decoders are tried first.
                MediaCodecUtil.getDecoderInfos(mime, secure, tunneling).sortedBy { it.hardwareAccelerated }
            }
        }
        // Live seek steps are 10 s, matching the seekLive keys and options.
        ExoPlayer.Builder(this, renderers).setMediaSourceFactory(mediaSourceFactory).also { builder ->
            if (kind == "live") builder.setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000)
        }.build().also { active ->
            player = active
            video.player = active
            // Live seek buttons appear only when the local buffer is playing.
            video.setShowRewindButton(kind != "live" || usingLiveBuffer)
            video.setShowFastForwardButton(kind != "live" || usingLiveBuffer)
            active.addListener(object : Player.Listener {
                // A user seek resets the countdown, the visual probe and its match, and hides the
                // panel, so credits are judged again from the new position.
                override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                    if (player === active && reason in listOf(Player.DISCONTINUITY_REASON_SEEK, Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT)) {
                        gate.seek(); visualProbe?.reset(); visualMarker = null; hideNextEpisode()
                    }
                }
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Ignored for a replaced player and while an error or a stream switch is in
                    // progress.
                    if (player !== active || showingError || switching) return
                    progress.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                    when (playbackState) {
                        // An episode end goes to the next-episode logic; other on-demand kinds
                        // save a final checkpoint and show the finished message; a live stream end
                        // counts as a failure.
                        Player.STATE_ENDED -> if (kind == "episode") handleEpisodeEnd() else if (kind != "live") {
                            checkpointEpisode(final = true); showError("Playback finished.")
                        } else fail("The stream ended.")
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // On any stop of playback in the foreground, progress is saved and a cloud
                    // sync is requested before the replaced-player check.
                    if (!isPlaying && foreground) { checkpointEpisode(); CloudSync.request(this@PlaybackActivity, true) }
                    if (player !== active) return
                    if (!isPlaying) visualProbe?.reset()
                    // Playing again gives the local buffer its three recovery attempts back.
                    if (isPlaying) localRecoveries = 0
                    if (isPlaying && (watchedEpisode != null || watchedMovie != null)) {
                        if (watchedEpisode != null) episodeStarted = true
                        if (watchedMovie != null) movieStarted = true
                        // Restarts the 10 s save timer so saves are spaced from the latest start
                        // of play.
                        handler.removeCallbacks(saveEpisode)
                        handler.postDelayed(saveEpisode, 10_000)
                    }
                    // The channel and its variants are remembered once per playback, on the first
                    // moment it plays.
                    if (isPlaying && !recorded && kind == "live") { SettingsStore(this@PlaybackActivity).remember(LiveChannel(channel.id, name, channel.categoryId), variants); recorded = true }
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    if (player === active && kind == "live" && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                        // Only a user's pause or play counts; the value is reused when the buffer
                        // restarts (433) and when a new live player starts (479).
                        livePaused = !playWhenReady
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // On the local buffer, falling behind the live window or a missing segment
                    // file is recovered by restarting at the oldest buffered position up to three
                    // times; after that the buffer is dropped for direct playback.
                    if (player === active && usingLiveBuffer && error.errorCode in listOf(
                            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
                            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                        )
                    ) {
                        // Restart from the oldest buffered position a few times before giving up on the local buffer.
                        if (localRecoveries++ < 3) {
                            active.seekTo(0)
                            active.prepare()
                            active.playWhenReady = !livePaused
                            Toast.makeText(this@PlaybackActivity,
                                "Live pause buffer expired. Moved to the available history.",
                                Toast.LENGTH_LONG).show()
                        } else {
                            dvrUnavailable = "The local live buffer is unavailable. Playing directly."
                            startPlayback(allowDirect = true)
                        }
                        return
                    }
                    // The renderer format is only present for renderer errors; the log keeps the
                    // code, sample MIME type and codecs.
                    val format = (error as? ExoPlaybackException)?.rendererFormat
                    android.util.Log.w(
                        "MineRixPlayback",
                        "code=${error.errorCode}; format=${format?.sampleMimeType}; codec=${format?.codecs}"
                    )
                    // On a decoding failure, retry once with software decoders from the same position.
                    if (player === active && kind != "live" && !preferSoftware &&
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                    ) {
                        // The restart is posted and re-checks that the player is unchanged, so it
                        // runs after this callback returns and not after another restart.
                        preferSoftware = true
                        resumePosition = active.currentPosition.coerceAtLeast(0)
                        handler.post { if (player === active && !isFinishing) startPlayback() }
                        return
                    }
                    // Decoder-related codes get a device-capability message; everything else gets
                    // a generic one. For live, fail may switch to another version instead of
                    // showing it.
                    if (player === active) fail(when (error.errorCode) {
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                        PlaybackException.ERROR_CODE_DECODING_FAILED -> "This device cannot decode this title's video or audio format."
                        else -> "This stream is unavailable or unsupported by this device."
                    })
                }
            })
            val item = MediaItem.Builder().setUri(url)
            // Live streams get an explicit MIME type: the local buffer and m3u8 providers are HLS,
            // other providers MPEG-TS.
            if (kind == "live") item.setMimeType(when {
                usingLiveBuffer -> MimeTypes.APPLICATION_M3U8
                provider!!.format == "m3u8" -> MimeTypes.APPLICATION_M3U8
                else -> MimeTypes.VIDEO_MP2T
            })
            // Recording playlists are HLS like the live buffer.
            if (kind == "recording") item.setMimeType(MimeTypes.APPLICATION_M3U8)
            active.setMediaItem(item.build())
            // Recordings seek even at position 0; other on-demand kinds only seek for a positive
            // resume position.
            if (kind != "live" && (resumePosition > 0 || kind == "recording")) active.seekTo(resumePosition)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Resets the watchdog baseline so a stall is measured from this start.
            lastPosition = -1L
            lastProgress = SystemClock.elapsedRealtime()
            liveTiming.reset(lastProgress)
            // A live stream the user had paused starts prepared but paused.
            active.prepare(); active.playWhenReady = kind != "live" || !livePaused
            video.requestFocus()
            updateLiveActions()
        }
        // release removed all handler callbacks, so both loops are posted again for each new
        // player.
        handler.postDelayed(watchdog, 500L)
        handler.postDelayed(nextTick, 250L)
    }

    /**
     * Sets the credits and duration from the intent first, then replaces them with series details
     * fetched on the worker thread.
     */
    private fun loadNextEpisode(provider: Provider) {
        val current = watchedEpisode ?: return
        storedCredits = CreditsStore(this, SeriesHistory.identity(provider))
        // Intent values apply until the series details have loaded.
        providerDuration = intent.getLongExtra("episode_duration", 0).takeIf { it in 1_000L..86_400_000L } ?: 0
        providerCredits = intent.getLongExtra("credits_start", 0).takeIf { it in 1_000L..86_400_000L }
        // A saved user credits point takes precedence over the provider's.
        creditsMarker = storedCredits?.get(current.seriesId, current.id) ?: providerCredits
        // Use the caller's next-episode hint, if valid, while the details load.
        nextEpisode = intent.getBundleExtra("next_episode")?.let { next ->
            val id = next.getString("id").orEmpty()
            // The hint is used only if its id is numeric, differs from the current episode, and
            // belongs to the same series.
            if (id.matches(Regex("[0-9]+")) && id != current.id &&
                next.getString("series_id") == current.seriesId) {
                SeriesEpisode(
                    CatalogItem(
                        id,
                        next.getString("name").orEmpty(),
                        "episode",
                        SearchSource(provider).safeArtwork(next.getString("episode_image").orEmpty()),
                        ContentJson.extension(next.getString("extension").orEmpty()),
                        season = next.getInt("season"),
                        episode = next.getInt("episode_number"),
                        seriesId = current.seriesId,
                        seriesName = current.seriesName,
                        seriesImage = current.seriesImage
                    ),
                    creditsStartMs = next.getLong("credits_start").takeIf { it in 1_000L..86_400_000L },
                    durationMs = next.getLong("episode_duration").takeIf { it in 1_000L..86_400_000L } ?: 0
                )
            } else null
        }
        followingEpisode = null
        nextLoading = true; nextLoadFailed = false
        // The poster loader is recreated with the provider's http permission for the next-episode
        // artwork.
        posters?.close(); posters = PosterLoader(provider.allowHttp, 320)
        // Captured before the submit; release increments nextGeneration, so a result from before a
        // restart is ignored.
        val generation = nextGeneration
        val client = XtreamClient(provider).also { nextClient = it }
        // Any failure, including cancellation through nextClient, becomes a null result and marks
        // the lookup as failed.
        nextWorker.submit {
            val details = try {
                client.seriesDetails(
                    SeriesSummary(current.seriesId, current.seriesName, current.seriesImage)
                )
            } catch (_: Throwable) { null }
            runOnUiThread {
                if (generation != nextGeneration || isFinishing || isDestroyed) return@runOnUiThread
                nextLoading = false; nextLoadFailed = details == null
                if (details != null) {
                    // The details replace the hint, which may now become null if the current
                    // episode is the last one.
                    nextEpisode = EpisodeOrder.next(details.episodes, current.id)
                    followingEpisode = nextEpisode?.let { EpisodeOrder.next(details.episodes, it.item.id) }
                    details.episodes.firstOrNull { it.item.id == current.id }?.let {
                        // The provider's credits point changes only when the details carry one,
                        // and the duration only when it is positive.
                        providerCredits = it.creditsStartMs ?: providerCredits
                        if (it.durationMs > 0) providerDuration = it.durationMs
                    }
                }
                creditsMarker = storedCredits?.get(current.seriesId, current.id) ?: providerCredits
                // Playback may have ended while the details were loading.
                if (waitingAtEnd) handleEpisodeEnd()
            }
        }
    }

    /**
     * Player durations are negative (C.TIME_UNSET) until known, so the provider's value is used
     * until then.
     */
    private fun episodeDuration() = player?.duration?.takeIf { it > 0 } ?: providerDuration

    /**
     * Saves a final checkpoint and stops the watchdog. With auto-next, a next episode and a gate
     * that accepts the end, it restarts nextTick so the countdown runs at the end; otherwise it
     * shows the finished overlay.
     */
    private fun handleEpisodeEnd() {
        if (!foreground || isFinishing || switching) return
        checkpointEpisode(final = true)
        waitingAtEnd = true
        handler.removeCallbacks(watchdog)
        if (SettingsStore(this).autoNext && nextEpisode != null && gate.finish()) {
            showingError = false; overlay.visibility = View.GONE; window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            handler.removeCallbacks(nextTick); handler.post(nextTick)
        } else {
            // The message depends on the lookup state: still searching with auto-next on and not
            // dismissed, a next episode known, a failed lookup, or none available.
            showFinished(when {
                SettingsStore(this).autoNext && nextEpisode == null && nextLoading && !gate.dismissed -> "Episode finished. Finding the next episode…"
                nextEpisode != null -> "Episode finished."
                nextLoadFailed -> "Episode finished. Next-episode information could not be loaded."
                else -> "Episode finished. No further episode is available."
            })
        }
    }

    /**
     * Sets showingError so the watchdog, nextTick and player listeners stand down, and lets the
     * screen turn off.
     */
    private fun showFinished(message: String) {
        showingError = true; hideNextEpisode(); video.hideController(); progress.visibility = View.GONE
        overlay.removeAllViews(); overlay.addView(TvUi.label(this, message, 22f))
        val buttons = LinearLayout(this).apply {
            if (nextEpisode != null) addView(TvUi.button(this@PlaybackActivity, "Play next episode") {
                showingError = false; advanceEpisode()
            })
            // Reloads the provider and restarts the lookup; if the credentials cannot be read
            // nothing happens.
            if (nextLoadFailed) addView(TvUi.button(this@PlaybackActivity, "Retry next-episode lookup") {
                (try { CredentialStore(this@PlaybackActivity).load() } catch (_: Throwable) { null })
                    ?.let { loadNextEpisode(it); showFinished("Finding the next episode…") }
            })
            addView(TvUi.button(this@PlaybackActivity, "Back") { finish() })
        }
        overlay.addView(buttons); overlay.visibility = View.VISIBLE; buttons.getChildAt(0)?.requestFocus(); window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Rebuilt from scratch on each call; does nothing when no next episode is known.
     */
    private fun showNextEpisode() {
        val next = nextEpisode ?: return
        nextPanel.removeAllViews()
        nextPanel.addView(LinearLayout(this).apply {
            val art = ImageView(this@PlaybackActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "Next episode artwork"
            }
            addView(art, LinearLayout.LayoutParams(dp(96), dp(64)))
            // The episode image is used when present, otherwise the series image.
            posters?.load(art, next.item.image.ifBlank { next.item.seriesImage })
            addView(TvUi.label(this@PlaybackActivity, "Up next • S${next.item.season} E${next.item.episode}\n${next.item.name}", 17f)
                .apply { maxLines = 3; setPadding(dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        nextText = TvUi.label(this, "", 18f); nextPanel.addView(nextText)
        nextPanel.addView(LinearLayout(this).apply {
            nextPlay = TvUi.button(this@PlaybackActivity, "Play Now") { advanceEpisode() }
            addView(nextPlay, LinearLayout.LayoutParams(0, -2, 1f))
            // The button reads "Cancel" once the episode has ended; cancelling then shows the
            // finished overlay, because no more end event will arrive.
            addView(TvUi.button(this@PlaybackActivity, if (gate.atEnd) "Cancel" else "Continue Credits") {
                gate.cancel(); hideNextEpisode()
                if (player?.playbackState == Player.STATE_ENDED) handleEpisodeEnd()
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        // Focus goes to Play Now, so OK starts the next episode at once.
        video.hideController(); nextPanel.visibility = View.VISIBLE; nextPlay.requestFocus()
    }

    private fun hideNextEpisode() {
        // release calls this, so it returns if the panel has not been built yet.
        if (!this::nextPanel.isInitialized) return
        // Focus returns to the video only if it was inside the panel, so focus is not taken from a
        // dialog or button elsewhere.
        val focused = nextPanel.hasFocus(); nextPanel.visibility = View.GONE; if (focused) video.requestFocus()
    }

    /**
     * Saves a final checkpoint, then opens a new instance with the next and following episodes and
     * finishes this one; switching blocks other handlers meanwhile.
     */
    private fun advanceEpisode() {
        val next = nextEpisode ?: return
        if (!foreground || showingError || switching || isFinishing) return
        advancedEpisode = true; checkpointEpisode(final = true); gate.cancel(); hideNextEpisode(); switching = true
        player?.pause()
        startActivity(episodeIntent(this, next, followingEpisode)); finish()
    }

    /**
     * Every 10 s while a player exists, saving progress only while it is playing; started from
     * onIsPlayingChanged and cancelled by release.
     */
    private val saveEpisode = object : Runnable {
        override fun run() {
            if (player?.isPlaying == true) checkpointEpisode()
            if (player != null) handler.postDelayed(this, 10_000)
        }
    }

    /**
     * True only while the player reads the local live buffer playlist.
     */
    private var usingLiveBuffer = false
    /**
     * Counts recovery attempts from expired buffer errors; reset when playback starts or plays.
     */
    private var localRecoveries = 0
    /**
     * User pause state for live, kept across restarts and buffer recoveries.
     */
    private var livePaused = false
    private lateinit var liveActions: LinearLayout
    /**
     * Null for non-live items or when the controller has no time row.
     */
    private var liveIndicator: TextView? = null
    private var pictureDimmer: View? = null
    private lateinit var recordButton: Button
    /**
     * When set, the Record button shows this message instead of the duration list.
     */
    private var dvrUnavailable: String? = null
    /**
     * A recording length waiting for the live buffer's playlist; started by the LiveDvr callback
     * once playback begins.
     */
    private var pendingRecordingMinutes: Int? = null
    /**
     * Forces the buffer path even when live pause is off; set by beginRecording and cleared when
     * the buffer fails.
     */
    private var forceLiveBuffer = false
    /**
     * The recording length held while the notification permission is being asked for.
     */
    private var notificationRecordingMinutes: Int? = null
    private var movieStarted = false
    private var movieFinished = false
    /**
     * Makes the movie history lookup happen once per instance.
     */
    private var movieResumeChecked = false

    /**
     * "Time shifted" means more than 5 s behind the live default position: a default of 120_000 ms
     * and a current position of 110_000 ms is 10 s behind.
     */
    private fun updateLiveIndicator() {
        val active = player ?: return
        val timeline = active.currentTimeline
        val shifted = usingLiveBuffer && !timeline.isEmpty &&
            timeline.getWindow(active.currentMediaItemIndex, liveWindow).defaultPositionMs -
            active.currentPosition > 5_000L
        liveIndicator?.text = when {
            !active.playWhenReady -> "● LIVE · Paused"
            shifted -> "● LIVE · Time shifted"
            else -> "● LIVE"
        }
    }

    private fun updateLiveActions() {
        if (kind != "live") return
        // Follows LiveDvr's running recording, so it also shows a recording started from another
        // screen.
        recordButton.text = if (LiveDvr.recordingId() != null) "■ Stop recording" else "● Record"
    }

    /**
     * Jumps to the live edge, resumes and clears the remembered pause.
     */
    private fun goLive() {
        player?.run {
            seekToDefaultPosition()
            play()
            livePaused = false
            video.showController()
        }
    }

    /**
     * Seeking only works on a seekable local buffer; direct live streams get a hint instead.
     */
    private fun seekLive(delta: Long) {
        val active = player ?: return
        if (!usingLiveBuffer || !active.isCurrentMediaItemSeekable) {
            Toast.makeText(this, "Rewind becomes available as the live buffer fills.", Toast.LENGTH_SHORT).show()
            return
        }
        // Clamped to the buffered range: position 4_000 with a -10_000 step seeks to 0.
        active.seekTo((active.currentPosition + delta).coerceIn(0, active.duration.coerceAtLeast(0)))
        video.showController()
    }

    /**
     * With a recording running it offers to stop it; otherwise, unless the buffer was reported
     * unavailable, it offers 15, 30, 60 or 120 minutes.
     */
    private fun recordingOptions() {
        if (chooser?.isShowing == true) return
        if (LiveDvr.recordingId() != null) {
            chooser = AlertDialog.Builder(this).setTitle("Stop recording?")
                .setMessage("The saved recording will be available in Recordings.")
                .setPositiveButton("Stop recording") { _, _ -> LiveDvr.stopRecording(); updateLiveActions() }
                .setNegativeButton("Keep recording", null).show()
            return
        }
        dvrUnavailable?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show(); return }
        val durations = intArrayOf(15, 30, 60, 120)
        chooser = AlertDialog.Builder(this).setTitle("Record $name")
            .setItems(durations.map { "$it minutes" }.toTypedArray()) { _, which ->
                beginRecording(durations[which])
            }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Checks membership, then on API 33 and above asks for notification permission first and
     * resumes through onRequestPermissionsResult. A ready buffer records at once; otherwise
     * playback restarts on a forced buffer with the length held until the playlist is ready.
     */
    private fun beginRecording(minutes: Int, askNotifications: Boolean = true) {
        if (!Membership.require(this, PremiumFeature.RECORDING)) return
        if (askNotifications && Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationRecordingMinutes = minutes
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 71)
            return
        }
        if (usingLiveBuffer && LiveDvr.session?.ready == true) {
            runCatching { LiveDvr.requestRecording(this, minutes) }
                .onFailure { Toast.makeText(this, "Recording could not start.", Toast.LENGTH_LONG).show() }
            return
        }
        forceLiveBuffer = true
        pendingRecordingMinutes = minutes
        startPlayback()
    }

    /**
     * Request code 71 matches beginRecording; the recording continues whether or not the
     * permission was granted, without asking again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 71) notificationRecordingMinutes?.also { minutes ->
            notificationRecordingMinutes = null
            beginRecording(minutes, askNotifications = false)
        }
    }

    /**
     * Entries are matched by their label text in the handler below, so a label must be changed in
     * both places.
     */
    private fun playbackOptions() {
        if (chooser?.isShowing == true) return
        val items = mutableListOf("Subtitles / Captions")
        if (kind == "live") items += "Stream version"
        if (kind == "live") items += listOf(
            if (LiveDvr.recordingId() != null) "Stop recording" else "Record this channel",
            "Pause / Resume",
            "Rewind 10 seconds",
            "Forward 10 seconds",
            "Go Live",
            "Recordings"
        )
        if (watchedEpisode != null) items += listOf(
            "Save credits start at current position",
            "Remove saved credits point"
        )
        chooser = AlertDialog.Builder(this).setTitle("Playback options")
            .setItems(items.toTypedArray()) { _, which ->
                when (items[which]) {
                    "Stream version" -> { chooser = null; chooseStream() }
                    "Subtitles / Captions" -> { chooser = null; subtitleOptions() }
                    "Pause / Resume" -> { player?.run { playWhenReady = !playWhenReady }; video.showController() }
                    "Rewind 10 seconds" -> seekLive(-10_000)
                    "Forward 10 seconds" -> seekLive(10_000)
                    "Go Live" -> goLive()
                    "Record this channel", "Stop recording" -> { chooser = null; recordingOptions() }
                    "Recordings" -> startActivity(Intent(this, RecordingsActivity::class.java))
                    "Save credits start at current position" -> {
                        // Saves the position at the moment the option is picked, not when Save is
                        // pressed.
                        val marker = player?.currentPosition ?: 0L
                        chooser = AlertDialog.Builder(this).setTitle("Save this episode’s credits start?")
                            .setMessage("Use ${marker/60_000}:${"${(marker/1000)%60}".padStart(2,'0')} for this episode only.")
                            .setPositiveButton("Save") { _, _ ->
                                watchedEpisode?.also { item ->
                                    storedCredits?.set(item.seriesId, item.id, marker)
                                    creditsMarker = marker
                                    // The gate is reset the same way as after a seek, so the new
                                    // marker takes effect for the current position.
                                    gate.seek()
                                }
                            }.setNegativeButton("Cancel", null).show()
                    }
                    "Remove saved credits point" -> {
                        watchedEpisode?.also { item ->
                            storedCredits?.set(item.seriesId, item.id, null)
                            // Removing the saved point falls back to the provider's marker, which
                            // may be null.
                            creditsMarker = providerCredits
                            gate.seek()
                        }
                    }
                }
            }
            .setNegativeButton("Close", null).show().also { dialog ->
                dialog.listView.requestFocus(); dialog.listView.setSelection(0)
            }
    }

    /**
     * Rows are "Off", then one per supported embedded text track, then the online rows. With 2
     * tracks and a downloaded subtitle, rows 3 and 4 are the download and its timing and row 5
     * searches online.
     */
    private fun subtitleOptions() {
        val active = player ?: return
        val tracks = active.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .flatMap { group -> (0 until group.length)
                .filter { index -> group.isTrackSupported(index) }
                .map { index -> group to index } }
        val labels = tracks.mapIndexed { index, (group, trackIndex) ->
            val format = group.getTrackFormat(trackIndex)
            // The track label is preferred, then the language's display name, then a numbered
            // name.
            format.label?.takeIf { it.isNotBlank() }
                ?: format.language?.let { Locale.forLanguageTag(it).displayLanguage.takeIf(String::isNotBlank) }
                ?: "Captions ${index + 1}"
        }
        // Created once per playback and closed by release; its chooser callback records its own
        // dialogs so other dialogs stay blocked.
        val online = onlineSubtitles ?: OnlineSubtitles(this, active, video, onlineCaptionView, intent) {
            chooser = it
        }.also { onlineSubtitles = it }
        val options = listOf("Off") + labels +
            listOfNotNull(
                "Downloaded: ${online.label}".takeIf { online.label.isNotEmpty() },
                "Online subtitle timing".takeIf { online.label.isNotEmpty() }
            ) + listOf("Find Subtitles Online (SubDL)").takeIf {
                kind in listOf("movie", "episode")
            }.orEmpty()
        // The checked row is the first online row when online captions are on, else the selected
        // embedded track, or "Off". When text is enabled but no track is selected, indexOfFirst
        // gives -1 and the row is "Off".
        val selected = when {
            online.enabled -> tracks.size + 1
            !active.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) ->
                (tracks.indexOfFirst { (group, index) -> group.isTrackSelected(index) } + 1)
            else -> 0
        }
        chooser = AlertDialog.Builder(this)
            .setTitle(if (tracks.isEmpty()) "No captions available in this stream" else "Subtitles / Captions")
            .setSingleChoiceItems(options.toTypedArray(), selected.coerceAtLeast(0)) { dialog, which ->
                if (which > tracks.size) {
                    dialog.dismiss()
                    when (options[which]) {
                        "Find Subtitles Online (SubDL)" -> online.find()
                        "Online subtitle timing" -> online.timing()
                        else -> online.enable()
                    }
                    return@setSingleChoiceItems
                }
                // Choosing an embedded track or Off turns online captions off, clears earlier text
                // overrides, disables text only for "Off", and otherwise forces the chosen track.
                online.disable()
                active.trackSelectionParameters = active.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, which == 0)
                    .apply { if (which > 0) (tracks[which - 1].let { (g,i)->setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup,i)) }) }.build()
                dialog.dismiss()
            }
            .setNegativeButton("Close", null).show()
            .also {
                it.listView.requestFocus()
                it.listView.setSelection(selected.coerceAtLeast(0))
            }
    }

    /**
     * The switching flag makes a second failure during the same switch return early. For live,
     * when plan.next gives another version it is announced and started on the next loop pass;
     * otherwise the error overlay is shown.
     */
    private fun fail(reason: String) {
        if (showingError || switching || isFinishing) return
        switching = true; handler.removeCallbacks(watchdog)
        if (kind == "live" && plan.next() != null) {
            Toast.makeText(this, "Switching to ${variants[plan.current].label}", Toast.LENGTH_SHORT).show()
            handler.post { if (!isFinishing && !isDestroyed && (player != null || kind == "live")) startPlayback() }
        } else showError(reason + if (kind == "live") " No more stream versions are available. Retry or choose another channel." else " Retry or go back.")
    }

    /**
     * The current version is preselected; choosing any entry restarts playback on it.
     */
    private fun chooseStream() {
        if (chooser?.isShowing == true) return
        chooser = AlertDialog.Builder(this).setTitle("$name — stream version")
            .setSingleChoiceItems(variants.map { it.label }.toTypedArray(), plan.current) { dialog, which ->
                dialog.dismiss(); plan.select(which); startPlayback()
            }.setNegativeButton("Cancel", null).show()
    }

    /**
     * The player is stopped but kept until the next startPlayback or release; Retry selects the
     * current version again before restarting.
     */
    private fun showError(message: String) {
        if (isFinishing || isDestroyed) return
        showingError = true; hideNextEpisode(); handler.removeCallbacks(watchdog); player?.stop(); progress.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        video.hideController()
        overlay.removeAllViews(); overlay.addView(TvUi.label(this, message, 22f))
        val buttons = LinearLayout(this)
        val retry = TvUi.button(this, "Retry") { plan.select(plan.current); startPlayback() }
        buttons.addView(retry)
        if (kind == "live") buttons.addView(TvUi.button(this, "Stream options") { chooseStream() })
        buttons.addView(TvUi.button(this, "Back") { finish() })
        overlay.addView(buttons); overlay.visibility = View.VISIBLE; retry.requestFocus()
    }

    /**
     * All runnables here run on the main thread, where the player and views are used.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every 500 ms: for live it updates the indicator and lets liveTiming decide on failure with
     * the configured failover seconds. For other kinds a position that has not moved for 30 s
     * while the player should be playing fails the stream; pause, error or end reset the baseline.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            val active = player ?: return
            val now = SystemClock.elapsedRealtime()
            if (kind == "live") {
                updateLiveIndicator()
                if (liveTiming.sample(
                        now,
                        active.currentPosition,
                        active.isPlaying,
                        !active.playWhenReady || showingError,
                        SettingsStore(this@PlaybackActivity).failoverSeconds * 1_000L
                    )) {
                    fail("The live stream did not start or stopped responding.")
                    return
                }
                handler.postDelayed(this, 500)
                return
            }
            if (active.playWhenReady && !showingError && active.playbackState != Player.STATE_ENDED) {
                val position = active.currentPosition
                // Progress counts only in STATE_READY with a changed position, so buffering
                // without moving for 30 s (e.g. from 10_000 to 40_000 ms of realtime) fails.
                if (active.playbackState == Player.STATE_READY && position != lastPosition) lastProgress = now
                lastPosition = position
                if (now - lastProgress >= (if (kind != "live") 30 else SettingsStore(this@PlaybackActivity).failoverSeconds) * 1_000L) {
                    fail("The stream stopped responding.")
                    return
                }
            } else lastProgress = now
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Closes online subtitles and the probe, invalidates pending detail loads, resets the
     * countdown, removes every handler callback, then releases the player after detaching it from
     * the view. With keepDvr the live buffer session stays attached for the playlist that replaces
     * it.
     */
    private fun release(keepDvr: Boolean = false) {
        onlineSubtitles?.close(); onlineSubtitles = null
        visualProbe?.close(); visualProbe = null; visualMarker = null; visualUnavailable = false
        nextGeneration++; nextClient?.cancel(); nextEpisode = null; waitingAtEnd = false; nextLoading = false; hideNextEpisode(); gate.seek()
        handler.removeCallbacksAndMessages(null); video.player = null
        val old = player; player = null; old?.release()
        // Clears the shared provider pair only if its key carries this instance's prefix.
        if (activePlaybackProvider?.first?.startsWith("${System.identityHashCode(this)}:") == true) activePlaybackProvider = null
        usingLiveBuffer = false
        if (!keepDvr) LiveDvr.detach(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Each visible period starts a new playback and, where eligible, announces it to nearby
     * devices.
     */
    override fun onStart() { super.onStart(); startPlayback(); sharePresence(true) }

    /**
     * Watch Together presence: while this screen is started, devices signed into the same account
     * and profile on the home network can see what plays here and join it (promotePlayback).
     */
    private var presence: MirrorPlaybackPresence? = null

    /**
     * Any earlier announcement is closed first; a new one starts only for live, movie and episode
     * while signed in, and a failure to start leaves none.
     */
    private fun sharePresence(start: Boolean) {
        presence?.close(); presence = null
        if (start && kind in listOf("live", "movie", "episode") && MirrorAccount.signedIn(this)) presence = runCatching {
            MirrorPlaybackPresence(this, ProfileStore.owner(this), ProfileStore.activeId(this), PromotePlaybackReference(this)) { describePlayback() }
        }.getOrNull()
    }

    // Asked for on the presence listener's thread and built on the main thread, where the player lives.
    private fun describePlayback(): org.json.JSONObject = java.util.concurrent.FutureTask<org.json.JSONObject> {
        val active = player ?: error("Unavailable")
        check(foreground && !isFinishing)
        org.json.JSONObject().put("provider", CredentialStore(this).load()?.let(SeriesHistory::identity).orEmpty()).put("kind", kind)
            .put("itemId", intent.getStringExtra("id").orEmpty()).put("seriesId", intent.getStringExtra("series_id").orEmpty())
            .put("title", name).put("series", intent.getStringExtra("series_name").orEmpty())
            .put("season", intent.getIntExtra("season", 0)).put("episode", intent.getIntExtra("episode_number", 0))
            .put("artwork", intent.getStringExtra(if (kind == "episode") "series_image" else "episode_image").orEmpty())
            .put("television", DeviceForm.television(this)).put("playing", active.playWhenReady)
    }.also(::runOnUiThread).get(2, java.util.concurrent.TimeUnit.SECONDS)

    /**
     * Hands this playback to a Watch Together session for the device whose permit was verified:
     * the session goes on from the current position on the presence listener's address, scoped to
     * current(), and this screen gives way to MirrorHostActivity. The future carries the session's
     * invitation and a token for that peer; if the session cannot start, playback resumes here.
     */
    internal fun promotePlayback(permit: VerifiedMirrorPermit, peer: String, address: java.net.Inet4Address, current: () -> Boolean): java.util.concurrent.CompletableFuture<org.json.JSONObject> {
        // All steps run on the main thread. A failed check or load completes the future
        // exceptionally and restarts local playback if it was already released.
        val result = java.util.concurrent.CompletableFuture<org.json.JSONObject>()
        runOnUiThread {
            runCatching {
                val active = player
                // The same refusals as MirrorSession.load, checked before this playback stops.
                check(current() && foreground && !isFinishing && active != null && MirrorSession.active == null && LiveDvr.recordingId() == null &&
                    (kind == "live" || kind in listOf("movie", "episode") && ContentJson.extension(intent.getStringExtra("extension") ?: "mp4") in listOf("mp4", "mkv", "m4v")))
                val provider = CredentialStore(this).load() ?: error("No provider")
                // Position and play state are read before release so the session can go on from
                // them.
                val position = active!!.currentPosition.coerceAtLeast(0); val playing = active.playWhenReady
                // Taken before release, which detaches this screen from LiveDvr.
                val capture = LiveDvr.session
                resumePosition = position; release()
                // lateinit lets the acknowledge lambda refer to the session being built.
                lateinit var session: MirrorSession
                session = MirrorSession(applicationContext, provider, scopedAccess = current, bindAddress = address,
                    acknowledge = { check(current()); session.handler.post { session.confirm() } })
                MirrorSession.activate(session)
                session.prepared = { ready ->
                    if (ready) {
                        result.complete(org.json.JSONObject().put("endpoint", session.server.invitation())
                            .put("token", session.server.gate.admit(permit.scope.nonce, peer).getString("token")))
                        startActivity(Intent(this, MirrorHostActivity::class.java)); finish()
                    } else {
                        result.completeExceptionally(IllegalStateException("Unavailable"))
                        // When the session cannot prepare, it drains and closes, then playback
                        // resumes here if the screen is still in the foreground.
                        session.closeAfterDrain { if (foreground && !isFinishing) startPlayback() }
                    }
                }
                // The intent copy carries the current variant, position and play state to the
                // session.
                session.load(Intent(intent).putExtra("variant", plan.current).putExtra("mirror_position", position).putExtra("mirror_playing", playing), capture)
            }.onFailure { result.completeExceptionally(it); if (player == null && foreground && !isFinishing) startPlayback() }
        }
        return result
    }

    /**
     * Movies are saved only after they first played, and once finished they stay finished.
     * Recordings store their position under the recording id, reset to 0 on a final save. Episodes
     * count as finished on a final save, after an advance, or once the end was reached.
     */
    private fun checkpointEpisode(final: Boolean = false) {
        val active = player ?: return
        if (kind == "movie" && movieStarted) {
            movieFinished = movieFinished || final
            watchedMovie?.let { movieHistory?.record(it, active.currentPosition, active.duration.takeIf { value -> value > 0 } ?: 0, movieFinished) }
        }
        if (kind == "recording") getSharedPreferences("recording-progress", MODE_PRIVATE).edit()
            .putLong(intent.getStringExtra("recording_id").orEmpty(),
                if (final) 0L else active.currentPosition.coerceAtLeast(0))
            .apply()
        if (!episodeStarted) return
        watchedEpisode?.let {
            episodeHistory?.record(it, active.currentPosition, episodeDuration(), final || advancedEpisode || waitingAtEnd)
        }
    }

    /**
     * The sleep timer's action finishes the screen, which then stops and releases playback.
     */
    override fun onResume() {
        super.onResume(); foreground = true
        // Bedtime settings: the picture dimmer follows the stored brightness, and the sleep timer
        // ends playback when it fires.
        PictureBrightness.apply(pictureDimmer, PictureBrightness.get(this))
        SleepTimer.get(this).attach(this) { finish() }
    }

    /**
     * Resets the credits countdown and probe, hides the panel, saves progress and asks for a sync
     * before the screen loses focus.
     */
    override fun onPause() {
        foreground = false
        visualProbe?.reset(); gate.seek(); hideNextEpisode(); checkpointEpisode()
        CloudSync.request(this, true)
        super.onPause()
    }

    /**
     * Non-live items keep their position in resumePosition, so the next onStart resumes there; the
     * buffer session is detached as well.
     */
    override fun onStop() {
        sharePresence(false); checkpointEpisode()
        if (kind != "live") player?.let { resumePosition = it.currentPosition.coerceAtLeast(0) }
        chooser?.dismiss(); SleepTimer.get(this).detach(this)
        release(keepDvr = false)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("next_dismissed", gate.dismissed)
        // After onStop the player is null, so the position saved then is resumePosition.
        outState.putInt("variant", plan.current); outState.putLong("position", player?.currentPosition ?: resumePosition)
        outState.putBoolean("software", preferSoftware)
        super.onSaveInstanceState(outState)
    }

    /**
     * Cancels a running details request and stops the worker; queued work is discarded.
     */
    override fun onDestroy() { nextClient?.cancel(); nextWorker.shutdownNow(); posters?.close(); super.onDestroy() }

    /**
     * Keys handled here are consumed on both down and up and act on key-up. Checks run in order:
     * record, live seek, stop, menu, live stream versions, the next-episode panel, Back, the live
     * action row, then the player view.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (kind == "live" && event.keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            if (event.action == KeyEvent.ACTION_UP) recordingOptions()
            return true
        }
        // Rewind and fast-forward keys seek the live buffer directly.
        if (kind == "live" && event.keyCode in listOf(
                KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            )) {
            if (event.action == KeyEvent.ACTION_UP) seekLive(
                if (event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) -10_000L else 10_000L
            )
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (event.action == KeyEvent.ACTION_UP) {
                gate.cancel(); hideNextEpisode(); checkpointEpisode(); finish()
            }
            return true
        }
        // MENU opens the playback options; dialogs open on key-up.
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.action == KeyEvent.ACTION_UP) playbackOptions()
            return true
        }
        // While live controls are hidden, UP opens the stream versions.
        if (kind == "live" && !showingError && !video.isControllerFullyVisible &&
            event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.action == KeyEvent.ACTION_UP) chooseStream()
            return true
        }
        if (nextPanel.visibility == View.VISIBLE) {
            // The panel's buttons keep other keys; Back dismisses it and play/pause keys reach the player.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    gate.cancel(); hideNextEpisode()
                    if (player?.playbackState == Player.STATE_ENDED) handleEpisodeEnd()
                }
                return true
            }
            if (event.keyCode in listOf(
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    KeyEvent.KEYCODE_MEDIA_PLAY,
                    KeyEvent.KEYCODE_MEDIA_PAUSE
                )) return video.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
            return super.dispatchKeyEvent(event)
        }
        // Back goes to the activity, not to PlayerView.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        // A focused live action button handles its own keys.
        if (liveActions.hasFocus()) return super.dispatchKeyEvent(event)
        // Player keys are not passed to the video while an overlay is shown, so its buttons get
        // them.
        return if (!showingError && video.dispatchKeyEvent(event)) true else super.dispatchKeyEvent(event)
    }

    /**
     * Back always finishes the screen.
     */
    @Deprecated("API 28 remote compatibility")
    override fun onBackPressed() { finish() }
}
