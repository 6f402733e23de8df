/*
 * Caches category grid result pages and serves them only while the source stamp from
 * CombinedSearchPages still matches and reports no active writers. put stores each page with an
 * estimated byte size and evicts the oldest entries first. get and preview read the same entries,
 * differing only in how old a page may be: 20 seconds for get and 60 seconds for preview.
 */
package org.minerix.launcher

import android.content.Context

// Most pages held at once.
private const val CATEGORY_GRID_PAGES = 12

// Estimated byte budget across all held pages.
private const val CATEGORY_GRID_CACHE_BYTES = 1024 * 1024

// Short-lived cache of category grid pages, valid only while the source stamp is unchanged.
internal object CategoryGridPages {
    private data class Page(
        val at: Long,
        val stamp: CombinedSearchPages.Stamp,
        val rows: List<SearchResult>,
        val bytes: Int,
    )

    private val pages = LinkedHashMap<CombinedSearchPages.Key, Page>()

    /**
     * Providers and categories share one flat list, so the provider count is put first to keep the
     * two apart. Sorting both lists, and removing duplicate categories, makes the key ignore their
     * order; providers [b,a] with categories [x,x] give ["2","a","b","x"].
     */
    fun key(
        path: String,
        owner: String,
        profile: String,
        filter: String,
        kind: String,
        providers: List<String>,
        categories: List<String>,
        order: String,
        page: Int,
        visibility: String = "",
    ) = CombinedSearchPages.Key(
        path,
        owner,
        kind,
        "category-grid|$profile|$filter|$order|$visibility",
        listOf(providers.size.toString()) + providers.sorted() + categories.distinct().sorted(),
        page,
    )

    /**
     * Sorted hidden and remote sets are joined into a string, so any change to provider removals
     * produces a different key.
     */
    fun visibility(context: Context, owner: String): String {
        val removed = ProviderRemovalStore(context, owner)
        return removed.hidden().sorted().joinToString(",") + "|" + removed.remote().sorted().joinToString(",")
    }

    fun get(key: CombinedSearchPages.Key, now: Long = System.nanoTime()): List<SearchResult>? = lookup(key, now, 20_000_000_000)

    fun preview(key: CombinedSearchPages.Key, now: Long = System.nanoTime()): List<SearchResult>? =
        lookup(key, now, 60_000_000_000)

    /**
     * Ages are nanoTime differences. The range 0..age also rejects a page whose time lies after
     * now.
     */
    private fun lookup(key: CombinedSearchPages.Key, now: Long, age: Long): List<SearchResult>? = synchronized(pages) {
        pages[key]?.takeIf {
            it.stamp == CombinedSearchPages.stamp(key.path, key.kind) &&
                it.stamp.writers == 0 &&
                now - it.at in 0..age
        }?.rows
    }

    // A stale source snapshot must not overwrite a fresher projection.
    fun put(key: CombinedSearchPages.Key, stamp: CombinedSearchPages.Stamp, rows: List<SearchResult>, now: Long = System.nanoTime()) = synchronized(pages) {
        if (stamp.writers == 0 && stamp == CombinedSearchPages.stamp(key.path, key.kind)) {
            // Characters are counted as two bytes, plus 128 per row; a row whose five strings
            // total 50 characters counts as 228.
            val entryBytes = rows.sumOf {
                (it.name.length + it.image.length + it.category.length + it.providerKey.length + it.key.length) * 2 + 128
            }
            // Removing before inserting moves a re-put key to the end of insertion order, so
            // keys.first() is always the oldest page. A single page larger than the byte budget is
            // evicted at once.
            pages.remove(key)
            pages[key] = Page(now, stamp, rows.toList(), entryBytes)
            // Drop the oldest pages until both the count and byte limits hold.
            while (
                pages.size > CATEGORY_GRID_PAGES ||
                pages.values.sumOf(Page::bytes) > CATEGORY_GRID_CACHE_BYTES
            ) pages.remove(pages.keys.first())
        }
    }
}
