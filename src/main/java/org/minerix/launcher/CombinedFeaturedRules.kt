/*
 * Picks the four featured slots of the combined home: two movies, then two series. Providers take
 * turns in key order, newest pick first, and the same title offered by several providers fills
 * one slot, with every provider's copy kept as an option to choose the source from.
 */
package org.minerix.launcher

internal object CombinedFeaturedRules {
    fun choose(
        keys: List<String>,
        rows: Map<String, List<CombinedFeatureChoice>>,
        facts: Map<String, ContentIdentity>,
    ): List<CombinedFeatureChoice?> = listOf("movie", "series").flatMap { kind ->
        val lists = keys.distinct().map { key -> rows[key].orEmpty().filter { it.providerKey == key && it.item.kind == kind } }
        // Round robin: every provider's first pick, then every provider's second, and so on.
        val turns = (0 until (lists.maxOfOrNull { it.size } ?: 0)).flatMap { index -> lists.mapNotNull { it.getOrNull(index) } }
            .distinctBy(FeaturedCohorts::reference)
        // A verified fingerprint names the title when there is one; otherwise its base title and
        // year, or the pick alone when the name gives no base.
        val groups = turns.groupBy { choice ->
            val reference = FeaturedCohorts.reference(choice)
            facts[reference]?.fingerprint()?.takeIf { it.isNotEmpty() }
                ?: CatalogueIdentity.hint(kind, choice.item.name, "").let { if (it.base.isEmpty()) reference else "${it.base}:${it.year}" }
        }.values.take(2)
        List(2) { slot ->
            groups.getOrNull(slot)?.let { members ->
                val options = if (members.size < 2) emptyList() else members.take(32).map { it.copy(options = emptyList()) }
                members.first().copy(options = options)
            }
        }
    }
}
