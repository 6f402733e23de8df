/*
 * Connects this device to a TV's shared playback and then mirrors that playback on this screen.
 * onCreate picks one of three entry routes: a presence choice handed over from Home, a network
 * search for a saved TV or a signed-in account, or an invitation read from an extra or a link.
 * Each route ends by storing an authorised connection, calling showPlayer and starting the poll
 * loop. The poll reads host state every 750 ms, rebuilds the ExoPlayer when the revision changes
 * and steers position and speed to track the host, while local play, pause, seek and bar buttons
 * go to the TV through send. Network work runs on one worker thread and results return to the main
 * thread, where closed, presenceEpoch and profile checks throw away stale answers; stop tears
 * everything down once.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONObject

class MirrorClientActivity : Activity() {
    /**
     * The current link to the TV. Its token is non-empty only after pairing, a quick connection or
     * a handoff succeeds, and the poll, the discovery callbacks and stop all check that token.
     */
    private var connection: MirrorConnection? = null
    /**
     * The finder used by discover for TV invitations. discoverPresence closes it before starting
     * its own search, so only one kind of search runs at a time.
     */
    private var discovery: MirrorDiscovery? = null
    /**
     * The finder used by discoverPresence for devices that are already playing. It is closed
     * whenever presenceEpoch is bumped to abandon that search.
     */
    private var presenceFinder: MirrorDiscovery? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread, so requests reach the TV one at a time in the order they were submitted. After
     * shutdown in stop, tasks that are already queued still run, which is why the final disconnect
     * is queued before the shutdown.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var player: ExoPlayer? = null
    private var video: PlayerView? = null
    private lateinit var status: TextView
    private var top: LinearLayout? = null
    private var nextButton: Button? = null
    private var cancelButton: Button? = null
    private var bedtimeButton: android.view.View? = null
    private var pictureDimmer: android.view.View? = null
    /**
     * The latest host state. resumeItem and updateBar keep reading it after /state requests start
     * failing. The empty object at start has no "ready" flag, so updateBar treats it as not ready.
     */
    private var last = JSONObject()
    /**
     * True while this code changes the player itself, so the listeners in prepare do not forward
     * those changes to the TV as user commands.
     */
    private var applying = false
    /**
     * Volatile because send's worker task reads it off the main thread.
     */
    @Volatile private var closed = false
    /**
     * A generation counter for presence searches. Each search captures the value, and any bump
     * makes its pending callbacks, join buttons and timeout do nothing.
     */
    @Volatile private var presenceEpoch = 0
    /**
     * Set while discover is trying one found TV. Further invitations are ignored until that
     * attempt finishes, and discoverPresence will not start meanwhile.
     */
    private var attempting = false
    /**
     * Blocks overlapping pairing, joins and state reads. The poll skips a tick while it is set, so
     * at most one /state request is outstanding.
     */
    private var busy = false
    /**
     * request and nonce come from pair and are sent back on every /pair/poll for that pairing.
     */
    private var request = ""
    private var nonce = ""
    /**
     * Starts at -1 so the first state read always counts as a new revision.
     */
    private var revision = -1L
    /**
     * lastHostSeek is the host seekSerial already acted on. lastSyncSeek is the elapsedRealtime of
     * this device's last corrective seek, which follow uses to space those seeks at least 4 s
     * apart.
     */
    private var lastHostSeek = 0L
    private var lastSyncSeek = 0L
    /**
     * The previous poll's countdown, or -1 when there is none. A change from 0 or more to -1 hides
     * the controller once.
     */
    private var lastCountdown = -1
    private var commandNumber = 0L
    /**
     * Until this time, follow leaves the player alone so a local command is not undone before the
     * host state reflects it.
     */
    private var pendingUntil = 0L
    private var pairingDeadline = 0L
    /**
     * Counts consecutive failed state reads. Reaching exactly 3 switches the screen to
     * disconnected mode, and any successful read resets it to 0.
     */
    private var failures = 0
    private var resumeButton: Button? = null
    /**
     * Set while resumeHere is activating the saved provider. readState and send then ignore the
     * connection.
     */
    private var resumingHere = false
    /**
     * The account and profile captured when the player opened. Resume here runs only while both
     * are still the active ones.
     */
    private var resumeScope: Pair<String, String>? = null

    /**
     * Reschedules itself every 750 ms until closed. It reads state only when no read is pending
     * and a token exists, and stop cancels it through removeCallbacksAndMessages.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (closed) return
            if (!busy && !connection?.token.isNullOrBlank()) readState()
            handler.postDelayed(this, 750L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val body = MobileUi.page(this, "Watch Together")
        status =
            MobileUi.text(
                this,
                "Join the TV on your home Wi-Fi. The TV shares its existing stream; " +
                    "play, pause and seek controls affect both screens.",
            )
        body.addView(status)
        // Home route. MirrorHomeJoin.take returns null when the selection is no longer usable. The
        // return keeps this route from also parsing an invitation or adding a second Back button.
        if (intent.hasExtra("presence_selection")) {
            MobileUi.button(body, "Back") { finish() }
            val choice = MirrorHomeJoin.take(intent.getStringExtra("presence_selection").orEmpty())
            if (choice == null) status.text = "Playback is no longer available."
            else joinFromHome(choice)
            return
        }
        // Saved-TV route. One button searches for devices that are playing, the other searches for
        // the TV itself; the find_playback extra decides which search starts on its own.
        if (intent.getBooleanExtra("saved_tv", false)) {
            val found = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            MobileUi.button(body, "Find playing devices") { discoverPresence(found) }
            body.addView(found)
            MobileUi.button(body, "Connect to an existing shared session") {
                // Bumping the epoch first means presence results still in flight are dropped
                // before the TV search replaces them.
                presenceEpoch++
                presenceFinder?.close()
                found.removeAllViews()
                discover()
            }
            MobileUi.button(body, "Back") { finish() }
            if (getIntent().getBooleanExtra("find_playback", false)) discoverPresence(found)
            else discover()
            return
        }
        try {
            val encoded =
                intent.getStringExtra("invitation")
                    ?: intent.data?.takeIf { it.scheme == "minerix" && it.host == "mirror" || it.scheme == "https" && it.host == "tv-share.example" && it.path == "/join" }?.fragment
                    ?: throw IllegalStateException("Missing TV link")
            connection = MirrorConnection(MirrorRules.invitation(encoded))
            MobileUi.button(body, "Join This TV") { join() }
        } catch (_: Exception) {
            status.text =
                "This TV link is invalid. On the TV, open playback options → Watch Together " +
                    "on Phone, then scan its new QR code."
        }
        MobileUi.button(body, "Back") { finish() }
    }

    /**
     * A Home choice is valid only while the activity is open and the same account and profile are
     * active as when the choice was made.
     */
    private fun isCurrentHome(choice: MirrorPresenceChoice): Boolean =
        !closed &&
            ProfileStore.owner(this) == choice.account &&
            ProfileStore.activeId(this) == choice.profile

    /**
     * Runs the handoff on the worker. It passes lambdas that sign and verify scoped permits, plus
     * a lambda the join can use to check that the choice is still current.
     */
    private fun joinFromHome(choice: MirrorPresenceChoice) {
        if (!isCurrentHome(choice)) {
            status.text = "Playback is no longer available."
            return
        }
        status.text = "Joining ${choice.card.title}…"
        worker.execute {
            val result =
                runCatching {
                    choice.observed.join(
                        { scope -> MirrorAccount.scopedPermit(this, scope).getString("ticket") },
                        { ticket, scope -> MirrorAccount.verifyScoped(this, ticket, scope) },
                        { isCurrentHome(choice) },
                    )
                }
            runOnUiThread {
                // The profile may have changed, or the activity may have closed, during the join.
                // A client that connected anyway is told to disconnect on a plain thread, because
                // after stop the worker is already shut down.
                if (!isCurrentHome(choice)) {
                    result.getOrNull()?.let { client ->
                        Thread { runCatching { client.request("/disconnect", JSONObject()) } }
                            .start()
                    }
                    return@runOnUiThread
                }
                if (result.isSuccess) {
                    connection = result.getOrThrow()
                    showPlayer()
                    handler.post(poll)
                } else status.text = "Could not join. Return to Home to try again."
            }
        }
    }

    /**
     * The presence form of isCurrentHome. It also requires that no newer search or join has bumped
     * the epoch.
     */
    private fun isCurrentPresence(epoch: Int, profile: String, account: String): Boolean =
        !closed &&
            epoch == presenceEpoch &&
            profile == ProfileStore.activeId(this) &&
            account == ProfileStore.owner(this)

    /**
     * Searches for devices that are already playing. It does nothing while a join, a TV attempt or
     * shutdown is under way, and it needs an account because every step is signed with scoped
     * permits.
     */
    private fun discoverPresence(found: LinearLayout) {
        if (busy || closed || attempting) return
        if (!MirrorAccount.signedIn(this)) {
            status.text = "Sign in to find playback on your other devices."
            return
        }
        discovery?.close()
        discovery = null
        presenceFinder?.close()
        val epoch = ++presenceEpoch
        val observer = MirrorDiscovery(this, true)
        presenceFinder = observer
        // buttons maps a service name to its Join button. requested holds services already being
        // opened, so each service is opened at most once per search.
        val buttons = LinkedHashMap<String, Button>()
        val requested = LinkedHashSet<String>()
        found.removeAllViews()
        status.text = "Looking for playback on your home network…"
        val profile = ProfileStore.activeId(this)
        val account = ProfileStore.owner(this)

        // These local functions are passed as references to both openMirrorPresence and the later
        // join, so every step uses the same permit calls.
        fun sign(scope: MirrorPermitScope): String =
            MirrorAccount.scopedPermit(this, scope).getString("ticket")

        fun verify(ticket: String, scope: MirrorPermitScope) {
            MirrorAccount.verifyScoped(this, ticket, scope)
        }

        // The second lambda runs when a service disappears. It removes that service's button and
        // its requested entry, so the service can be opened again if it comes back.
        observer.find(
            "",
            { service ->
                runOnUiThread {
                    buttons.remove(service)?.let(found::removeView)
                    requested.remove(service)
                }
            },
        ) { invitation ->
            runOnUiThread {
                val service = invitation.getString("serviceName")
                // Accepts an invitation only while the search is current, nothing is joining and
                // fewer than 8 services have been requested. requested.add returns false for a
                // duplicate, so a service that reappears is not opened twice.
                if (isCurrentPresence(epoch, profile, account) && !busy && requested.size < 8 &&
                    requested.add(service)
                ) {
                    worker.execute {
                        val session =
                            runCatching {
                                openMirrorPresence(
                                    invitation,
                                    profile,
                                    ::sign,
                                    ::verify,
                                )
                            }
                        runOnUiThread {
                            // Drops the result if the search went stale, a join started, or the
                            // service vanished while it was being opened. A failed open leaves the
                            // service in requested, so it is not retried until it is lost and
                            // found again.
                            if (!isCurrentPresence(epoch, profile, account) || busy ||
                                !requested.contains(service)
                            ) {
                                return@runOnUiThread
                            }
                            session.onSuccess { observed ->
                                status.text = "Choose a programme to join."
                                val button =
                                    MobileUi.control(
                                        this,
                                        "Join ${observed.metadata.getString("title").take(160)}",
                                    ) {
                                        // The button may be tapped long after it was built, so it
                                        // checks the epoch and busy again before joining.
                                        if (!isCurrentPresence(epoch, profile, account) || busy) return@control
                                        busy = true
                                        status.text = "Joining shared playback…"
                                        worker.execute {
                                            val handoff =
                                                runCatching {
                                                    observed.join(
                                                        ::sign,
                                                        ::verify,
                                                    ) { isCurrentPresence(epoch, profile, account) }
                                                }
                                            runOnUiThread {
                                                busy = false
                                                if (isCurrentPresence(epoch, profile, account)) {
                                                    if (handoff.isSuccess) {
                                                        // Bumping the epoch after storing the connection
                                                        // makes the other pending results, their buttons and
                                                        // the 10 s timeout inert.
                                                        connection = handoff.getOrThrow()
                                                        presenceEpoch++
                                                        observer.close()
                                                        showPlayer()
                                                        handler.post(poll)
                                                    } else {
                                                        status.text = "Could not join. Look for playing devices again."
                                                    }
                                                } else {
                                                    // The user left or switched profile mid-join, so a
                                                    // session that opened anyway is closed on a plain
                                                    // thread rather than kept.
                                                    handoff.onSuccess { client ->
                                                        Thread {
                                                            runCatching {
                                                                client.request(
                                                                    "/disconnect",
                                                                    JSONObject(),
                                                                )
                                                            }
                                                        }.start()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                buttons[service] = button
                                found.addView(button)
                            }
                        }
                    }
                }
            }
        }
        // After 10 s the search is closed if it is still current. The no-playback message appears
        // only when no Join button was added and no join is running.
        handler.postDelayed(
            {
                if (isCurrentPresence(epoch, profile, account)) {
                    observer.close()
                    if (buttons.isEmpty() && !busy) {
                        status.text = "No authorised playback found. Try again on the same network."
                    }
                }
            },
            10_000L,
        )
    }

    /**
     * Searches for a TV. It needs a saved pairing pin or a signed-in account. With an account the
     * search filter is empty; otherwise it is the saved pin, so only the remembered TV answers.
     */
    private fun discover() {
        if (closed || attempting) return
        discovery?.close()
        val saved = MirrorTrust(this).load().optJSONObject("tv")
        val savedPin = saved?.optString("pin").orEmpty()
        if (savedPin.isEmpty() && !MirrorAccount.signedIn(this)) {
            status.text =
                "Sign into the same MineRix account on both devices, or scan your TV's QR code once to remember it."
            return
        }
        status.text = "Looking for your TV on the home network… Start Watch Together on the TV first."
        val observer = MirrorDiscovery(this)
        discovery = observer
        observer.find(if (MirrorAccount.signedIn(this)) "" else savedPin) { invitation ->
            runOnUiThread {
                // Only the first invitation is used while an attempt is running or a connection
                // already has a token. Later TVs are ignored.
                if (closed || attempting || connection?.token?.isNotEmpty() == true) return@runOnUiThread
                attempting = true
                worker.execute {
                    val result =
                        runCatching {
                            // The discovered invitation JSON is turned into UTF-8 bytes and then
                            // base64, then parsed by the same MirrorRules.invitation used for
                            // scanned links.
                            quickConnection(
                                MirrorConnection(
                                    MirrorRules.invitation(
                                        CloudCrypto.b64(
                                            invitation.toString().toByteArray(Charsets.UTF_8),
                                        ),
                                    ),
                                ),
                            )
                        }
                    runOnUiThread {
                        // Clearing attempting before the closed check lets a TV found later be
                        // tried after a failure, because the observer stays open when an attempt
                        // fails.
                        attempting = false
                        if (closed) return@runOnUiThread
                        result.onSuccess {
                            connection = it
                            observer.close()
                            showPlayer()
                            handler.post(poll)
                        }.onFailure {
                            status.text =
                                "Could not join that TV. Check both devices are signed into " +
                                    "the same account, or pair once with its QR code. Account-based " +
                                    "connections also need Internet access."
                        }
                    }
                }
            }
        }
        // After 20 s the search is closed unless a connection has a token. The identity check
        // ensures that a newer discover call, which replaced discovery, is not cut short by this
        // older timeout.
        handler.postDelayed(
            {
                if (!closed && discovery === observer && connection?.token.isNullOrEmpty()) {
                    observer.close()
                    status.text =
                        "No available TV connected. Start Watch Together on your TV, " +
                        "use the same home network, then tap Find My TV. Guest Wi-Fi may block discovery."
                }
            },
            20_000L,
        )
    }

    /**
     * Runs on the worker and returns the candidate with its token set, or throws. If the saved pin
     * matches this invitation and the stored secret is 43 characters, it first tries /pair/resume
     * with a signed proof. A failed resume is swallowed and the account path is used instead. For
     * example, with no saved TV the secret is empty, its length is 0, and the request goes
     * straight to /pair/account.
     */
    private fun quickConnection(candidate: MirrorConnection): MirrorConnection {
        val invitation = candidate.invitation
        val saved = MirrorTrust(this).load().optJSONObject("tv")
        val secret =
            if (saved?.optString("pin") == invitation.getString("pin")) saved?.optString("secret").orEmpty() else ""
        val nonce = CloudCrypto.b64(CloudCrypto.randomKey())
        var response =
            if (secret.length == 43) {
                runCatching {
                    candidate.request(
                        "/pair/resume",
                        JSONObject().put("nonce", nonce).put(
                            "proof",
                            MirrorProof.sign(secret, invitation.getString("session"), nonce),
                        ),
                    )
                }.getOrNull()
            } else {
                null
            }
        if (response == null) {
            val ticket = MirrorAccount.permit(this, invitation, nonce).getString("ticket")
            response =
                candidate.request(
                    "/pair/account",
                    JSONObject().put("nonce", nonce).put("ticket", ticket),
                )
            // The account receipt is verified before the token is stored, so the candidate gets a
            // token only after verify returns.
            MirrorAccount.verify(this, response.getString("receipt"), invitation, nonce)
        }
        candidate.token = response.getString("token")
        return candidate
    }

    /**
     * Joins through a scanned invitation. Without a matching saved pin and without an account, the
     * only route is interactive pairing. Otherwise a quick connection is tried first, and any
     * failure of it falls back to pair.
     */
    private fun join() {
        val current = connection ?: return
        if (busy || closed) return
        val saved = MirrorTrust(this).load().optJSONObject("tv")
        if (saved?.optString("pin") != current.invitation.getString("pin") &&
            !MirrorAccount.signedIn(this)
        ) {
            pair()
            return
        }
        busy = true
        status.text = "Connecting to your TV…"
        worker.execute {
            val result = runCatching { quickConnection(current) }
            runOnUiThread {
                busy = false
                if (closed) return@runOnUiThread
                result.onSuccess {
                    showPlayer()
                    handler.post(poll)
                }.onFailure { pair() }
            }
        }
    }

    /**
     * Starts interactive pairing with a fresh nonce and a 90 s window. The TV returns a request id
     * and a code, and the user compares that code on both screens. Polling for approval starts 1 s
     * later.
     */
    private fun pair() {
        if (busy || closed) return
        val current = connection ?: return
        busy = true
        nonce = CloudCrypto.b64(CloudCrypto.randomKey())
        pairingDeadline = SystemClock.elapsedRealtime() + 90_000L
        status.text = "Connecting securely to the TV…"
        worker.execute {
            val result =
                runCatching {
                    current.request(
                        "/pair/start",
                        JSONObject().put("invite", current.invitation.getString("invite"))
                            .put("nonce", nonce)
                            .put("name", "MineRix · ${Build.MODEL.take(30)}"),
                    )
                }
            runOnUiThread {
                busy = false
                if (closed) return@runOnUiThread
                result.onSuccess {
                    request = it.getString("request")
                    status.text =
                        "Compare this code on your TV:\n\n${it.getString("code")}\n\n" +
                        "Select Allow Phone on the TV only if both codes match. The TV stays in control of the stream."
                    handler.postDelayed({ pollApproval() }, 1_000L)
                }.onFailure {
                    status.text =
                        "Could not join the TV. Use a fresh QR code, check both devices are on " +
                        "the same home Wi-Fi, and avoid guest Wi-Fi that blocks devices from each other."
                }
            }
        }
    }

    /**
     * Each call sends one /pair/poll and, while no token has arrived, schedules the next call 1 s
     * later. The loop ends at the 90 s deadline, on any request failure, or once a token arrives.
     * It does not set busy, but the state poll cannot start before a token exists anyway.
     */
    private fun pollApproval() {
        if (closed) return
        if (SystemClock.elapsedRealtime() > pairingDeadline) {
            status.text = "TV approval expired. Scan a fresh TV code."
            return
        }
        val current = connection ?: return
        worker.execute {
            val result =
                runCatching {
                    current.request(
                        "/pair/poll",
                        JSONObject().put("invite", current.invitation.getString("invite"))
                            .put("request", request)
                            .put("nonce", nonce),
                    )
                }
            runOnUiThread {
                if (closed) return@runOnUiThread
                result.onSuccess {
                    if (it.has("token")) {
                        current.token = it.getString("token")
                        val secret = it.optString("remember")
                        // A 43-character remember secret is stored with the TV's pin so the next
                        // join can use /pair/resume. If saving fails, the error is ignored and the
                        // session still proceeds.
                        if (secret.length == 43) {
                            runCatching {
                                MirrorTrust(this)
                                    .save(
                                        JSONObject().put(
                                            "tv",
                                            JSONObject()
                                                .put("pin", current.invitation.getString("pin"))
                                                .put("secret", secret),
                                        ),
                                    )
                            }
                        }
                        showPlayer()
                        handler.post(poll)
                    } else handler.postDelayed({ pollApproval() }, 1_000L)
                }.onFailure {
                    status.text = "The TV did not approve this connection or the code expired. Scan a fresh TV code."
                }
            }
        }
    }

    /**
     * Replaces the join page with a full-screen player and a top bar. The account and profile are
     * captured first, and only when an owner exists, so Resume here is later limited to that same
     * owner and profile.
     */
    private fun showPlayer() {
        resumeScope =
            ProfileStore.owner(this).takeIf(String::isNotBlank)?.let {
                it to ProfileStore.activeId(this)
            }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Keep the player clear of system bars and display cutouts.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom,
                )
            }
            insets
        }
        video =
            PlayerView(this).apply {
                keepScreenOn = true
                // Controls hide after 4 s. Hiding them triggers updateBar through the visibility
                // listener, which hides the bar too unless something else keeps it up.
                controllerShowTimeoutMs = 4_000
                setShowSubtitleButton(true)
                findViewById<PlayerControlView>(androidx.media3.ui.R.id.exo_controller)
                    ?.setAnimationEnabled(false)
            }
        root.addView(video, FrameLayout.LayoutParams(-1, -1))
        // The dimmer is attached to the video surface view, so the brightness changed from the
        // phone menu applies to the picture only.
        pictureDimmer = video?.videoSurfaceView?.let { PictureBrightness.attach(it) }
        PictureBrightness.apply(pictureDimmer, PictureBrightness.get(this))
        // When the sleep timer fires, finish runs, which also disconnects from the TV through
        // stop.
        SleepTimer.get(this).attach(this) { finish() }
        top =
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(16, 12, 16, 12)
                setBackgroundColor(0xD0081830.toInt())
                // status is reassigned to this bar label. From here on every status update lands
                // in the bar rather than on the old page.
                status =
                    CinemaUi.label(
                        context,
                        "Connecting to the TV stream…",
                        15f,
                    ).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    }
                addView(status, LinearLayout.LayoutParams(0, -2, 1f))
                // Next Episode is shown only while the host state sets next, and Cancel Next only
                // during a countdown. Both just forward a command to the TV.
                nextButton =
                    button("Next Episode") { send("next") }
                        .also { addView(it, LinearLayout.LayoutParams(TvUi.dp(this@MirrorClientActivity, 125), TvUi.dp(this@MirrorClientActivity, 44))) }
                cancelButton =
                    button("Cancel Next") { send("cancel-next") }
                        .also {
                            it.visibility = View.GONE
                            addView(it, LinearLayout.LayoutParams(TvUi.dp(this@MirrorClientActivity, 100), TvUi.dp(this@MirrorClientActivity, 44)))
                        }
                addView(button("Browse") { browse() }, LinearLayout.LayoutParams(TvUi.dp(this@MirrorClientActivity, 90), TvUi.dp(this@MirrorClientActivity, 44)))
                // Hidden until the third consecutive failed read, and shown then only if the last
                // state carried a usable resume entry.
                resumeButton =
                    button("Resume here") { resumeHere() }
                        .also {
                            it.visibility = View.GONE
                            addView(it, LinearLayout.LayoutParams(TvUi.dp(this@MirrorClientActivity, 120), TvUi.dp(this@MirrorClientActivity, 44)))
                        }
                // The phone-only menu offers the sleep timer and picture brightness. After a
                // brightness change, the stored level is re-applied to the dimmer.
                if (!DeviceForm.television(this@MirrorClientActivity)) {
                    bedtimeButton =
                        button("⋮") {
                            AlertDialog.Builder(this@MirrorClientActivity)
                                .setTitle("This phone")
                                .setItems(arrayOf("Sleep timer", "Picture brightness")) { _, which ->
                                    if (which == 0) BedtimeUi.timer(this@MirrorClientActivity)
                                    else BedtimeUi.brightness(this@MirrorClientActivity) {
                                        PictureBrightness.apply(pictureDimmer, PictureBrightness.get(this@MirrorClientActivity))
                                    }
                                }
                                .setNegativeButton("Back", null)
                                .show()
                        }.also {
                            it.contentDescription = "Phone playback options"
                            it.setPadding(0, 0, 0, 0)
                            addView(
                                it,
                                LinearLayout.LayoutParams(
                                    TvUi.dp(this@MirrorClientActivity, 44),
                                    TvUi.dp(this@MirrorClientActivity, 44),
                                ),
                            )
                        }
                }
                // Disconnect only calls finish; stop inside finish sends /disconnect.
                addView(button("Disconnect") { finish() }, LinearLayout.LayoutParams(TvUi.dp(this@MirrorClientActivity, 110), TvUi.dp(this@MirrorClientActivity, 44)))
            }
        root.addView(top, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        setContentView(root)
        // Asks for insets again so the listener pads the new root, not the page it replaced.
        root.requestApplyInsets()
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        video?.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { updateBar() },
        )
    }

    /**
     * Shared style for bar buttons: single line, 14 sp text and dp-scaled padding.
     */
    private fun button(
        title: String,
        click: () -> Unit,
    ): Button =
        MobileUi.control(this, title, click).apply {
            isSingleLine = true
            textSize = 14f
            setPadding(TvUi.dp(context, 10), TvUi.dp(context, 6), TvUi.dp(context, 10), TvUi.dp(context, 6))
        }

    /**
     * MirrorBrowse issues catalog requests through this callback. Each runs on the worker, and
     * done receives the Result on that worker thread. A picked entry goes to the TV as a select
     * command.
     */
    private fun browse() {
        val current = connection ?: return
        MirrorBrowse.show(
            this,
            { data, done ->
                worker.execute {
                    val result = runCatching { current.request("/catalog", data) }
                    done(result)
                }
            },
        ) { select -> send("select", choice = select) }
    }

    /**
     * busy stays set until the answer is handled, so the 750 ms poll never stacks requests. The
     * round trip is measured on the worker right after the request and later passed to follow, so
     * the expected position can be corrected for latency.
     */
    private fun readState() {
        val current = connection ?: return
        busy = true
        val sent = SystemClock.elapsedRealtime()
        worker.execute {
            val result = runCatching { current.request("/state") }
            val roundTrip = SystemClock.elapsedRealtime() - sent
            runOnUiThread {
                busy = false
                // Results are dropped after closing, or while Resume here is handing playback to
                // another screen.
                if (closed || resumingHere) return@runOnUiThread
                result.onSuccess { state ->
                    failures = 0
                    resumeButton?.visibility = View.GONE
                    // A new revision, or a host that is not ready, means the current player no
                    // longer matches. For example, a stored revision of 5 and a state revision of
                    // 6 releases the player, and the next ready state builds a new one. applying
                    // masks the release from the listeners.
                    val changed = revision != state.optLong("revision")
                    last = state
                    if (changed || !state.optBoolean("ready", true)) {
                        applying = true
                        video?.player = null
                        player?.release()
                        player = null
                        applying = false
                        revision = state.optLong("revision")
                    }
                    if (state.optBoolean("ready", true)) {
                        if (player == null) prepare(state)
                        follow(state, roundTrip)
                    }
                    // Priority for the status text: the host's changing message, then a local
                    // player error, then the title with the play state.
                    val next =
                        if (!state.optBoolean("ready", true)) state.optString("message", "Changing programme…")
                        else if (player?.playerError != null) "This device could not read the shared video. Choose another programme, or check the TV for an error."
                        else "${state.optString("title")} · ${if (state.optBoolean("playing")) "Watching with TV" else "Paused on both screens"}"
                    // The text is set only when it differs, so an unchanged status is not
                    // reassigned on every poll.
                    if (status.text.toString() != next) status.text = next
                    if (!state.optBoolean("ready", true)) top?.visibility = android.view.View.VISIBLE
                    nextButton?.visibility =
                        if (state.optBoolean("next")) android.view.View.VISIBLE
                        else android.view.View.GONE
                    val countdown = state.optInt("countdown", -1)
                    cancelButton?.visibility =
                        if (countdown >= 0) android.view.View.VISIBLE
                        else android.view.View.GONE
                    // During a countdown its message replaces the status just set. When the
                    // countdown ends, the controller is hidden once.
                    if (countdown >= 0) {
                        status.text = "Next episode in ${countdown} seconds"
                    } else if (lastCountdown >= 0) video?.hideController()
                    lastCountdown = countdown
                    updateBar()
                }.onFailure {
                    failures++
                    if (failures == 3) {
                        applying = true
                        // Pausing with applying set stops local playback without sending a pause
                        // to the TV.
                        player?.pause()
                        applying = false
                        top?.visibility = android.view.View.VISIBLE
                        resumeButton?.visibility =
                            if (resumeItem() == null) android.view.View.GONE
                            else android.view.View.VISIBLE
                        status.text =
                            if (resumeItem() == null) "Shared playback disconnected. Reopen Watch Together to reconnect."
                            else "Shared playback ended or disconnected. Resume here to keep watching."
                        if (resumeItem() != null && DeviceForm.television(this)) {
                            resumeButton?.requestFocus()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a local catalog entry from the last state's resume block. The provider hash must be
     * 64 lowercase hex characters and the ids 1 to 30 digits. Only movies and episodes with an
     * mp4, mkv or m4v extension qualify, and an episode also needs a series id. Any mismatch
     * returns null. Title and kind come from the top level of the state, everything else from the
     * resume block.
     */
    private fun resumeItem(): Pair<String, CatalogItem>? {
        val value = last.optJSONObject("resume") ?: return null
        val providerHash = value.optString("provider")
        val id = value.optString("id")
        val type = last.optString("kind")
        val extension = value.optString("extension")
        val seriesId = value.optString("seriesId")
        if (!Regex("[a-f0-9]{64}").matches(providerHash) ||
            !Regex("[0-9]{1,30}").matches(id) ||
            type !in setOf("movie", "episode") ||
            extension !in setOf("mp4", "mkv", "m4v")
        ) {
            return null
        }
        if (type == "episode" && !Regex("[0-9]{1,30}").matches(seriesId)) return null
        return providerHash to CatalogItem(
            id = id,
            name = last.optString("title"),
            kind = type,
            extension = extension,
            season = value.optInt("season"),
            episode = value.optInt("episode"),
            seriesId = seriesId,
            seriesName = value.optString("series"),
        )
    }

    /**
     * Works only in disconnected mode. It takes the local position, or the host's last position
     * when there is no player, clamped to zero or more. It activates the saved provider and then
     * opens normal playback at that position. If the provider cannot be activated, the button is
     * enabled again and the error is shown.
     */
    private fun resumeHere() {
        if (failures < 3 || resumingHere) return
        val (providerHash, item) = resumeItem() ?: return
        val scope = resumeScope ?: return
        val (owner, profile) = scope
        if (!resumeHereValid(owner, profile)) return
        resumingHere = true
        resumeButton?.isEnabled = false
        status.text = "Opening your saved provider…"
        val position = (player?.currentPosition ?: last.optLong("position")).coerceAtLeast(0L)
        CloudSync.activateProviderWhen(
            this,
            providerHash,
            owner,
            { resumeHereValid(owner, profile) },
        ) { activated, error ->
            if (!resumeHereValid(owner, profile)) return@activateProviderWhen
            if (activated != null && error == null) {
                startActivity(
                    PlaybackActivity.catalogIntent(this, item)
                        .putExtra("resume_position", position),
                )
                finish()
            } else {
                resumingHere = false
                resumeButton?.isEnabled = true
                status.text = error ?: "The original provider is unavailable on this device."
            }
        }
    }

    /**
     * Resume here continues only while this activity is alive and the owner and profile captured
     * in showPlayer are still the active ones.
     */
    private fun resumeHereValid(
        owner: String,
        profile: String,
    ): Boolean =
        !closed &&
            !isFinishing &&
            !isDestroyed &&
            owner == ProfileStore.owner(this) &&
            profile == ProfileStore.activeId(this)

    /**
     * The bar stays up while disconnected, while the host is not ready, on a player error, during
     * a countdown, or while the controls are fully shown. Otherwise it hides with the controls.
     * The phone menu button follows the bar.
     */
    private fun updateBar() {
        val show =
            failures >= 3 ||
                !last.optBoolean("ready", false) ||
            (player?.playerError != null || lastCountdown >= 0 || video?.isControllerFullyVisible == true)
        top?.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        val visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        bedtimeButton?.visibility = visibility
    }

    /**
     * Builds the player for a ready state. Recording the current seekSerial means a host seek
     * already reflected in the starting position is not applied again, and clearing lastSyncSeek
     * allows a corrective seek at once.
     */
    private fun prepare(state: JSONObject) {
        lastHostSeek = state.optLong("seekSerial")
        lastSyncSeek = 0L
        val current = connection ?: return
        val path = state.getString("path")
        // Only /live.m3u8 or /media.mp4, .mkv or .m4v, optionally after an /m followed by digits
        // segment, are accepted. require throws for any other path before a player is built.
        require(path.matches(Regex("/(m[0-9]+/)?(live\\.m3u8|media\\.(mp4|mkv|m4v))")))
        video?.let { MirrorLiveUi.update(it, state.optString("kind") == "live") }
        val remote = ExoPlayer.Builder(
            this,
            DefaultRenderersFactory(this).setEnableDecoderFallback(true),
        ).setMediaSourceFactory(
            DefaultMediaSourceFactory(DataSource.Factory { MirrorRemoteSource(current) }),
        ).build()
        player = remote
        video?.player = remote
        remote.addListener(
            object : Player.Listener {
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    // Only changes requested by the user on this player are forwarded. The player
                    // === remote check ignores events from a player that has already been
                    // replaced.
                    if (player === remote && !applying && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                        send(if (playWhenReady) "play" else "pause")
                    }
                }

                override fun onPositionDiscontinuity(
                    oldPosition: Player.PositionInfo,
                    newPosition: Player.PositionInfo,
                    reason: Int,
                ) {
                    if (player === remote && !applying && reason == Player.DISCONTINUITY_REASON_SEEK) {
                        // A local seek is sent as an absolute position so it means the same thing
                        // to the host for live streams.
                        send("seek", position = absolute(remote))
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (player === remote) {
                        top?.visibility = android.view.View.VISIBLE
                        status.text = "${PlaybackProblem.describe(error)}\nYour connection is retained."
                    }
                }
            },
        )
        video?.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_subtitle)?.setOnClickListener {
            MirrorCaptions.show(this, remote)
        }
        // applying covers the whole setup, so the initial seek and play state are not echoed to
        // the TV.
        applying = true
        remote.setMediaItem(
            MediaItem.Builder()
                .setUri("${current.base}$path")
                .setMimeType(
                    when {
                        path.endsWith("m3u8") -> MimeTypes.APPLICATION_M3U8
                        path.endsWith("mkv") -> MimeTypes.VIDEO_MATROSKA
                        else -> MimeTypes.VIDEO_MP4
                    },
                )
                .build(),
        )
        // Live streams are not seeked here; follow aligns them once the timeline has a window
        // start.
        if (state.optString("kind") != "live") {
            remote.seekTo(state.optLong("position").coerceAtLeast(0))
        }
        remote.prepare()
        remote.playWhenReady = state.optBoolean("playing")
        applying = false
    }

    /**
     * Converts a position to the form the host uses. On-demand media uses the plain position. Live
     * media adds the window start time, giving 0 while the timeline is empty or the start is
     * unknown. For example, a window start of 50000 and a position of 30000 give 80000.
     */
    private fun absolute(player: Player): Long {
        if (last.optString("kind") != "live") return player.currentPosition.coerceAtLeast(0)
        val timeline = player.currentTimeline
        if (timeline.isEmpty) return 0
        val start = timeline.getWindow(player.currentMediaItemIndex, Timeline.Window()).windowStartTimeMs
        return if (start == C.TIME_UNSET) 0 else start + player.currentPosition
    }

    /**
     * Steers the local player toward the host. A local command inside its 1.5 s grace period skips
     * this entirely. The finally block resets applying even on the early returns.
     */
    private fun follow(
        state: JSONObject,
        roundTripMilliseconds: Long,
    ) {
        val remote = player ?: return
        if (SystemClock.elapsedRealtime() < pendingUntil) return
        applying = true
        try {
            var target = MirrorRules.expectedPosition(state, roundTripMilliseconds)
            val live = state.optString("kind") == "live"
            // The live target is absolute, so the window start is subtracted to get a player
            // position. Without a known start, or with a target of 0, nothing is changed.
            if (live) {
                if (remote.currentTimeline.isEmpty) return
                val start = remote.currentTimeline.getWindow(remote.currentMediaItemIndex, Timeline.Window()).windowStartTimeMs
                if (start == C.TIME_UNSET || target == 0L) return
                target -= start
            }
            val buffering = state.optBoolean("buffering")
            val wantPlaying = state.optBoolean("playing") && !buffering
            val now = SystemClock.elapsedRealtime()
            val error = target - remote.currentPosition
            val remoteSeek = state.optLong("seekSerial")
            val seekable = remote.playbackState == Player.STATE_READY && remote.isCurrentMediaItemSeekable
            val remoteSeekChanged = remoteSeek != lastHostSeek
            // MirrorRules.correction turns the drift into a speed, or null when a seek is needed.
            // Whether a seek is allowed also depends on a new host seek, or on 4 s having passed
            // since the last corrective seek.
            val correction =
                MirrorRules.correction(
                    error,
                    wantPlaying,
                    live,
                    remoteSeekChanged,
                    now - lastSyncSeek >= 4_000L,
                )
            // A null correction seeks, provided the player is ready on seekable media and the host
            // is not buffering. A non-null value becomes the speed, and 1x is used whenever no
            // adjustment can be made. For example, a correction of 1.05 plays at 1.05x without
            // seeking.
            val seek = seekable && !buffering && correction == null
            val speed = if (!seek && seekable && !buffering) (correction ?: 1f) else 1f
            // Changes under 0.005 are skipped, so the speed is not reset on every poll.
            if (kotlin.math.abs(remote.playbackParameters.speed - speed) >= 0.005f) {
                remote.setPlaybackSpeed(speed)
            }
            if (seek) {
                // The target is clamped between 0 and the duration, with a negative duration
                // treated as 0.
                remote.seekTo(target.coerceIn(0, remote.duration.coerceAtLeast(0)))
                lastSyncSeek = now
            }
            // A host seek counts as handled only when a correction could have been applied, so a
            // seek that arrives during buffering is acted on later.
            if (seekable && !buffering) lastHostSeek = remoteSeek
            remote.playWhenReady = wantPlaying
        } finally {
            applying = false
        }
    }

    /**
     * Forwards one control command. Nothing is sent after closing, while disconnected or while
     * resuming here. The 1.5 s pendingUntil window keeps follow from reversing the command before
     * the host state shows it.
     */
    private fun send(
        op: String,
        position: Long = 0L,
        choice: String = "",
    ) {
        if (closed || failures >= 3 || resumingHere) return
        val current = connection ?: return
        pendingUntil = SystemClock.elapsedRealtime() + 1_500L
        // Each command carries the session and the revision it refers to, a random 16-byte id and
        // a number that increases for every command sent by this activity.
        val body =
            JSONObject().put("session", current.invitation.getString("session"))
                .put("revision", revision).put("op", op).put("choice", choice)
                .put("position", position).put("id", CloudCrypto.b64(ByteArray(16).also(SecureRandom()::nextBytes)))
                .put("number", ++commandNumber)
        worker.execute {
            // The activity may have closed while the command waited in the queue.
            if (closed) return@execute
            val result = runCatching { current.request("/control", body) }
            if (result.isFailure) runOnUiThread {
                if (!closed) status.text = "Control did not reach the TV. Check the local Wi-Fi connection."
            }
        }
    }

    /**
     * Runs once, guarded by closed. It cancels the poll and every pending timeout, releases the
     * player with applying set, and invalidates presence work. The disconnect is queued before the
     * shutdown, so it still runs on the worker, and the token is cleared after it.
     */
    private fun stop() {
        if (closed) return
        closed = true
        handler.removeCallbacksAndMessages(null)
        applying = true
        video?.player = null
        player?.release()
        player = null
        presenceEpoch++
        presenceFinder?.close()
        discovery?.close()
        connection?.takeIf { it.token.isNotEmpty() }?.let { active ->
            worker.execute {
                runCatching { active.request("/disconnect", JSONObject()) }
                active.token = ""
            }
        }
        worker.shutdown()
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Every exit path through finish disconnects first.
     */
    override fun finish() {
        stop()
        super.finish()
    }

    // While the controller is hidden, a remote's OK key reveals the playback controls instead of
    // activating the focused action.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Before showPlayer there is no player view, and keys are handled normally.
        val playerView = video ?: return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            -> if (playerView.isControllerFullyVisible || !playerView.hasFocus() && currentFocus != null) {
                return super.dispatchKeyEvent(event)
            } else {
                if (event.action == KeyEvent.ACTION_UP) {
                    playerView.showController()
                    playerView.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_play_pause)?.requestFocus()
                }
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            -> {
                // In disconnected mode, media keys are consumed. Releasing Play or Play/Pause
                // tries Resume here, and Pause does nothing.
                if (failures >= 3) {
                    if (event.action == KeyEvent.ACTION_UP && event.keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        resumeHere()
                    }
                    return true
                }
                if (event.action == KeyEvent.ACTION_UP) {
                    // Setting playWhenReady here is not under applying, and Media3 reports it as a
                    // user request, so the listener in prepare forwards it to the TV.
                    player?.let {
                        it.playWhenReady =
                            if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) true
                            else if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) false
                            else !it.playWhenReady
                        playerView.showController()
                    }
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Leaving the screen ends the shared session, and the activity finishes if it is not already
     * finishing.
     */
    override fun onStop() {
        SleepTimer.get(this).detach(this)
        stop()
        if (!isFinishing) super.finish()
        super.onStop()
    }

    override fun onDestroy() {
        SleepTimer.get(this).detach(this)
        // If onStop already ran, stop returns at once here.
        stop()
        super.onDestroy()
    }
}
