/*
 * A sleep deadline is persisted as elapsed-realtime milliseconds together with a boot id. A
 * main-looper callback fires when it expires and calls every attached stop callback. Because
 * elapsed realtime restarts on reboot, a deadline saved under another boot id is cleared without
 * calling listeners.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

class SleepTimerController(
    context: Context,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val boot: () -> String = { bootId(context) }
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("bedtime-device", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = linkedMapOf<Any, () -> Unit>()
    // One shared runnable lets removeCallbacks cancel any pending check.
    private val due = Runnable { check() }

    fun remaining(): Long = BedtimePolicy.remaining(
        prefs.getLong("deadline", 0L), clock(), prefs.getString("boot", "").orEmpty(), boot()
    )

    fun set(minutes: Int) {
        require(minutes in BedtimePolicy.minutes)
        // commit is synchronous, and check throws if the write fails. Choosing 30 minutes at clock
        // 1_000 stores 1_801_000, and 0 stores no deadline.
        check(prefs.edit()
            .putLong("deadline", if (minutes == 0) 0 else clock() + minutes * 60_000L)
            .putString("boot", boot()).commit())
        check()
    }

    fun attach(owner: Any, stop: () -> Unit) {
        listeners[owner] = stop
        check()
    }

    fun detach(owner: Any) { listeners.remove(owner) }

    fun check() {
        handler.removeCallbacks(due)
        val deadline = prefs.getLong("deadline", 0L)
        if (deadline <= 0L) return
        val sameBoot = prefs.getString("boot", "") == boot()
        val left = remaining()
        if (!sameBoot || left == 0L) {
            check(prefs.edit().remove("deadline").remove("boot").commit())
            // The deadline is cleared before notifying, so a later check does not fire again.
            // Iterating a copy lets callbacks detach themselves.
            if (sameBoot) listeners.values.toList().forEach { it() }
        } else handler.postDelayed(due, left)
    }

    fun close() {
        handler.removeCallbacks(due)
        listeners.clear()
    }

    companion object {
        private val processBoot = UUID.randomUUID().toString()
        private fun bootId(c: Context): String {
            // Without a boot count, a random id per process is used, so a deadline does not
            // survive a process restart.
            val count = runCatching { Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -1) }.getOrDefault(-1)
            return if (count >= 0) "boot:$count" else processBoot
        }
    }
}
