/*
 * visible compares each request against one stored receipt and returns a copy on a hit; on a miss
 * it runs build and stores copies of the groups and the result.
 */
package org.minerix.launcher

/** Caches the last built list of visible categories, as long as its
 *  estimated size stays within byteLimit. */
internal class GuideCategoryPresentation(
  private val byteLimit: Int = 1_048_576
) {
  /**
   * storage is compared by identity and every other field by value, so an equal but distinct
   * storage object misses.
   */
  private data class Receipt(
    val storage: Any, val field: String, val order: String?, val layout: String,
    val groups: List<GuideCategory>, val parent: String, val rows: List<GuideCategory>)

  private var last: Receipt? = null

  /**
   * Each category gets a new members list, while its other fields are shared.
   */
  private fun copy(rows: List<GuideCategory>) = rows.map {
    it.copy(members = it.members.toList()) }

  @Synchronized
  fun visible(
    storage: Any,
    field: String,
    order: String?,
    layout: String,
    groups: List<GuideCategory>,
    parent: String,
    build: () -> List<GuideCategory>
  ): List<GuideCategory> {
    // Copies keep callers from mutating the member lists held by the cache.
    last?.takeIf {
      it.storage === storage && it.field == field &&
        it.order == order && it.layout == layout && it.parent == parent &&
        it.groups == groups
    }?.let { return copy(it.rows) }
    val built = build()
    // Strings are counted at two bytes per character. For example, field "a", no order, layout "b"
    // and parent "c" add 6 before the group weights.
    val used = (field.length + (order?.length ?: 0) + layout.length +
      parent.length) * 2L + weightOf(groups) + weightOf(built)
    // A result that is too large also drops the previous receipt, so the next call always
    // rebuilds.
    last = if (used <= byteLimit) {
      Receipt(storage, field, order, layout, copy(groups), parent, copy(built))
    } else {
      null
    }
    // On a miss, the built list itself is returned, while the cache keeps only its own copy.
    return built
  }

  /**
   * For example, key "k" and name "n" with one member "m" weigh 4 + 128 + 34 = 166.
   */
  private fun weightOf(list: List<GuideCategory>) = list.sumOf {
    ((it.key.length + it.name.length) * 2L) + 128 + it.members.sumOf { member ->
      member.length * 2L + 32
    }
  }
}
