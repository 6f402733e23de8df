/*
 * Merges provider categories whose display names share a normalized key, then orders them by a
 * saved key list edited in place.
 */
package org.minerix.launcher

import java.text.Normalizer

object LiveGuideCategories {
    /**
     * Unicode NFKC, collapsed whitespace, lowercase: "Sports  HD" and " sports hd" match.
     */
    fun key(name: String) = Normalizer.normalize(name, Normalizer.Form.NFKC)
        .replace(Regex("\\s+"), " ").trim().lowercase()

    fun group(categories: List<LiveCategory>, country: String): List<GuideCategory> =
        categories.groupBy { key(LiveGuideRules.displayCategory(it.name, country)) }.map { (key, items) ->
        GuideCategory(key, LiveGuideRules.displayCategory(items.first().name, country), items.map(LiveCategory::id).distinct())
        }.let { LiveGuideRules.ordered(it) { category -> category.name } }

    fun ordered(groups: List<GuideCategory>, saved: List<String>): List<GuideCategory> {
        // Saved keys sort first in saved order; others keep input order.
        val rank = saved.distinct().withIndex().associate { it.value to it.index }
        return groups.sortedWith(compareBy<GuideCategory> { rank[it.key] ?: Int.MAX_VALUE }.thenBy { groups.indexOf(it) })
    }

    fun move(keys: MutableList<String>, from: Int, to: Int): Int {
        // Out-of-range from is a no-op; to clamps, e.g. 9 becomes 4 for five keys.
        if (from !in keys.indices) return from
        val target = to.coerceIn(0, keys.lastIndex)
        if (from != target) keys.add(target, keys.removeAt(from))
        return target
    }
}
