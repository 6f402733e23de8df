/*
 * Fixed byte budgets for building a catalogue index: canBuild gates a build on allocation and free
 * space, and limit and upgradeLimit give caps.
 */
package org.minerix.launcher

object CatalogueIndexBudget {
  const val DATA = 128L * 1_048_576
  const val DERIVED = 128L * 1_048_576
  const val FREE = 256L * 1_048_576

  /**
   * For example, a growth of 100 MiB needs at least 356 MiB free, and a growth above 128 MiB is
   * always refused.
   */
  fun canBuild(allocated: Long, free: Long, growth: Long) =
    allocated in 0..Long.MAX_VALUE - DATA &&
      growth in 1..(FREE / 2L) &&
      free >= growth + FREE

  fun limit(covering: Boolean) = (if (covering) DATA else 0L) + DERIVED
  fun upgradeLimit(allocated: Long, growth: Long) = allocated + growth
}
