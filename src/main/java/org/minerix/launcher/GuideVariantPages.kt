/*
 * Keeps guide variant rows per key in insertion order and evicts the oldest first. put stores a
 * detached copy only when the stamp has no writers, there are at most 30 refs and every ref has
 * rows. get returns rows only for the same stamp and refs while no writers are active.
 */
package org.minerix.launcher

/**
 * Small bounded cache of guide variant rows per key. An entry is only served for the same stamp and
 * refs within 60 seconds; the cache keeps at most 6 entries and about 768 KiB of estimated size.
 */
object GuideVariantPages {
    private data class Page(
        val stamp: CombinedSearchPages.Stamp,
        val at: Long,
        val refs: List<String>,
        val rows: Map<String, List<ChannelVariant>>,
        val bytes: Int,
    )

    private val pages = LinkedHashMap<String, Page>()

    @Synchronized fun get(
        key: String, stamp: CombinedSearchPages.Stamp, refs: List<String>,
        now: Long = System.nanoTime(),
    ): Map<String, List<ChannelVariant>>? =
        pages[key]?.takeIf { p ->
            stamp.writers == 0 && p.stamp == stamp && p.refs == refs &&
                now - p.at in 0..60_000_000_000
        }?.rows

    @Synchronized fun put(
        key: String, stamp: CombinedSearchPages.Stamp, refs: List<String>,
        rows: Map<String, List<ChannelVariant>>, now: Long = System.nanoTime(),
    ) {
        if (stamp.writers != 0 || refs.size > 30 || refs.any { it !in rows }) return
        val detached = refs.associateWith { rows.getValue(it).toList() }
        var bytes = key.length * 2
        for ((refKey, variantRows) in detached) {
            bytes += refKey.length * 2
            for (variant in variantRows) {
                // Each variant is estimated at two bytes per character of its four strings plus
                // 128, so four 10-character strings give 208.
                bytes += (variant.id.length + variant.label.length + variant.categoryId.length + variant.providerKey.length) * 2 + 128
            }
        }
        if (bytes > 786_432) return
        // Removing the key first moves a replaced entry to the end of the order, so it is evicted
        // last.
        pages.remove(key)
        pages[key] = Page(stamp, now, refs.toList(), detached, bytes)
        while (pages.size > 6 || pages.values.sumOf(Page::bytes) > 786_432) {
            pages.remove(pages.keys.first())
        }
    }
}
