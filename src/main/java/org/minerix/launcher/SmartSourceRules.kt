/*
 * Filters candidate sources down to those that match the requested item, ranks the survivors, and
 * checks whether a provider was already tried. All three rely on provider:kind:id reference
 * strings: compatible anchors the request by its reference, order favours a preferred reference,
 * and attempted matches the provider prefix.
 */
package org.minerix.launcher

/**
 * Pure source-selection and automatic fallback rules. These rules are
 * deterministic and need no Android context.
 */
object SmartSourceRules {
    fun reference(row: SearchResult) = "${row.providerKey}:${row.kind}:${row.id}"

    /** Keeps the provider result that the user intentionally opened anchored in
     *  the final list and rejects any other provider result that the shared
     *  matching policy cannot prove to be the same movie/episode/channel. */
    fun compatible(
        requested: SourceCandidate,
        rows: List<SourceCandidate>,
        decision: (SourceCandidate,SourceCandidate)->Int = { _,_ -> 0 },
    ): List<SourceCandidate> {
        val anchor = reference(requested.result)
        // A lone row that is the request itself is returned without gathering any evidence.
        if (rows.size == 1 && reference(rows[0].result) == anchor) return rows
        // Live requests are assessed without batch evidence.
        val radioNames = if (requested.result.kind == "live") emptyList() else rows
        val batchEvidence = SourceMatchRules.evidence(radioNames)
        return rows.filter { row ->
            if (reference(row.result) == anchor) return@filter true
            val assessed = SourceMatchRules.assess(requested, row, batchEvidence)
            if (assessed.confidence == SourceMatchRules.Confidence.NONE) return@filter false
            val sameStream = decision(requested, row)
            // A negative decision rejects a row even at STRONG confidence. The default decision of
            // 0 keeps STRONG rows and drops POSSIBLE ones.
            if (sameStream < 0) return@filter false
            when (assessed.confidence) {
                SourceMatchRules.Confidence.STRONG -> true
                SourceMatchRules.Confidence.POSSIBLE -> sameStream > 0
                SourceMatchRules.Confidence.NONE -> false
            }
        }
    }

    /**
     * Blocked rows are removed. Failed rows sink to the end, and the rest are ordered by preferred
     * reference, lower health, captions, greater height, pinned provider, lower priority, then
     * reference. So among equally healthy rows, a 1080 row precedes a 720 row on the pinned
     * provider.
     */
    fun order(rows: List<SourceRank>, preferred: String?, pinned: String): List<SourceRank> =
        rows.filterNot { it.blocked }.sortedWith(
            compareBy<SourceRank> { if (it.failed) 1 else 0 }
                .thenBy { if (it.reference == preferred) 0 else 1 }
                .thenBy { it.health }
                .thenByDescending { it.captions }
                .thenByDescending { it.height }
                .thenBy { if (it.provider == pinned) 0 else 1 }
                .thenBy { it.priority }
                .thenBy { it.reference },
        )

    /**
     * The trailing colon keeps provider "a" from matching a reference such as "ab:movie:1".
     */
    fun attempted(provider: String, tried: Set<String>): Boolean {
        val prefix = "$provider:"
        return tried.any { it.startsWith(prefix) }
    }
}
