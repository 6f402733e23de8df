/*
 * Runs one shared playback session on the host. A single-thread worker prepares a content source:
 * an injected factory, a downloaded on-demand file, or a live DVR playlist. The main-thread
 * handler then starts an ExoPlayer that reads that source through the switchboard. A 250 ms tick
 * builds a JSON snapshot, which the embedded server hands to the paired phone. Phone commands come
 * back through the server, are posted to the main thread and applied by control. A generation
 * counter, bumped by every load, lets late async results and stale commands be dropped. The
 * companion keeps at most one active session, and close releases resources on a background thread
 * before running callbacks.
 */
package org.minerix.launcher

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * A non-null sourceFactory replaces the built-in live and on-demand preparation. With
 * recordHistory false, resume lookup and progress saving are skipped. A non-null scopedAccess
 * makes a scoped share: the check is re-run before each load, command and save, and it turns off
 * discovery advertising and the automatic sleep-timer attach.
 */
class MirrorSession(
    private val context: Context,
    private val provider: Provider,
    private val sourceFactory: ((Intent) -> MirrorContent)? = null,
    private val recordHistory: Boolean = true,
    private val scopedAccess: (() -> Boolean)? = null,
    private val acknowledge: (() -> Unit)? = null,
    bindAddress: java.net.Inet4Address? = null,
) {
    companion object {
        /**
         * instance backs active; draining holds a session that close has already detached from
         * active but whose release thread has not yet finished.
         */
        private var instance: MirrorSession? = null
        private var draining: MirrorSession? = null
        val active: MirrorSession? get() = instance
        /**
         * Returns the current session if there is one. Otherwise it builds a session on the
         * application context from stored credentials, and error throws IllegalStateException when
         * none are stored.
         */
        fun obtain(context: Context): MirrorSession {
            active?.let { return it }
            val app = context.applicationContext
            return MirrorSession(app, CredentialStore(context).load() ?: error("No provider")).also {
                instance = it
            }
        }
        fun background() {
            active?.close()
        }
        /**
         * Installs a session built elsewhere. check throws if another session is active or this
         * one is already closed.
         */
        internal fun activate(session: MirrorSession) {
            check(active == null && !session.closed)
            instance = session
        }
        /**
         * Callbacks arrive after an asynchronous release, so play is skipped when the activity has
         * gone away meanwhile.
         */
        private fun resume(activity: android.app.Activity, play: () -> Unit) {
            if (!activity.isFinishing && !activity.isDestroyed) play()
        }
        /**
         * Ends Watch Together before local playback starts. With [confirm] and
         * a connected phone the user is asked first; [play] runs once the
         * session has been released.
         */
        fun afterSharing(
            activity: android.app.Activity,
            confirm: Boolean,
            cancelled: () -> Unit = {},
            play: () -> Unit,
        ) {
            // Both branches run play only after closeAfterDrain reports the release finished. This
            // keeps the old player and server from overlapping with local playback.
            val shared = active ?: run {
                // A previous end already detached it from active so a fresh
                // session can be opened; callbacks must wait for that release.
                val ending = draining
                if (ending != null) ending.closeAfterDrain { resume(activity, play) }
                else resume(activity, play)
                return
            }
            // The dialog appears only when the caller asked for confirmation and a phone is
            // connected. In every other case the share is closed straight away.
            if (confirm && shared.server.gate.connected()) {
                android.app.AlertDialog.Builder(activity)
                    .setTitle("Watch Together is playing")
                    .setMessage("End playback on the other screen and switch to this channel?")
                    .setPositiveButton("Stop sharing & play") { _, _ ->
                        shared.closeAfterDrain { resume(activity, play) }
                    }
                    .setNegativeButton("Keep watching") { _, _ -> cancelled() }
                    .setOnCancelListener { cancelled() }
                    .show()
            } else shared.closeAfterDrain { resume(activity, play) }
        }
    }

    val catalogue = MirrorCatalogue(context, provider)
    /**
     * Provider revision captured at construction; load compares it with the current one and
     * refuses if they differ.
     */
    private val providerRevision = SearchCatalog.revision(context)
    private val trust = MirrorTrust(context)
    private val board = MirrorSwitchboard()
    /**
     * A single thread, so source preparation, catalogue lookups and next-episode lookups run in
     * submission order. close waits for it to terminate.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * All state except the volatile fields is read and changed on this main-looper handler.
     */
    val handler = Handler(Looper.getMainLooper())
    var player: ExoPlayer? = null
        private set
    /**
     * Applied to the next player that start builds, then cleared, so it affects one player only.
     */
    internal var initialTracks: TrackSelectionParameters? = null
    /**
     * Copy of the loaded item's intent. kind(), publish and save all read the title's metadata
     * from it.
     */
    private var current = Intent()
    private var next: SeriesEpisode? = null
    /**
     * Set by the "next" op so that load's first save records the finished episode as completed;
     * load resets it right after.
     */
    private var markCompleted = false
    /**
     * Incremented by every load and published as "revision". control drops commands carrying
     * another revision, and async callbacks compare their captured epoch with it.
     */
    private var generation = 0L
    /**
     * Published in the snapshot; it increases on each seek discontinuity of the current player, so
     * every seek shows up as a new value.
     */
    private var seekSerial = 0L
    /**
     * Set true in start and false by load, problem and close. It gates save and the snapshot's
     * "ready" flag.
     */
    private var ready = false
    /**
     * Set by leavePlayer and cleared by attach. While true the player stays muted, and tick closes
     * the session once the phone disconnects.
     */
    private var hostBrowsing = false
    private var confirmed = false
    /**
     * Volatile because close reads it from its release thread to close a source still being
     * prepared; start clears it once it takes that source.
     */
    @Volatile private var preparing: MirrorContent? = null
    var message = "Preparing shared playback…"
        private set
    /**
     * Volatile because the server reads it through a lambda on its own threads. publish builds a
     * complete object before assigning it, so readers never see a half-built one.
     */
    @Volatile private var snapshot = JSONObject().put("ready", false).put("revision", 0)
    /**
     * The server gets a snapshot reader, a command sink that hops to the main thread, a catalogue
     * loader, and a pairing check that verifies the body's ticket with its nonce and then permits
     * the invite.
     */
    val server = MirrorServer(board, { snapshot }, { data -> handler.post { control(data) } },
        { catalogue.load(it) }, { body, invite ->
            val nonce = body.getString("nonce")
            MirrorAccount.verify(context, body.getString("ticket"), invite, nonce)
            MirrorAccount.permit(context, invite, nonce)
        },
        bindAddress = bindAddress,
        scopedAccess = scopedAccess,
        acknowledge = acknowledge,
        notify = { phone, code ->
            handler.post {
                // Kept so that attach can replay a request that arrived while no screen was
                // attached.
                pendingApproval = phone to code
                // No screen is attached to show the request; open the host screen.
                if (approval == null) {
                    context.startActivity(Intent(context, MirrorHostActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                }
                approval?.invoke(phone, code)
            }
        })
    var ui: (() -> Unit)? = null
    var approval: ((String, String) -> Unit)? = null
    private var pendingApproval: Pair<String, String>? = null
    /**
     * elapsedRealtime in ms at which the next episode loads automatically; 0 means no countdown is
     * running.
     */
    private var endDeadline = 0L
    private var resumeDescriptor = JSONObject()
    private var lastSave = 0L
    /**
     * Main-thread loop every 250 ms. It stops for good once close removes the handler callbacks,
     * and the closed check also stops any run already queued.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (closed) return
            // While the host browses elsewhere, losing the phone ends the share.
            if (hostBrowsing && !server.gate.connected()) { close(); return }
            // The deadline is cleared before next() runs, so a rejected or failing next is not
            // retried on every tick.
            if (endDeadline > 0 && SystemClock.elapsedRealtime() >= endDeadline) { endDeadline = 0; next() }
            publish()
            // Progress is saved at most every 10 s. lastSave starts at 0, so the first tick with a
            // ready player saves at once.
            if (SystemClock.elapsedRealtime() - lastSave > 10_000) {
                save(false)
                lastSave = SystemClock.elapsedRealtime()
            }
            ui?.invoke()
            handler.postDelayed(this, 250)
        }
    }
    private var discovery: MirrorDiscovery? = null

    init {
        // Interactive sessions end when the sleep timer runs out.
        handler.post {
            if (!closed && scopedAccess == null) {
                // ui is captured before close clears it, so the screen can still refresh to show
                // the timer message.
                SleepTimer.get(context).attach(this) {
                    message = "Sleep timer finished"
                    val update = ui
                    close()
                    update?.invoke()
                }
            }
        }
        // The gate reads the stored phone through the first lambda and persists a newly trusted
        // phone through the second.
        server.gate.trust({ trust.load().optString("phone") }) {
            trust.save(JSONObject().put("phone", it))
        }
        // Only interactive sharing advertises.
        if (scopedAccess == null) MirrorDiscovery(context).also { it.advertise(server.invitation()); discovery = it }
        // Starts the tick loop. It runs on the main thread after construction finishes.
        handler.post(tick)
    }

    // True when access is governed by an external check.
    internal val isScoped get() = scopedAccess != null

    // Marks a scoped share as accepted and puts it under the sleep timer.
    internal fun confirm() {
        // Without this flag, save records nothing for a scoped session.
        confirmed = true
        SleepTimer.get(context).attach(this) { close() }
    }

    fun sourceIdentity() = SeriesHistory.identity(provider)

    fun hasTrustedPhone() = trust.load().optString("phone").length > 0

    /**
     * Drops the live connection and the stored phone, then refreshes the invitation; the message
     * tells the user to pair again.
     */
    fun forget() {
        server.gate.disconnect(); trust.clear(); server.gate.refreshInvitation()
        message = "Phone forgotten. Scan a new QR code to pair again."
        ui?.invoke()
    }

    /**
     * Undoes leavePlayer's mute and replays any approval request that arrived while detached, so
     * it is not lost.
     */
    fun attach(update: () -> Unit, allow: (String, String) -> Unit) {
        hostBrowsing = false
        player?.volume = 1f
        ui = update
        approval = allow
        pendingApproval?.let { allow(it.first, it.second) }
        update()
    }

    fun detach() { ui = null; approval = null }

    /**
     * Closes at once if no phone is connected, because then neither the host screen nor a phone is
     * watching.
     */
    internal fun leavePlayer() {
        hostBrowsing = true
        // Mute the host while it browses elsewhere.
        player?.volume = 0f
        // A share that lost both its screen and its phone serves nobody.
        if (!server.gate.connected()) close()
    }

    internal fun hasPlayerView(): Boolean = ui != null

    /**
     * Forwards the decision to the gate and clears the pending request so attach will not replay
     * it.
     */
    fun approve(code: String, allow: Boolean) {
        server.gate.approve(code, allow)
        pendingApproval = null
        ui?.invoke()
    }

    /**
     * Main thread only. All refusals happen before any teardown, so a rejected load leaves the
     * current programme playing. Only after they pass does it save, release and bump the
     * generation.
     */
    fun load(intent: Intent, previous: LiveDvrSession? = null) {
        if (closed) return
        if (scopedAccess != null && !scopedAccess.invoke()) {
            problem("Account or profile changed. Reopen Watch Together."); return
        }
        // A provider change invalidates the session.
        if (SearchCatalog.revision(context) != providerRevision) {
            problem("Your provider changed. Stop sharing and start a new session.")
            return
        }
        // Refuse before tearing anything down while a recording runs.
        if (LiveDvr.recordingId() != null) {
            message = "Finish the recording before changing shared content."
            ui?.invoke()
            return
        }
        val kind = intent.getStringExtra("kind") ?: "live"
        val ext = ContentJson.extension(intent.getStringExtra("extension") ?: "mp4")
        // Only these kinds and containers can be shared.
        if (kind !in listOf("live", "movie", "episode") ||
            (kind != "live" && ext !in listOf("mp4", "mkv", "m4v"))
        ) {
            message = "This format cannot be shared yet. Your current programme is unchanged."
            ui?.invoke()
            return
        }
        // Saves before the old player is released, so the outgoing title's last position and
        // completion are recorded.
        save(markCompleted); markCompleted = false
        // The old live capture is closed on the worker before new content is prepared.
        val oldCapture = LiveDvr.session ?: previous
        LiveDvr.detach(this)
        ready = false
        val old = player
        player = null
        old?.release()
        next = null
        endDeadline = 0
        current = Intent(intent)
        val epoch = ++generation
        // Looks up resume only when no explicit position was passed. It takes the first history
        // entry with the same id that is not completed, or 0 when there is none.
        if (recordHistory && kind != "live" && !current.hasExtra("resume_position") && !current.hasExtra("mirror_position")) {
            val id = current.getStringExtra("id").orEmpty()
            val provider = SeriesHistory.identity(provider)
            val resume = if (kind == "movie") MovieHistory(context, provider).progress().firstOrNull { it.item.id == id && !it.completed }?.position
            else SeriesHistory(context, provider).progress().firstOrNull { it.episode.id == id && !it.completed }?.position
            current.putExtra("resume_position", resume ?: 0L)
        }
        // Identity of the loaded title for scoped sessions, read once and
        // pinned to this generation.
        resumeDescriptor = if (isScoped && (kind == "movie" || kind == "episode")) JSONObject()
            .put("provider", sourceIdentity())
            .put("id", current.getStringExtra("id").orEmpty())
            .put("extension", ext)
            .put("seriesId", current.getStringExtra("series_id").orEmpty())
            .put("series", current.getStringExtra("series_name").orEmpty().take(200))
            .put("season", current.getIntExtra("season", 0))
            .put("episode", current.getIntExtra("episode_number", 0))
        else JSONObject()
        // A separate copy for the worker, so later changes to current on the main thread cannot
        // affect the preparation.
        val selected = Intent(current)
        message = "Loading ${current.getStringExtra("name").orEmpty()}…"
        publish()
        ui?.invoke()
        worker.execute {
            // Clears the old source from the switchboard before preparing the new one.
            board.replace(null)
            val started = runCatching {
                // A failed check here becomes the failure result, which problem reports.
                check(oldCapture == null || oldCapture.awaitClosed())
                check(!closed)
                if (sourceFactory != null) {
                    val source = sourceFactory.invoke(selected)
                    preparing = source
                    // Reads the source's resource once so it is shown to respond before use. On
                    // any failure the half-prepared source is closed before the error propagates.
                    try { check(!closed); source.resource(source.path) } catch (t: Throwable) { source.close(); throw t }
                    source
                } else if (kind == "live") {
                    null
                } else {
                    // Per-load directories are named by a random UUID. Older ones matching the
                    // 36-character UUID pattern are deleted first, so only the current load's
                    // download remains.
                    val cache = File(context.cacheDir, "mirror-cache").apply {
                        mkdirs()
                        // Remove per-session directories left by earlier loads.
                        listFiles()?.filter { it.isDirectory && it.name.matches(Regex("[a-f0-9-]{36}")) }?.forEach {
                            it.deleteRecursively()
                        }
                    }
                    val source = MirrorVod(
                        provider.onDemand(selected.getStringExtra("id").orEmpty(), kind, ext), provider.allowHttp,
                        File(cache, UUID.randomUUID().toString()), ext,
                    )
                    preparing = source
                    try { check(!closed); source.resource(source.path) } catch (t: Throwable) { source.close(); throw t }
                    source
                }
            }
            // A session closed meanwhile must not publish the prepared source.
            if (closed) { started.getOrNull()?.close(); return@execute }
            handler.post {
                // A newer load or a close happened meanwhile, so this result is closed and
                // discarded.
                if (closed || epoch != generation) { started.getOrNull()?.close(); return@post }
                started.onSuccess { source ->
                    if (source != null) start(source, epoch) else {
                        // The channel index picks from the parallel variant, label and category
                        // lists. For example, variants ["12","34"] with variant 1 gives id "34"
                        // and labels[1], or "Primary" if that label is missing.
                        val ids = current.getStringArrayListExtra("variants").orEmpty()
                        val index = current.getIntExtra("variant", 0)
                        val id = ids.getOrNull(index) ?: current.getStringExtra("id").orEmpty()
                        // Only numeric channel ids are accepted.
                        if (!id.matches(Regex("[0-9]+"))) {
                            problem("Channel information is unavailable.")
                            return@onSuccess
                        }
                        val variant = ChannelVariant(
                            id,
                            current.getStringArrayListExtra("labels").orEmpty().getOrNull(index) ?: "Primary",
                            current.getStringArrayListExtra("categories").orEmpty().getOrNull(index) ?: "",
                        )
                        // The callback may fire many times. start runs only while no player
                        // exists, so later playlist updates never create a second player.
                        LiveDvr.attach(context, this, provider, variant, current.getStringExtra("name").orEmpty()) {
                            // A late state from an older generation must not
                            // reach the current player.
                            if (closed || epoch != generation) return@attach
                            if (it.error != null) problem("This channel cannot currently be shared. Choose another programme or stop sharing.")
                            else if (it.playlist != null && player == null) start(MirrorLive(it.playlist), epoch)
                        }
                    }
                }.onFailure { problem("This programme could not be shared. Choose another title or stop sharing to use normal playback.") }
            }
        }
    }

    /**
     * Runs on the main thread. A source that arrives after a newer load or a close is closed
     * instead of started.
     */
    private fun start(source: MirrorContent, epoch: Long) {
        if (closed || epoch != generation) { source.close(); return }
        board.replace(source)
        if (preparing === source) preparing = null
        // Every data source the player opens reads from the switchboard, so the media URI only
        // needs to carry board.path.
        val p = ExoPlayer.Builder(context, DefaultRenderersFactory(context).setEnableDecoderFallback(true))
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DataSource.Factory { MirrorLocalSource(board) })
            ).build()
        player = p
        // Keeps the host silent if it started browsing while the source was preparing.
        if (hostBrowsing) p.volume = 0f
        initialTracks?.let { p.trackSelectionParameters = it }
        initialTracks = null
        p.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (player == p && reason == Player.DISCONTINUITY_REASON_SEEK) seekSerial++
            }

            // Publishes on every event of the current player so the phone sees
            // transport changes without waiting for the next tick.
            override fun onEvents(player: Player, events: Player.Events) {
                if (this@MirrorSession.player == p) publish()
            }

            override fun onPlayWhenReadyChanged(value: Boolean, reason: Int) {
                if (!value && this@MirrorSession.player == p) save(false)
            }

            // The first READY fires the one-shot prepared callback with true. ENDED saves as
            // completed and, when auto-next is on and a next episode is known, starts the
            // countdown.
            override fun onPlaybackStateChanged(state: Int) {
                if (player != p) return
                if (state == Player.STATE_READY)
                    prepared?.also { prepared = null; it(true) }
                if (state == Player.STATE_ENDED) {
                    save(true)
                    if (next != null && SettingsStore(context).autoNext)
                        endDeadline = SystemClock.elapsedRealtime() + SettingsStore(context).nextCountdown * 1000L
                    ui?.invoke()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                    if (player != p) return
                    // Falling behind the live window is recovered by jumping back to the live edge
                    // and preparing again. Other errors show a message and leave the session open.
                    if (kind() == "live" && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        p.seekToDefaultPosition(); p.prepare()
                    } else problem(PlaybackProblem.describe(error) + "\nYour phone is still connected.")
                }
        })
        // Live content is HLS. Otherwise the MIME type is Matroska when the switchboard path ends
        // in "mkv", and MP4 for anything else.
        p.setMediaItem(
            MediaItem.Builder().setUri("minerix-local://session${board.path}")
                .setMimeType(
                    if (kind() == "live") MimeTypes.APPLICATION_M3U8
                    else if (board.path.endsWith("mkv")) MimeTypes.VIDEO_MATROSKA else MimeTypes.VIDEO_MP4
                ).build(),
        )
        if (kind() != "live") {
            // A phone-supplied mirror_position takes precedence over resume_position, which
            // defaults to 0; negative values clamp to 0.
            p.seekTo(current.getLongExtra("mirror_position", current.getLongExtra("resume_position", 0)).coerceAtLeast(0))
        }
        ready = true
        p.prepare()
        // Defaults to playing unless the intent carries mirror_playing false.
        p.playWhenReady = current.getBooleanExtra("mirror_playing", true)
        message = current.getStringExtra("name").orEmpty()
        publish()
        ui?.invoke()
        val seriesId = current.getStringExtra("series_id").orEmpty()
        val episode = current.getStringExtra("id").orEmpty()
        val seriesName = current.getStringExtra("series_name").orEmpty()
        // Looks up the next episode on the worker, and only for numeric series ids. If playback
        // already ended before the answer came back, the countdown is started here instead of in
        // onPlaybackStateChanged.
        if (kind() == "episode" && seriesId.matches(Regex("[0-9]+"))) {
            worker.execute {
                if (closed) return@execute
                val nextEpisode = runCatching { EpisodeOrder.next(catalogue.details(seriesId, seriesName).episodes, episode) }.getOrNull()
                handler.post {
                    if (closed || epoch != generation) return@post
                    next = nextEpisode
                    if (p.playbackState == Player.STATE_ENDED && next != null && SettingsStore(context).autoNext)
                        endDeadline = SystemClock.elapsedRealtime() + SettingsStore(context).nextCountdown * 1000L
                    publish()
                    ui?.invoke()
                }
            }
        }
    }

    /**
     * Missing kind counts as live, the same default load uses.
     */
    private fun kind() = current.getStringExtra("kind") ?: "live"
    /**
     * On-demand content returns the player offset. Live content returns window start plus offset,
     * for example 100000 + 5000 = 105000, or 0 when the timeline is empty or the start is unknown.
     */
    private fun position(p: Player): Long {
        if (kind() != "live") return p.currentPosition.coerceAtLeast(0)
        if (p.currentTimeline.isEmpty) return 0L
        val start = p.currentTimeline.getWindow(p.currentMediaItemIndex, Timeline.Window()).windowStartTimeMs
        return if (start == C.TIME_UNSET) 0L else start + p.currentPosition
    }

    /**
     * Countdown is rounded up to whole seconds, for example a deadline 2500 ms away gives (2500 +
     * 999) / 1000 = 3. It is -1 when no countdown runs.
     */
    private fun publish() {
        val p = player
        snapshot = JSONObject()
            .put("ready", ready && p != null)
            .put("revision", generation)
            .put("seekSerial", seekSerial)
            .put("title", current.getStringExtra("name").orEmpty().take(200))
            .put("kind", kind())
            .put("position", if (p != null) position(p) else 0L)
            .put("duration", if (p != null) p.duration.coerceAtLeast(0) else 0L)
            .put("playing", p?.playWhenReady ?: false)
            .put("buffering", !(p != null && p.playbackState == Player.STATE_READY))
            .put("sampled", SystemClock.elapsedRealtime())
            .put("seekable", p?.isCurrentMediaItemSeekable ?: false)
            .put("next", next != null)
            .put("countdown", if (endDeadline > 0) ((endDeadline - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0) else -1L)
            .put("message", message)
            .put("resume", resumeDescriptor)
    }

    fun control(data: JSONObject) {
        // A command without "revision" defaults to the current generation and is accepted; one
        // tagged with an older generation is ignored.
        if (closed || data.optLong("revision", generation) != generation) return
        // Scoped access is rechecked for every command.
        if (scopedAccess != null && !scopedAccess.invoke()) return
        when (data.optString("op")) {
            "cancel-next" -> { cancelNext(); return }
            "play" -> { endDeadline = 0; player?.play() }
            "pause" -> { endDeadline = 0; player?.pause() }
            "seek" -> {
                endDeadline = 0
                val p = player ?: return
                var target = data.optLong("position")
                // Live positions are absolute; convert to the window offset.
                if (kind() == "live" && !p.currentTimeline.isEmpty) {
                    val start = p.currentTimeline.getWindow(p.currentMediaItemIndex, Timeline.Window()).windowStartTimeMs
                    if (start == C.TIME_UNSET) return
                    target -= start
                }
                if (p.isCurrentMediaItemSeekable) p.seekTo(target.coerceIn(0, p.duration.coerceAtLeast(0)))
            }
            // Browse choices arrive as tokens resolved by the catalogue.
            "select" -> {
                val token = data.optString("choice")
                val wanted = generation
                worker.execute {
                    val result = runCatching { catalogue.selection(token) }
                    handler.post {
                        if (closed || wanted != generation) return@post
                        result.onSuccess(::load)
                            .onFailure {
                                message = "This choice expired. Reopen Browse."
                                ui?.invoke()
                            }
                    }
                }
                return
            }
            "next" -> {
                // markCompleted makes load record the current episode as completed before the next
                // one replaces it.
                next?.let { markCompleted = true; load(PlaybackActivity.episodeIntent(context, it)); markCompleted = false }
                return
            }
            else -> {}
        }
        // After play, pause, seek or an unknown op, the phone and screen get fresh state and
        // progress is saved.
        publish(); save(false); ui?.invoke()
    }
    /**
     * Goes through control so the closed and scoped checks apply. The command has no revision, so
     * it always matches the current generation.
     */
    fun next() = control(JSONObject().put("op", "next"))
    fun hasNext() = next != null
    fun isLive() = kind() == "live"
    /**
     * Read from the last snapshot, so it can lag by up to one tick.
     */
    fun countdown() = snapshot.optInt("countdown", -1)
    fun cancelNext() { endDeadline = 0; publish(); ui?.invoke() }
    /**
     * Needs a player, ready set and recordHistory on. Scoped sessions also need confirm and a
     * passing access check. The title is written to movie or series history by kind, and live
     * content is never recorded.
     */
    private fun save(ended: Boolean) {
        val p = player ?: return
        // Scoped sessions record progress only once confirmed and while
        // access still holds.
        if (!ready || !recordHistory ||
            scopedAccess != null && (!confirmed || !scopedAccess.invoke())) return
        val item = CatalogItem(current.getStringExtra("id").orEmpty(), current.getStringExtra("name").orEmpty(),
            kind(), current.getStringExtra("episode_image").orEmpty(), current.getStringExtra("extension") ?: "mp4",
            season = current.getIntExtra("season", 0), episode = current.getIntExtra("episode_number", 0),
            seriesId = current.getStringExtra("series_id").orEmpty(), seriesName = current.getStringExtra("series_name").orEmpty(), seriesImage = current.getStringExtra("series_image").orEmpty())
        val provider = SeriesHistory.identity(provider)
        if (kind() == "movie") MovieHistory(context, provider).record(item, p.currentPosition, p.duration, ended || p.playbackState == Player.STATE_ENDED)
        if (kind() == "episode") SeriesHistory(context, provider).record(item, p.currentPosition, p.duration, ended || p.playbackState == Player.STATE_ENDED)
    }
    /**
     * Clears ready so save stops recording, and fires a pending prepared callback once with false.
     */
    private fun problem(text: String) { ready = false; message = text; publish(); ui?.invoke(); prepared?.also { prepared = null; it(false) } }
    /**
     * One-shot result of the first preparation. The first READY or problem consumes it, and close
     * clears it.
     */
    internal var prepared: ((Boolean) -> Unit)? = null
    /**
     * Volatile because the worker and release threads read it.
     */
    @Volatile private var closed = false
    /**
     * Counted down once when the release thread finishes; later closeAfterDrain calls wait on it.
     */
    private val closedDown = CountDownLatch(1)
    fun close() = closeAfterDrain {}

    // Runs done once the release has actually finished, not merely been
    // scheduled.
    internal fun closeAfterDrain(done: () -> Unit) {
        if (closed) {
            Thread { closedDown.await(); handler.post { done() } }.apply { isDaemon = true }.start()
            return
        }

        SleepTimer.get(context).detach(this); save(false); closed = true; if (instance === this) { instance = null; draining = this }; handler.removeCallbacksAndMessages(null)
        prepared = null; ui = null; approval = null; ready = false; val old = player; player = null; old?.release()
        LiveDvr.detach(this); discovery?.close(); server.gate.disconnect();
        // shutdown lets queued worker tasks finish but accepts no new ones. The release thread
        // closes the in-flight source and the server, waits for the worker, counts down the latch
        // and posts done, clearing draining if it still points here.
        worker.shutdown(); val close = Thread {
            try { preparing?.close(); server.close() } finally {
                worker.awaitTermination(Long.MAX_VALUE, java.util.concurrent.TimeUnit.SECONDS)
                closedDown.countDown()
                handler.post { if (draining === this) draining = null; done() }
            }
        }.apply { name = "MineRix-sharing-close"; isDaemon = true }
        close.start()
    }
}
