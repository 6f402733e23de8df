/*
 * Allows credits checks only after the first 5 s and within the final fifth of the video, clamped
 * to 30 s–5 min.
 */
package org.minerix.launcher

object VisualCreditsWindow {
    fun eligible(position: Long, duration: Long): Boolean {
        if (duration <= 0L || position < 5_000L || position >= duration) return false
        val credits = (duration / 5).coerceIn(30_000L, 300_000L)
        return position >= (duration - credits).coerceAtLeast(0L)
    }
}
