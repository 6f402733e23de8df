/*
 * Two kinds of guide data are cached under prefixed keys: category group lists and per-category
 * channel data, each with a size estimated from string lengths. A read returns null when the entry
 * is missing, older than 60 seconds or of another type. A write evicts the oldest-inserted entries
 * until the count and size limits hold. The now parameters let callers supply their own time.
 */
package org.minerix.launcher

import java.util.LinkedHashMap

/**
 * Small process-local cache of guide pages, limited by entry count, total size and age.
 */
object SingleGuidePages {
    data class Category(
        val channels: List<LogicalChannel>,
        val countries: List<String>,
        val members: Map<String, List<LiveChannel>> = emptyMap()
    )

    /**
     * at is a System.nanoTime stamp and bytes is the caller's size estimate.
     */
    private data class Saved(val at: Long, val bytes: Int, val value: Any)

    /**
     * Insertion order is the eviction order, and reads do not move an entry.
     */
    private val pages = LinkedHashMap<String, Saved>()
    private const val TTL_NS = 60_000_000_000L
    private const val MAX_TOTAL_BYTES = 1024 * 1024
    private const val MAX_ENTRIES = 8

    @Synchronized
    private fun get(key: String, now: Long): Any? = pages[key]?.takeIf { now - it.at in 0..TTL_NS }?.value

    fun categories(key: String, now: Long = System.nanoTime()) =
        get("categories|$key", now) as? List<CategoryGroup>

    fun category(key: String, now: Long = System.nanoTime()) = get("channels|$key", now) as? Category

    @Synchronized
    private fun put(key: String, value: Any, bytes: Int, now: Long) {
        // Entries larger than the whole budget are not cached.
        if (bytes > MAX_TOTAL_BYTES) return
        // Removing first moves a replaced key to the newest position.
        pages.remove(key)
        pages[key] = Saved(now, bytes, value)
        // Evicting from the front until both limits hold never drops the new entry, because its
        // size is already known to fit within the budget alone.
        while (pages.size > MAX_ENTRIES || pages.values.sumOf(Saved::bytes) > MAX_TOTAL_BYTES) {
            pages.remove(pages.keys.first())
        }
    }

    fun rememberCategories(key: String, rows: List<CategoryGroup>, now: Long = System.nanoTime()) {
        // Estimated at two bytes per character plus fixed overheads. A 5-character group with one
        // member whose name and id total 5 characters counts 10 + 128 + 10 + 64 = 212.
        put("categories|$key", rows.toList(), rows.sumOf {
            it.name.length * 2 + 128 + it.members.sumOf { member -> (member.name.length + member.id.length) * 2 + 64 }
        }, now)
    }

    fun rememberCategory(key: String, value: Category, now: Long = System.nanoTime()) {
        val base = value.channels.sumOf { it.name.length * 2 + 128 + it.variants.sumOf { channel ->
            (channel.id.length + channel.label.length + channel.categoryId.length) * 2 + 128 } } +
            value.countries.sumOf { it.length * 2 }
        val members = value.members.values.sumOf { group -> group.sumOf {
            (it.id.length + it.name.length + it.categoryId.length) * 2 + 64
        } }
        put("channels|$key", value, base + members, now)
    }
}
