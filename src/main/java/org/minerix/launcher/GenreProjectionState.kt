/*
 * Remembers the current scope and the stamp and time of its last refresh, so callers learn whether
 * to refresh and how long to wait.
 */
package org.minerix.launcher

class GenreProjectionState {
    private var at = 0L
    private var stamp: CombinedSearchPages.Stamp? = null
    var scope = ""
        private set

    fun delay(revision: CombinedSearchPages.Stamp, now: Long): Long? {
        if (scope.isEmpty() || stamp == revision) return null
        return if (revision.writers > 0) 500L else (5_000 - (now - at)).coerceAtLeast(1)
    }

    /**
     * Returns 2 when the scope changes, 1 for a settled stamp change after 5,000, and 0 otherwise.
     */
    fun update(next: String, revision: CombinedSearchPages.Stamp, now: Long): Int = when {
        next != scope -> {
            scope = next
            stamp = revision
            at = now
            2
        }
        stamp != revision && revision.writers == 0 && now - at >= 5_000 -> {
            stamp = revision
            at = now
            1
        }
        else -> 0
    }
}
