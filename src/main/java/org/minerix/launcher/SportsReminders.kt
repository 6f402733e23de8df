/*
 * Arms and cancels alarm reminders that fire SportsReminderReceiver, and records each choice in
 * SportsStore. restore re-arms every stored future reminder.
 */
package org.minerix.launcher

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object SportsReminders {
    /**
     * Identical action, data and extra for an id let cancel match the PendingIntent that set
     * created.
     */
    private fun alarm(context: Context, id: String) = PendingIntent.getBroadcast(context, 0, Intent(context, SportsReminderReceiver::class.java).setAction("org.minerix.launcher.SPORT_REMINDER").setData(Uri.parse("minerix-sport:${Uri.encode(id)}")).putExtra("event_id", id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun set(context: Context, event: SportEvent, enabled: Boolean) {
        val manager = context.getSystemService(AlarmManager::class.java)
        if (enabled) {
            // Throwing here leaves both alarm and store untouched.
            if (event.start <= System.currentTimeMillis()) throw SportsFailure("Reminders are available for future events with a known start time.")
            // Aims five minutes before start but never sooner than one second from now. A start
            // two minutes away fires in about one second.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (event.start - 5 * 60_000).coerceAtLeast(System.currentTimeMillis() + 1000), alarm(context, event.id))
        } else {
            manager.cancel(alarm(context, event.id))
        }
        // Disabling updates the store even for past events.
        SportsStore(context).reminder(event, enabled)
    }

    /**
     * Each failure is ignored so one bad event doesn't stop the rest.
     */
    fun restore(context: Context) = SportsStore(context).reminders().filter { it.start > System.currentTimeMillis() }.forEach { runCatching { set(context, it, true) } }
}
