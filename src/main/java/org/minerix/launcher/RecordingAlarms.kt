/*
 * Schedules, cancels and re-arms exact wake-up alarms that deliver a plan id to
 * RecordingAlarmReceiver. An in-memory list of recent cancellations lets the receiver skip an
 * alarm that was already delivered. restore compares each stored plan's state with the clock after
 * a restart.
 */
package org.minerix.launcher

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

object RecordingAlarms {
    /**
     * Guarded by its own lock, and kept only for the life of the process; insertion order lets
     * cancel drop the oldest ids first.
     */
    private val cancelled = LinkedHashSet<String>()

    fun isCancelled(id: String) = synchronized(cancelled) { id in cancelled }

    /**
     * A permission check for exact alarms is needed only from API 31; older versions always allow
     * them.
     */
    fun permitted(c: Context) =
        Build.VERSION.SDK_INT < 31 ||
            c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * Every plan uses request code 0, so the data URI built from the id is what keeps one plan's
     * PendingIntent apart from another's; FLAG_UPDATE_CURRENT refreshes the extras of an existing
     * one.
     */
    private fun alarm(c: Context, id: String) = PendingIntent.getBroadcast(
        c,
        0,
        Intent(c, RecordingAlarmReceiver::class.java)
            .setAction("org.minerix.launcher.SCHEDULED_RECORDING")
            .setData(Uri.parse("minerix-record:$id"))
            .putExtra("plan", id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun arm(c: Context, p: RecordingPlan) {
        check(permitted(c)) { "Allow Alarms & reminders for MineRix before scheduling an accurate recording." }
        // The alarm fires at the padded start, but never sooner than one second from now, so a
        // plan whose padding has already begun still fires.
        c.getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            p.from.coerceAtLeast(System.currentTimeMillis() + 1_000),
            alarm(c, p.id)
        )
    }

    fun cancel(c: Context, id: String) {
        synchronized(cancelled) {
            cancelled += id
            // Keep only the most recent cancellations.
            while (cancelled.size > 128) cancelled.remove(cancelled.first())
        }
        // Building the intent again from the same id gives a matching PendingIntent, which is then
        // cleared from AlarmManager and itself.
        val pending = alarm(c, id)
        c.getSystemService(AlarmManager::class.java).cancel(pending)
        pending.cancel()
        RecordingPlans(c).update(id, "cancelled", "Cancelled on this device.")
        // The stop request lets a recording of this plan that is already running end; if Android
        // refuses to start the service, the error is ignored.
        runCatching {
            c.startService(
                Intent(c, ScheduledRecordingService::class.java)
                    .setAction("stop")
                    .putExtra("plan", id)
            )
        }
    }

    fun restore(c: Context, restarted: Boolean = true) {
        val store = RecordingPlans(c)
        val now = System.currentTimeMillis()
        // Example: a scheduled plan with a padded end of 10:05, restored at 10:10, becomes
        // "missed"; with a padded end of 11:05 it is armed again.
        store.all().forEach { p ->
            when {
                restarted && (p.state == "recording" || p.state == "starting") ->
                    store.update(p.id, "interrupted", "Device or app restarted. Any saved recording segments remain available.")
                p.state == "scheduled" && p.until <= now ->
                    store.update(p.id, "missed", "Device was unavailable during the programme.")
                p.state == "scheduled" -> runCatching { arm(c, p) }.onFailure {
                    store.update(
                        p.id,
                        "failed",
                        "Alarms & reminders permission is unavailable. Reschedule after enabling it."
                    )
                }
            }
        }
    }
}
