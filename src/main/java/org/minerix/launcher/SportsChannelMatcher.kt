/*
 * Finds a live channel showing a given sports event. It loads credentials and the current catalog
 * revision, and requests the live catalog when the database isn't fresh for that revision. It then
 * ranks up to eight candidate channels by the event's broadcaster list and checks each one's
 * programme guide for a matching programme. The first match is returned with its variants ordered
 * by the requested quality. Guide lists are cached across instances in the companion map, always
 * under its lock.
 */
package org.minerix.launcher

import android.content.Context
import android.os.SystemClock

class SportsChannelMatcher(private val context: Context) {
    private var client: XtreamClient? = null
    /**
     * Checked before each candidate, so cancel() stops the search before the next guide lookup.
     */
    @Volatile private var cancelled = false

    fun cancel() {
        cancelled = true
        client?.cancel()
    }

    fun find(
        event: SportEvent,
        country: String,
        quality: String,
    ): LogicalChannel? {
        val credentials = CredentialStore(context).load() ?: return null
        val revision = SearchCatalog.revision(context)
        if (revision.isBlank()) return null
        val db = SearchCatalog.database(context)
        if (!db.fresh(revision, "live")) {
            SearchCatalog.request(context, revision, credentials, SearchScope.LIVE)
        }
        // Broadcaster names are only normalized. Because dot binds tighter than plus, the length
        // filter and longest-word step apply just to the home and away names.
        val values = event.broadcasts
            .filter { it.country.isBlank() || it.country.equals(country, true) }
            .map { SportsMatchRules.normal(it.name) } + listOf(event.home, event.away)
            .filter { it.length > 3 }
            .map { SearchRules.normalize(it).split(' ').maxByOrNull(String::length).orEmpty() }
        // Candidates matching a broadcaster listed for this country come first, in listing order
        val candidates = db.sportsCandidates(revision, values)
            .sortedBy { candidate ->
                val name = SportsMatchRules.normal(candidate.name)
                // Unlisted channels get 99 and sort last. The stable sort keeps database order
                // among equal keys.
                event.broadcasts.indexOfFirst {
                    (it.country.isBlank() || it.country.equals(country, true)) && SportsMatchRules.normal(it.name) == name
                }.let { if (it < 0) 99 else it }
            }
            .take(8)
        val api = XtreamClient(credentials, true).also { client = it }
        val now = System.currentTimeMillis()
        // The eight-second budget uses the monotonic clock, so wall-clock changes don't affect it.
        val abort = SystemClock.elapsedRealtime() + 8_000
        candidates.forEach { candidate ->
            if (cancelled || SystemClock.elapsedRealtime() > abort || SearchCatalog.revision(context) != revision || Thread.currentThread().isInterrupted) return null
            val cacheKey = "$revision:${candidate.id}"
            val cached = synchronized(epg) { epg[cacheKey]?.takeIf { now - it.first < 5 * 60_000 }?.second }
            val programs = cached ?: runCatching {
                EpgService(context).programmes(credentials, candidate.id, candidate.name) { api.epg(candidate.id) }
            }.onSuccess {
                // Only a successful fetch is cached. When 48 entries exist, the first-inserted
                // key is evicted.
                synchronized(epg) { if (epg.size >= 48) epg.remove(epg.keys.first()); epg[cacheKey] = now to it }
            }.getOrElse { emptyList() }
            val broadcastMatch = programs.any {
                SportsMatchRules.supports(event, candidate.name, it, country, now)
            }
            if (broadcastMatch) {
                val variants = db.variants(revision, candidate.key)
                    .sortedBy {
                        // For other qualities, an exact 1080 score maps to -1080 and leads. Scores
                        // 720 and 2160 give distances 360 and 1080, so 720 sorts first.
                        when (quality) { "2160p" -> -SourceFeatures.quality(it.label, null); "sd" -> SourceFeatures.quality(it.label, null); else -> {
                            val distance = kotlin.math.abs(SourceFeatures.quality(it.label, null) - 1080)
                            if (distance == 0) -1080 else distance
                        } }
                    }
                if (variants.isNotEmpty()) return LogicalChannel(candidate.name, variants)
            }
        }
        return null
    }

    companion object {
        // Programme lists per "revision:channelId", kept for five minutes, at most 48 entries
        private val epg = LinkedHashMap<String, Pair<Long, List<Programme>>>()
    }
}
