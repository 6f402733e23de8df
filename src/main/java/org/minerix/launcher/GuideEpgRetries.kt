/*
 * Tracks failures per key in insertion order. Callers check ready before fetching, report failed
 * or success afterwards, and use next to schedule the earliest pending retry.
 */
package org.minerix.launcher

/* Per-key EPG retry backoff: 5 s after the first failure, 15 s after the
   second, then no further retry until success or clear. */
internal class GuideEpgRetries {
  private data class Failure(val attempts: Int, val at: Long?)

  /* At most 300 keys are kept; the oldest are dropped first. */
  private val failures = LinkedHashMap<String, Failure>()
  /**
   * Unseen keys are ready, and exhausted keys, whose at is null, are never ready.
   */
  fun ready(key: String, now: Long) =
    failures[key]?.let { it.at != null && now >= it.at } ?: true
  fun failed(key: String, now: Long) {
    // Attempts are capped at 3, so every failure after the second leaves at null.
    val attempts = ((failures[key]?.attempts ?: 0) + 1).coerceAtMost(3)
    val at = when (attempts) { 1 -> now + 5_000; 2 -> now + 15_000; else -> null }
    failures[key] = Failure(attempts, at)
    // A key that fails again keeps its original position, because put does not reorder an existing
    // key.
    while (failures.size > 300) failures.remove(failures.keys.first())
  }

  /**
   * Exhausted keys are skipped, and the result is null when no listed key awaits a retry.
   */
  fun next(keys: List<String>) =
    keys.mapNotNull { failures[it]?.at }.minOrNull()

  fun hasFailure(key: String) = failures.containsKey(key)
  fun exhausted(key: String) = failures[key]?.at == null && failures.containsKey(key)
  fun success(key: String) { failures.remove(key) }
  fun clear() { failures.clear() }
}
