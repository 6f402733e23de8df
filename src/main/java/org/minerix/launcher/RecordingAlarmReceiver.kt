/*
 * Turns a fired recording alarm into a start of the recording service for the plan id carried in
 * the intent. The work runs on a separate thread so the short wait for a finishing plan stays off
 * the main thread. A failure to start the service is written to the plan store as "failed".
 */
package org.minerix.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

class RecordingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != "org.minerix.launcher.SCHEDULED_RECORDING") return
        val id = intent.getStringExtra("plan") ?: return
        // goAsync keeps the broadcast open after onReceive returns, and the finally block releases
        // it on every path, including the early return.
        val result = goAsync()
        Thread {
            try {
                // Give a different plan that is about to finish up to four seconds to stop first.
                val deadline = SystemClock.elapsedRealtime() + 4_000
                while (
                    ScheduledRecordingService.activePlan.let { active ->
                        active != null &&
                            active.id != id &&
                            active.until <= System.currentTimeMillis() + 1_000
                    } &&
                    SystemClock.elapsedRealtime() < deadline
                ) Thread.sleep(50)
                // This check runs after the wait, so a plan cancelled during those seconds is
                // never started.
                if (RecordingAlarms.isCancelled(id)) return@Thread
                val service = Intent(c, ScheduledRecordingService::class.java).putExtra("plan", id)
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(service) else c.startService(service)
            } catch (_: Exception) {
                RecordingPlans(c).update(
                    id,
                    "failed",
                    "Android prevented background recording. Keep MineRix open and check battery/background restrictions.",
                )
            } finally { result.finish() }
        }.start()
    }
}
