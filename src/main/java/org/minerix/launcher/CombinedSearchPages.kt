/*
 * Caches search result pages and result totals per path, owner, kind, filter, arguments and page,
 * and drops them whenever a kind at that path changes. Callers read a Stamp before querying. They
 * store a result only if that stamp still matches the current state for its path and kind and no
 * change is running. changing wraps every write, so a stamp taken before or during a write never
 * matches afterwards. All maps are guarded by one lock and kept in least-recently-used order.
 */
package org.minerix.launcher

object CombinedSearchPages {
    /**
     * revision comes from one serial shared by all paths and kinds; writers counts changing blocks
     * still open.
     */
    data class Stamp(val revision: Long, val writers: Int)

    data class Key(
        val path: String,
        val owner: String,
        val kind: String,
        val filter: String,
        val args: List<String>,
        val page: Int,
    )

    private data class Entry(
        val stamp: Stamp,
        val at: Long,
        val bytes: Int,
        val page: SearchPage,
    )

    data class CountKey(
        val path: String,
        val owner: String,
        val kind: String,
        val filter: String,
        val args: List<String>,
    )

    private data class CountEntry(
        val stamp: Stamp,
        val at: Long,
        val bytes: Int,
        val total: Int,
        val fromWall: Long,
        val untilWall: Long,
    )

    /**
     * Twenty seconds in nanoseconds.
     */
    private const val TTL_NS = 20_000_000_000L
    private const val ENTRY_LIMIT = 16
    private const val BYTE_LIMIT = 1 shl 20
    private const val ENTRY_BYTE_LIMIT = 1 shl 17
    private val lock = Any()
    private var serial = 0L
    private val states = mutableMapOf<Pair<String, String>, Stamp>()
    /**
     * Insertion order serves as recency: a hit is removed and put back at the tail, and eviction
     * takes the head.
     */
    private val pages = LinkedHashMap<Key, Entry>()
    private val counts = LinkedHashMap<CountKey, CountEntry>()

    private fun state(path: String, kind: String) =
        states[path to kind] ?: Stamp(0, 0)

    fun stamp(path: String, kind: String) = synchronized(lock) { state(path, kind) }

    fun <T> changing(path: String, kinds: List<String>, work: () -> T): T {
        // Bumps the revision and writer count of each kind and drops cached pages and counts for them.
        fun update(delta: Int) = synchronized(lock) {
            kinds.forEach { kind ->
                val old = state(path, kind)
                states[path to kind] = Stamp(++serial, old.writers + delta)
            }
            pages.keys.removeAll { it.path == path && it.kind in kinds }
            counts.keys.removeAll { it.path == path && it.kind in kinds }
        }

        // Both calls bump the revision, so a stamp read while work runs is stale afterwards;
        // finally lowers writers even if work throws.
        update(1)
        try {
            return work()
        } finally {
            update(-1)
        }
    }

    fun get(key: Key, now: Long = System.nanoTime()) = synchronized(lock) {
        val entry = pages[key]
        if (entry == null) null
        else if (entry.stamp != state(key.path, key.kind) || entry.stamp.writers > 0) {
            pages.remove(key); null
        } else if (now - entry.at !in 0..TTL_NS) {
            pages.remove(key); null
        } else {
            pages.remove(key); pages[key] = entry; entry.page
        }
    }

    fun put(
        key: Key,
        stamp: Stamp,
        page: SearchPage,
        now: Long = System.nanoTime(),
    ) {
        synchronized(lock) {
            if (stamp.writers > 0 || stamp != state(key.path, key.kind)) return
            // Copying the entries list keeps later changes to the caller's list out of the cache.
            val frozen = page.copy(entries = page.entries.toList())
            // Rough UTF-16 size plus 128 per entry, so one entry whose seven strings total 50
            // characters counts 228 bytes.
            val bytes = 2 * key.toString().length + frozen.entries.sumOf {
                2 * (it.name.length + it.image.length + it.category.length +
                    it.providerKey.length + it.key.length + it.id.length +
                    it.extension.length) + 128
            }
            if (bytes > ENTRY_BYTE_LIMIT) return
            pages.remove(key)
            pages[key] = Entry(stamp, now, bytes, frozen)
            // Oldest entries go first until at most 16 pages and 1 MiB remain.
            while (pages.size > ENTRY_LIMIT || pages.values.sumOf { it.bytes } > BYTE_LIMIT)
                pages.remove(pages.keys.first())
        }
    }

    fun count(
        key: CountKey,
        stamp: Stamp,
        now: Long = System.nanoTime(),
        wall: Long = System.currentTimeMillis(),
    ) = synchronized(lock) {
        val entry = counts[key]
        when {
            entry == null -> null
            // The caller's stamp must equal both the stored stamp and the current state.
            entry.stamp != stamp || stamp != state(key.path, key.kind) ||
            stamp.writers > 0 -> { counts.remove(key); null }
            // A total also expires when the wall clock leaves the window it was stored for.
            now - entry.at !in 0..TTL_NS ||
            wall < entry.fromWall || wall >= entry.untilWall -> { counts.remove(key); null }
            else -> { counts.remove(key); counts[key] = entry; entry.total }
        }
    }

    fun putCount(
        key: CountKey,
        stamp: Stamp,
        total: Int,
        now: Long = System.nanoTime(),
        fromWall: Long = System.currentTimeMillis(),
        untilWall: Long = fromWall + TTL_NS / 1_000_000L,
    ) {
        synchronized(lock) {
            if (total < 0 || stamp.writers > 0 || stamp != state(key.path, key.kind)) return
            val wall = System.currentTimeMillis()
            // The store is skipped if the current wall time already falls outside the window.
            if (wall !in fromWall until untilWall) return
            val bytes = 128 + 2 * (key.path.length + key.owner.length + key.kind.length +
                key.filter.length + key.args.sumOf { it.length + 16 })
            if (bytes > ENTRY_BYTE_LIMIT) return
            val frozen = key.copy(args = key.args.toList())
            counts.remove(key)
            counts[frozen] = CountEntry(stamp, now, bytes, total, fromWall, untilWall)
            // Totals are capped at 64 entries and a quarter of the page byte limit.
            while (counts.size > 64 || counts.values.sumOf { it.bytes } > BYTE_LIMIT / 4)
                counts.remove(counts.keys.first())
        }
    }
}
