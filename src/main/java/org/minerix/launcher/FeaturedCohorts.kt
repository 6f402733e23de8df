/*
 * Keeps at most four featured choices for each provider and kind, along with the identity facts
 * for exactly those choices, and raises a revision on every change. replace stores one filtered
 * row and returns snapshot, which joins each provider's rows and merges all the facts.
 */
package org.minerix.launcher

internal class FeaturedCohorts {
    private var revision = 0L
    private val rows = LinkedHashMap<Pair<String, String>, List<CombinedFeatureChoice>>()
    private val identities = LinkedHashMap<Pair<String, String>, Map<String, ContentIdentity>>()

    fun replace(provider: String, kind: String, values: List<CombinedFeatureChoice>, facts: Map<String, ContentIdentity>): Snapshot {
        // Any other kind throws before any state changes.
        require(kind == "movie" || kind == "series")
        // At most four distinct items of this provider and kind are kept per row.
        val accepted = values.filter { it.providerKey == provider && it.item.kind == kind }
            .distinctBy { it.item.id }
            .take(4)
        val references = accepted.mapTo(mutableSetOf()) { reference(it) }
        rows[provider to kind] = accepted
        // Facts are kept only under keys built by reference, such as p:movie:7 for provider p.
        identities[provider to kind] = facts.filterKeys { it in references }
        revision++
        return snapshot()
    }

    /**
     * A provider's rows keep their first-insertion order, and when two rows share a fact key the
     * later row wins.
     */
    fun snapshot(): Snapshot = Snapshot(
        revision,
        rows.entries.groupBy({ it.key.first }, { it.value }).mapValues { entry -> entry.value.flatten() },
        identities.values.fold(mutableMapOf()) { result, values -> result.putAll(values); result }
    )

    /**
     * The revision still rises, so an emptied snapshot counts as newer.
     */
    fun clear() {
        rows.clear()
        identities.clear()
        revision++
    }

    data class Snapshot(
        val revision: Long,
        val rows: Map<String, List<CombinedFeatureChoice>>,
        val facts: Map<String, ContentIdentity>
    )

    companion object {
        fun reference(choice: CombinedFeatureChoice): String =
            "${choice.providerKey}:${choice.item.kind}:${choice.item.id}"
    }
}
