/*
 * Holds groups computed for one category list and country, so a caller can reuse them while both
 * inputs compare equal.
 */
package org.minerix.launcher

/** Category groups projected for a given category list and country. */
internal data class GuideCategoryProjection(
  val categories: List<LiveCategory>,
  val country: String,
  val groups: List<GuideCategory>
) {
  fun matches(categories: List<LiveCategory>, country: String) =
    this.categories == categories && this.country == country
}
