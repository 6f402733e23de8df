/*
 * Restores recording alarms through RecordingAlarms, and sports reminders through SportsReminders,
 * after boot, an app update, a clock change or a change to the exact-alarm permission. The work
 * runs on its own thread, and goAsync keeps the broadcast alive until finish is called.
 */
package org.minerix.launcher

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RecordingScheduleRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val supported = intent.action in listOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
        )
        if (!supported) return
        val pending = goAsync()
        Thread {
            try {
                // The flag is true only for boot and package-replaced broadcasts.
                RecordingAlarms.restore(
                    context,
                    intent.action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)
                )
            } finally {
                runCatching { SportsReminders.restore(context) }
                // finish runs even if restore throws, so the broadcast is always released.
                pending.finish()
            }
        }.start()
    }
}
