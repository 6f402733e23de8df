/*
 * Records the inputs a guide prefetch started under. matches needs all four to be equal, so a null
 * key never matches.
 */
package org.minerix.launcher

internal data class GuidePrefetchTicket(
  val epoch: Int,
  val key: String,
  val scope: CombinedPreviewScope,
  val revision: Long
) {
  fun matches(epoch: Int, key: String?, scope: CombinedPreviewScope,
    revision: Long) =
    this.epoch == epoch && this.key == key && this.scope == scope &&
      this.revision == revision
}
