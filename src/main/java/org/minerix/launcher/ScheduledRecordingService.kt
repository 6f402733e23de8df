/*
 * Runs one scheduled recording plan as a foreground service, from start request to finished
 * capture. onStartCommand loads the plan on a single worker thread. It then checks profile,
 * membership, timing and competing sessions on the main thread, and checks provider capacity and
 * storage back on the worker. After a final main-thread re-check it attaches to LiveDvr and starts
 * recording when the capture first reports a playlist. Every outcome goes through finish, which
 * runs once and releases the capture, wake lock, foreground state and plan record.
 */
package org.minerix.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScheduledRecordingService : Service() {
    /**
     * Flags, timers and finish all run on this main-thread handler, and worker results are posted
     * back here before they touch state.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs RecordingPlans reads and updates in submission order, so a state written by
     * finish lands after any "starting" or "recording" update queued before it.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var wake: PowerManager.WakeLock? = null
    /**
     * Empty while idle; once set, a later start for a different plan cannot replace it.
     */
    private var planId = ""
    private var plan: RecordingPlan? = null
    private var capture: LiveDvrSession? = null
    private var client: XtreamClient? = null
    private var started = false
    /**
     * Set only by finish; every pending callback checks it and drops out once it is true.
     */
    private var finishing = false

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("scheduled-recording", "Scheduled recording", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(text: String): Notification {
        // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, and the stop intent
        // carries no "plan" extra, so tapping Stop ends whichever plan is active.
        val open = PendingIntent.getActivity(this, 0, Intent(this, RecordingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 0, Intent(this, ScheduledRecordingService::class.java).setAction("stop"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "scheduled-recording") else Notification.Builder(this)
        return builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("MineRix • Scheduled recording")
            .setContentText(text).setContentIntent(open).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build()).build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service goes to the foreground before any other handling, including stop requests;
        // if the system refuses, the plan ends as failed.
        val n = notification("Checking recording…")
        try {
            // Id 72 is reused by notify once recording starts, replacing this text with the
            // programme title.
            if (Build.VERSION.SDK_INT >= 29) startForeground(72, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else @Suppress("DEPRECATION") startForeground(72, n)
        } catch (_: Exception) {
            if (planId.isBlank() && intent?.action != "stop") planId = intent?.getStringExtra("plan").orEmpty()
            finish("failed", "Android prevented the background recording service. Check device background limits."); return START_NOT_STICKY
        }
        if (intent?.action == "stop") {
            val requested = intent.getStringExtra("plan")
            // A stop with no plan or the current plan cancels it; a stop for another plan stops
            // the service only when nothing is active, and is otherwise ignored.
            if (requested.isNullOrBlank() || requested == planId) finish("cancelled", "Stopped by viewer.") else if (planId.isBlank()) stopSelf()
            return START_NOT_STICKY
        }
        if (planId.isNotBlank()) {
            val requested = intent?.getStringExtra("plan")
            // A second plan arriving while one is active is marked failed rather than replacing
            // the running capture.
            if (!requested.isNullOrBlank() && requested != planId) worker.execute { RecordingPlans(this).update(requested, "failed", "Another scheduled recording is still finishing; no capture was replaced.") }
            return START_NOT_STICKY
        }
        // A blank id matches no stored plan, so setup fails with "Schedule is unavailable" and,
        // with the id still empty, finish writes no plan update.
        planId = intent?.getStringExtra("plan").orEmpty()
        // Held for six hours plus a two-minute margin.
        wake = (getSystemService(Service.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MineRix:scheduled-recording").apply { acquire((6 * 60 + 2) * 60 * 1000L) }
        // Setup watchdog: removed by finish, and it does nothing once recording has started.
        main.postDelayed({ if (!started && !finishing) finish("failed", "Recording setup timed out. Check the provider and device background limits.") }, 90_000)
        val id = planId
        worker.execute {
            // A storage exception gives the same "unavailable" result as a missing plan or one no
            // longer in the "scheduled" state.
            val loaded = runCatching { RecordingPlans(this).all().firstOrNull { it.id == id && it.state == "scheduled" } }
            main.post {
                val p = loaded.getOrNull() ?: return@post finish("failed", "Schedule is unavailable.")
                if (finishing) return@post
                // activePlan is published before the checks below, so it can name a plan that then
                // fails; onDestroy clears it.
                plan = p; activePlan = p
                if (RecordingAlarms.isCancelled(p.id)) return@post finish("cancelled", "Cancelled before recording started.")
                if (p.owner != ProfileStore.owner(this) || p.profile != ProfileStore.activeId(this)) return@post finish("failed", "Account or household profile changed. Reopen that profile and reschedule.")
                // Start is allowed up to one second early: with from at 10,000 ms, a clock of
                // 9,200 passes and 8,900 is missed.
                if (p.until <= System.currentTimeMillis() || System.currentTimeMillis() < p.from - 1_000L) return@post finish("missed", "Programme ended or the device clock changed.")
                if (!Membership.allows(this, PremiumFeature.RECORDING)) return@post finish("failed", "Premium recording access is unavailable. Local recordings are preserved.")
                if (MirrorSession.active != null || LiveDvr.recordingId() != null) return@post finish("failed", "Another recording or Watch Together is active.")
                CloudSync.availableProviders(this) { providers ->
                    if (finishing) return@availableProviders
                    val provider = providers.firstOrNull { it.key == p.provider }?.provider ?: return@availableProviders finish("failed", "Scheduled provider was removed or is unavailable.")
                    if (!LiveDvr.canSchedule(provider, p.channel)) return@availableProviders finish("failed", "A different live channel is using the pause buffer. Playback was left unchanged.")
                    // When LiveDvr already has this channel's source, no XtreamClient is created
                    // and the connection-capacity probe is skipped.
                    val shared = LiveDvr.sameSource(provider, p.channel)
                    // This snapshot is compared after the worker checks to detect playback
                    // changing during setup.
                    val playback = PlaybackActivity.activePlaybackProvider
                    worker.execute {
                        val checked = runCatching {
                            // The plan store is read again so that a cancellation written while
                            // setup was on the main thread is seen.
                            if (RecordingAlarms.isCancelled(p.id) || RecordingPlans(this).all().none { it.id == p.id && it.state == "scheduled" })
                                throw IllegalStateException("Schedule was cancelled.")
                            if (!shared) {
                                // Kept in a field so that finish can cancel the client while
                                // access() is still running.
                                client = XtreamClient(provider, true)
                                val access = client!!.access()
                                if (access.full) throw IllegalStateException("Provider connection limit reached. Playback was left unchanged.")
                                // When capacity is unknown, the recording is refused only if
                                // playback is running on the same provider key.
                                if (!access.hasRoom && PlaybackActivity.activePlaybackProvider?.second == p.provider)
                                    throw IllegalStateException("Provider connection capacity is unknown while playback is active. Recording was not started.")
                            }
                            // 272 MiB is 285,212,672 bytes, and usable space must be above that.
                            if (filesDir.usableSpace <= 272L * 1024 * 1024) throw IllegalStateException("Insufficient free storage to begin recording.")
                            // The quota is in megabytes: 2048 becomes 2,147,483,648 bytes, and
                            // usage at or above it blocks the start.
                            if (LiveDvr.store(this).usedBytes() >= SettingsStore(this).recordingQuotaMb * 1024L * 1024)
                                throw IllegalStateException("Recording storage quota is full.")
                        }
                        main.post {
                            if (finishing) return@post
                            if (RecordingAlarms.isCancelled(p.id))
                                return@post finish("cancelled", "Cancelled before recording started.")
                            checked.exceptionOrNull()?.let {
                                // Only the capacity and storage messages reach the viewer; the
                                // cancellation exception and any other error get the generic
                                // reason.
                                val reason = it.message?.takeIf { text ->
                                    text.startsWith("Provider connection") || text.startsWith("Insufficient") || text.startsWith("Recording storage")
                                } ?: "Provider or storage check failed; no stream was opened."
                                return@post finish("failed", reason)
                            }
                            // Profile, membership, playback and other sessions are checked again,
                            // because any of them may have changed during the worker hop.
                            if (p.owner != ProfileStore.owner(this) || p.profile != ProfileStore.activeId(this) ||
                                !Membership.allows(this, PremiumFeature.RECORDING) ||
                                PlaybackActivity.activePlaybackProvider != playback ||
                                !LiveDvr.canSchedule(provider, p.channel) ||
                                LiveDvr.recordingId() != null ||
                                MirrorSession.active != null)
                                return@post finish("failed", "Account, access or playback changed during recording setup; no capture was replaced.")
                            worker.execute { RecordingPlans(this).update(p.id, "starting") }
                            // The callback can fire many times: the first state with a playlist
                            // starts recording, and a later state with no recording marks
                            // completion.
                            LiveDvr.attach(this, this, provider, ChannelVariant(p.channel, "Scheduled", p.category), p.title) { state ->
                                if (finishing) return@attach
                                if (RecordingAlarms.isCancelled(p.id)) return@attach finish("cancelled", "Stopped by viewer.")
                                // Stored on each callback so that finish stops a capture only
                                // while LiveDvr still holds this same session.
                                capture = LiveDvr.session
                                state.error?.let { return@attach finish("failed", "Provider capture stopped. Any saved segments remain available.") }
                                if (!started && state.playlist != null) {
                                    // Remaining time is measured when capture becomes ready, so a
                                    // programme ending 600,000 ms later gets that limit and a
                                    // completion timer of the same delay.
                                    val remaining = p.until - System.currentTimeMillis()
                                    if (remaining <= 0) return@attach finish("missed", "Programme finished before capture became ready.")
                                    try {
                                        capture!!.startRecording(SettingsStore(this).recordingQuotaMb * 1024L * 1024, 1, remaining)
                                        started = true
                                        val recordingId = LiveDvr.recordingId().orEmpty()
                                        worker.execute { RecordingPlans(this).update(p.id, "recording", recording = recordingId) }
                                        main.postDelayed({ if (!finishing) finish("completed", "Programme end including padding reached. Segment boundaries may differ slightly.") }, remaining)
                                        // From API 33 the updated notification needs
                                        // POST_NOTIFICATIONS; without it the earlier text stays.
                                        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                                            getSystemService(NotificationManager::class.java).notify(72, notification(p.title))
                                    } catch (_: Exception) { finish("failed", "Recording could not start. Check free storage and recording quota.") }
                                } else if (started && state.recording == null)
                                    finish("completed", "Recording finished. See saved recordings for capture status.")
                            }
                            // A second watchdog that starts once attach is requested, separate
                            // from the one set at the start.
                            main.postDelayed({ if (!started && !finishing) finish("failed", "Live capture did not become ready within 90 seconds.") }, 90_000)
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The single exit point: repeat calls return at once, so the first outcome recorded wins.
     */
    private fun finish(state: String, message: String) {
        if (finishing) return
        finishing = true
        // Clears every pending watchdog, the completion timer and queued main posts; posts the
        // worker sends later still check finishing.
        main.removeCallbacksAndMessages(null)
        client?.cancel()
        // Only a recording this service started is stopped, and the second argument is true for
        // every state except "completed".
        if (started && capture === LiveDvr.session) capture?.stopRecording(message, state != "completed")
        LiveDvr.detach(this)
        // Falls back to planId when the plan never loaded.
        val id = plan?.id ?: planId
        // Queued on the worker so the state write never blocks the main thread.
        if (id.isNotEmpty()) worker.execute { RecordingPlans(this).update(id, state, message) }
        wake?.let { if (it.isHeld) it.release() }
        wake = null
        @Suppress("DEPRECATION") stopForeground(true)
        stopSelf()
    }

    /**
     * The system calls this when the foreground service type's time limit runs out.
     */
    override fun onTimeout(startId: Int, fgsType: Int) =
        finish("interrupted", "Android's background recording time limit was reached.")

    override fun onDestroy() {
        // Does nothing if finish already ran for another reason.
        finish("interrupted", "Recording service closed. Saved segments are preserved.")
        // Cleared only while it still points to this service's plan.
        if (activePlan?.id == planId) activePlan = null
        // shutdown refuses new tasks but still runs queued ones, so the final plan update is
        // written.
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile because other threads may read it; only this service can write it.
         */
        @Volatile internal var activePlan: RecordingPlan? = null
            private set
    }
}
