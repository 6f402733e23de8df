/*
 * Formats search result counts; a negative total means a group is still counting, shown as
 * "Counting…" and marked with a trailing plus.
 */
package org.minerix.launcher

object SearchCountLabels {
    fun pending(groups: List<SearchPage>): Boolean = groups.any { it.total < 0 }

    fun group(page: SearchPage): String = if (page.total >= 0) page.total.toString() else "Counting…"

    // Groups still counting contribute the entries loaded so far (30 per full page).
    fun total(groups: List<SearchPage>): String = (groups.sumOf {
        // For example, page 2 with 5 entries loaded counts as 65, and a negative page counts only
        // its entries.
        if (it.total >= 0) it.total.toLong() else it.page.coerceAtLeast(0).toLong() * 30 + it.entries.size
    }).toString() + if (pending(groups)) "+" else ""
}
