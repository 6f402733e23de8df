/*
 * Walks through the indexes 0 until count, trying each at most once. next returns the following
 * untried index, wrapping around, or null once all are tried, and select restarts from a chosen
 * index.
 */
package org.minerix.launcher

internal class FailoverPlan(private val count: Int, initial: Int = 0) {
    var current = initial.coerceIn(0, (count - 1).coerceAtLeast(0))
        private set
    private val tried = mutableSetOf(current)

    fun next(): Int? =
        ((current + 1)..(current + count)).map { it % count }.firstOrNull { it !in tried }
            ?.also {
                tried += it
                current = it
            }

    fun select(index: Int) {
        require(index in 0 until count)
        current = index
        tried.clear()
        tried += index
    }
}
