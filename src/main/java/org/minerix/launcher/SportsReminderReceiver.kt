/*
 * Turns a reminder alarm into a notification. Before it notifies, the event must still be stored
 * as a reminder, notifications must be on, and start must be no more than 15 minutes past.
 */
package org.minerix.launcher

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

class SportsReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The stored notifications setting off suppresses every reminder, even ones already
        // scheduled.
        if (!SportsStore(context).notifications) return
        // Looks the event up by the event_id extra; a reminder no longer stored is dropped.
        val event = SportsStore(context).reminders().find { it.id == intent.getStringExtra("event_id") } ?: return
        // An alarm delivered more than 15 minutes after start is ignored.
        if (System.currentTimeMillis() > event.start + 15 * 60_000) return
        // From API 33 posting needs the runtime permission; without it the reminder is silently
        // skipped.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("sports-reminders", "Sports reminders", NotificationManager.IMPORTANCE_DEFAULT))
        // The per-event data URI keeps these PendingIntents apart despite the shared request code
        // 0. The event is packed as JSON for SportsActivity.
        val open = PendingIntent.getActivity(context, 0, Intent(context, SportsActivity::class.java).setData(Uri.parse("minerix-sport:${Uri.encode(event.id)}")).putExtra("sports_event", SportsJson.pack(event).toString()), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Using the id's hashCode as notification id makes a repeat reminder replace the earlier
        // one; a failing notify is swallowed.
        runCatching { manager.notify(event.id.hashCode(), Notification.Builder(context, "sports-reminders").setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(if (event.demo) "DEMO event reminder" else "Sport starts soon").setContentText(event.title).setContentIntent(open).setAutoCancel(true).build()) }
    }
}
