/*
 * Resolves catch-up settings for one live channel. For M3U providers it reads the channel's stored
 * "catchup" attributes. For other providers it fetches a category's archive listing through
 * XtreamClient and keeps it for fifteen minutes in an LRU cache shared under synchronized blocks.
 */
package org.minerix.launcher

import android.os.SystemClock
import android.util.LruCache

object CatchupSource {
    // Archive listings per provider and category, weighted by entry count.
    private val categories = object : LruCache<String, Snapshot>(50_000) {
        // The +1 gives empty listings nonzero weight.
        override fun sizeOf(key: String, value: Snapshot) = value.entries.size + 1
    }

    fun load(p: Provider, id: String, category: String, client: XtreamClient): Catchup {
        if (p.isM3u) {
            val metadata = M3UCatalog.media(p, id, "live").optJSONObject("catchup")?.let { raw ->
                raw.keys().asSequence().associateWith { raw.optString(it) }
            }.orEmpty()
            return Catchup.m3u(metadata)
        }
        // Without a category there is nothing to fetch.
        if (category.isBlank()) return Catchup()
        val key = SeriesHistory.identity(p) + ":" + category
        // elapsedRealtime is monotonic, so wall-clock changes don't shift expiry.
        val now = SystemClock.elapsedRealtime()
        val entries = synchronized(categories) { categories[key] }
            ?.takeIf { now - it.time < 15 * 60_000L }?.entries
            ?: client.archiveChannels(category).also { value ->
                synchronized(categories) { categories.put(key, Snapshot(now, value)) }
            }
        // Channels missing from the listing get catch-up off.
        return entries[id] ?: Catchup()
    }

    private data class Snapshot(val time: Long, val entries: Map<String, Catchup>)
}
