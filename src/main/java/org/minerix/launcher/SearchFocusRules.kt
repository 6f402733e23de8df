/*
 * Picks the row to focus after the results change: an exact match on kind, provider key and id,
 * then one unique match by title or live key, otherwise the clamped fallback.
 */
package org.minerix.launcher

// Picks the row to focus after the search results change.
object SearchFocusRules {
    fun position(
        before: SearchResult?,
        after: List<SearchResult?>,
        fallback: Int,
    ): Int {
        // An empty list returns -1, meaning no row, and keeps coerceIn below from getting the
        // invalid range 0..-1.
        if (after.isEmpty()) return -1
        before?.let { selected ->
            after.indexOfFirst {
                it != null &&
                    it.kind == selected.kind &&
                    it.providerKey == selected.providerKey &&
                    it.id == selected.id
            }.takeIf { it >= 0 }?.let { return it }
            val selectedTitle = selected.takeIf { it.kind != "live" }?.let { CatalogueIdentity.title(it.name) }
            val selectedLiveKey = selected.takeIf { it.kind == "live" }?.let {
                LiveIdentity.key(it.name, it.category)
            }.orEmpty()
            val titleMatches = after.indices.filter { index ->
                val result = after[index] ?: return@filter false
                if (result.kind != selected.kind) return@filter false
                if (selected.kind == "live") {
                    LiveIdentity.key(result.name, result.category) == selectedLiveKey
                } else {
                    val title = CatalogueIdentity.title(result.name)
                    // This is non-null here because the result's kind equals the selected kind,
                    // which is not live, so selectedTitle was computed.
                    val expected = selectedTitle!!
                    // A zero second component on either side acts as a wildcard, and a blank title
                    // never matches.
                    title.first == expected.first &&
                        expected.first.isNotBlank() &&
                        (expected.second == 0 || title.second == 0 || title.second == expected.second)
                }
            }
            // Two or more title matches are ambiguous, so they fall through to the fallback.
            if (titleMatches.size == 1) return titleMatches.single()
        }
        // For example, fallback 7 with 3 rows gives 2, and a negative fallback gives 0.
        return fallback.coerceIn(0, after.lastIndex)
    }
}
