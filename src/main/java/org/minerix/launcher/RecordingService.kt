/*
 * Foreground service that runs a single live recording. A START intent starts it on the open
 * LiveDvr session, holds a partial wake lock and shows an ongoing notification with a Stop action.
 * STOP, or any other action, ends it. finishService is guarded by the finishing flag, so later
 * stop paths such as onTimeout and onDestroy do nothing after the first one.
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
import android.os.IBinder
import android.os.PowerManager
import android.widget.Toast
import java.io.IOException

class RecordingService : Service() {
    private var finishing = false
    private var wake: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate(); current = this
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Live TV recording", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) { LiveDvr.stopRecording(); finishService(); return START_NOT_STICKY }
        if (intent?.action != START) { finishService(); return START_NOT_STICKY }
        // A recording is already running: refresh its notification instead of starting another.
        if (LiveDvr.recordingId() != null && wake != null) { update(); return START_NOT_STICKY }
        try {
            val starting = notification("Starting recording…")
            // The service goes to the foreground before the membership and session checks, so a
            // failure still ends from the foreground state. Id 71 is shared with update, so its
            // notifications replace this one.
            if (Build.VERSION.SDK_INT >= 29) startForeground(
                71, starting, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            ) else startForeground(71, starting)
            check(Membership.allows(this, PremiumFeature.RECORDING)) { "Premium is required to create a new recording." }
            // A missing extra gives 60 minutes; 0 becomes 1 and 500 becomes 120.
            val requested = intent.getIntExtra("minutes", 60).coerceIn(1, 120)
            val session = LiveDvr.session ?: throw IOException("Open a live channel before recording.")
            // The quota is turned from megabytes to bytes: 500 becomes 524,288,000.
            session.startRecording(SettingsStore(this).recordingQuotaMb * 1024L * 1024L, requested)
            wake = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MineRix:recording").also {
                    // The lock expires by itself after the duration plus 30 seconds; 60 minutes
                    // gives 3,630,000 ms.
                    it.acquire(requested * 60_000L + 30_000L)
                }
            update()
        } catch (_: Exception) {
            Toast.makeText(this, "Recording could not start. Check storage space and that live buffering is available.", Toast.LENGTH_LONG).show()
            LiveDvr.stopRecording(); finishService()
        }
        return START_NOT_STICKY
    }

    private fun notification(text: String): Notification {
        // Request codes 0 and 1 keep the open and stop intents separate.
        val open = PendingIntent.getActivity(this, 0, Intent(this, RecordingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, RecordingService::class.java).setAction(RecordingService.STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL) else Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("MineRix • Recording").setContentText(text)
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, "Stop recording", stop).build())
            .build()
    }

    fun update() {
        if (finishing) return
        val item = LiveDvr.session?.recording?.item
        // Once the session has no recording item, the next update ends the service.
        if (item == null) { finishService(); return }
        // On API 33 and above, the notification is refreshed only when notification permission has
        // been granted.
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            getSystemService(NotificationManager::class.java).notify(
                71, notification("${item.name} • ${(item.seconds / 60).toInt()} min saved"))
        }
    }

    private fun finishService() {
        if (finishing) return
        finishing = true
        wake?.takeIf { it.isHeld }?.release(); wake = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        LiveDvr.releaseIfUnused()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        LiveDvr.session?.stopRecording("Android’s background recording time limit was reached.", true)
        finishService()
    }

    override fun onDestroy() {
        LiveDvr.session?.stopRecording("Recording service closed.", true)
        finishService()
        // current is cleared only if it still points to this instance, so a newer instance stays
        // registered.
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        /**
         * Set in onCreate, so other code can call update on the running service.
         */
        var current: RecordingService? = null; private set
        private const val CHANNEL = "recording"
        const val START = "org.minerix.launcher.RECORD_START"
        const val STOP = "org.minerix.launcher.RECORD_STOP"
    }
}
