/*
 * Lazily creates one controller on the application context and formats its remaining time.
 */
package org.minerix.launcher

import android.content.Context

/**
 * Process-wide access to the shared [SleepTimerController].
 */
object SleepTimer {
    private var controller: SleepTimerController? = null

    fun get(c: Context): SleepTimerController =
        controller ?: SleepTimerController(c.applicationContext).also { controller = it }

    fun label(c: Context): String {
        val remaining = get(c).remaining()
        // Rounds up to whole minutes, so 60_001 ms shows 2 min.
        return if (remaining == 0L) "Off" else "Stops playback in ${(remaining + 59_999) / 60_000} min"
    }
}
