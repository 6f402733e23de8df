/*
 * Keeps short lists of browse rows per key in a linked map, bounded by row count, estimated bytes,
 * page count and a sixty-second age. put stores a copy and evicts the oldest pages first. get
 * returns rows only when the stamp matches and no writers are active, while preview ignores the
 * stamp. Every call is synchronized on the object.
 */
package org.minerix.launcher

object GenrePreviewPages {
    private const val MAX_ROWS = 30
    private const val MAX_BYTES = 1 shl 20
    private const val MAX_PAGES = 32
    private const val TTL_NANOS = 60_000_000_000L

    private val pages = linkedMapOf<String, Page>()

    @Synchronized
    fun get(
        key: String,
        stamp: CombinedSearchPages.Stamp,
        now: Long = System.nanoTime(),
    ): List<CombinedBrowseRow>? {
        val page = pages[key]
            ?.takeIf { it.stamp == stamp && stamp.writers == 0 && now - it.at in 0..TTL_NANOS }
            ?: return null
        return page.rows
    }

    @Synchronized
    fun preview(
        key: String,
        now: Long = System.nanoTime(),
    ): List<CombinedBrowseRow>? {
        val page = pages[key]?.takeIf { now - it.at in 0..TTL_NANOS } ?: return null
        return page.rows
    }

    @Synchronized
    fun put(
        key: String,
        stamp: CombinedSearchPages.Stamp,
        rows: List<CombinedBrowseRow>,
        now: Long = System.nanoTime(),
    ) {
        // When a page is too large it is not cached, and any older entry under the same key is
        // left in place.
        if (rows.size > MAX_ROWS) return
        // Rough size estimate: UTF-16 string data plus a fixed overhead per row.
        val added = key.length * Char.SIZE_BYTES +
            rows.sumOf { row ->
                val r = row.result
                (r.id.length + r.key.length + r.name.length + r.image.length +
                    r.providerKey.length + r.category.length + r.extension.length) *
                    Char.SIZE_BYTES + ROW_OVERHEAD
            }
        if (added > MAX_BYTES) return
        // Removing the key before inserting it moves a replaced key to the end of the map, so
        // eviction treats it as the newest page.
        pages.remove(key)
        pages[key] = Page(now, stamp, rows.toList(), added)
        // Evict the oldest pages until both the count and the size limits hold.
        while (pages.size > MAX_PAGES || pages.values.sumOf { it.bytes } > MAX_BYTES) {
            pages.remove(pages.keys.first())
        }
    }

    @Synchronized
    fun clear() {
        pages.clear()
    }

    private data class Page(
        val at: Long,
        val stamp: CombinedSearchPages.Stamp,
        val rows: List<CombinedBrowseRow>,
        val bytes: Int,
    )

    private const val ROW_OVERHEAD = 256
}
