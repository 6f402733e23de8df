/*
 * Tracks a focused time cursor and the start of a two-hour window aligned down to the half hour,
 * without any Android views. move steps the cursor to the adjacent programme in the given
 * direction, or by a fallback step when there is none. It keeps the cursor within seven days of
 * now and realigns the window only when the cursor leaves it.
 */
package org.minerix.launcher

/** Pure EPG time model independent from Android views. */
class GuideTimeline(now: Long) {
    var cursor = now
        private set
    var start = now / HALF_HOUR * HALF_HOUR
        private set
    val end get() = start + WINDOW

    fun programme(entries: List<Programme>) =
        entries.firstOrNull { cursor in it.start until it.end }

    fun now(time: Long) {
        cursor = time
        start = time / HALF_HOUR * HALF_HOUR
    }

    fun move(direction: Int, entries: List<Programme>, now: Long) {
        require(direction == -1 || direction == 1)
        val current = programme(entries)
        val neighbour = if (direction > 0) {
            entries.firstOrNull { it.start >= (current?.end ?: cursor + 1) }
        } else {
            entries.lastOrNull { it.end <= (current?.start ?: cursor) }
        }
        // With neither a neighbour nor a current programme, moving forward from a cursor at 10:10
        // lands on 10:40.
        val fallback = current?.let { if (direction > 0) it.end else it.start - 1 }
            ?: (cursor + direction * HALF_HOUR)
        cursor = (neighbour?.start ?: fallback).coerceIn(now - DAY * 7, now + DAY * 7)
        if (cursor !in start until end) start = cursor / HALF_HOUR * HALF_HOUR
    }

    companion object {
        const val HALF_HOUR = 30 * 60_000L
        const val WINDOW = 2 * 60 * 60_000L
        const val DAY = 24 * 60 * 60_000L
    }
}
