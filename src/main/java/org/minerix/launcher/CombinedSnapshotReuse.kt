/*
 * Pure predicate over snapshot age, row count and revisions that keeps no state.
 */
package org.minerix.launcher

/** Decides whether refreshing a combined snapshot younger than 15 seconds
 * can be deferred. */
internal object CombinedSnapshotReuse {
  fun canDefer(ageMs: Long, total: Int, hasRows: Boolean,
               cachedRevision: Long, currentRevision: Long) =
    ageMs in 0 until 15_000L && total >= 0 &&
      (total != 0 || hasRows || cachedRevision == currentRevision)
}
