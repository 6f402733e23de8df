/*
 * Works out how many rows reach the viewport, plus one extra row when idle, and orders them
 * nearest-first from an index.
 */
package org.minerix.launcher

import kotlin.math.abs

object GenreViewport {
    const val IDLE_MS = 180L

    fun wanted(scrollY: Int, height: Int, top: Int, rowHeight: Int, idle: Boolean): Int {
        require(rowHeight > 0)
        val bottom = scrollY + height + if (idle) rowHeight else 0
        // For example, scrollY 0, height 1000, top 100, rowHeight 300 and idle give
        // (1300-100+299)/300 = 4.
        return if (bottom <= top) 0 else ((bottom - top + rowHeight - 1) / rowHeight).coerceAtLeast(1)
    }

    fun priority(count: Int, wanted: Int, first: Int): List<Int> =
        (0 until count.coerceAtMost(wanted)).sortedWith(compareBy<Int> {
            abs(it - first.coerceAtLeast(0))
        }.thenBy { it })
}
