/*
 * Keeps, per owner and profile, a short list of source keys and a capped set of links between
 * series references from different sources whose listing names match. record stores each link
 * under a digest of the unordered pair. collapse reads the links back and drops progress rows for
 * a series already covered by a newer linked row.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Remembers series matched across sources and collapses duplicate progress rows for them. */
object SeriesContinuity {
    data class Link(val a: String, val b: String, val nameA: String, val nameB: String)

    /**
     * Each owner and active profile pair gets its own preferences file, so sources and links never
     * mix between profiles.
     */
    private fun prefs(c: Context) = c.getSharedPreferences(
        "series-continuity." + ProfileRules.digest(ProviderLibraryOptions.owner(c) + "|" + ProfileStore.activeId(c)),
        Context.MODE_PRIVATE
    )

    fun retainedSources(c: Context): List<String> = prefs(c).getString("sources", "").orEmpty()
        .split(',').filter { it.matches(Regex("[a-f0-9]{64}")) }.take(16)

    /**
     * New keys go first, so with 16 retained and 2 new, the two last retained keys fall off;
     * nothing is written if the value is unchanged.
     */
    fun rememberSources(c: Context, keys: List<String>) {
        val value = (keys.filter { it.matches(Regex("[a-f0-9]{64}")) } + retainedSources(c))
            .distinct().take(16).joinToString(",")
        val p = prefs(c)
        if (p.getString("sources", "") != value) p.edit().putString("sources", value).apply()
    }

    // Order-independent key for a pair of references.
    private fun pair(a: String, b: String) = if (a < b) "$a\n$b" else "$b\n$a"

    fun referenceValid(value: String) = value.matches(Regex("[a-f0-9]{64}:series:[0-9]{1,30}"))

    fun record(c: Context, a: String, b: String, nameA: String, nameB: String) {
        // Self-links, malformed references and pairs whose names don't match are ignored without
        // error.
        if (a == b || !referenceValid(a) || !referenceValid(b) ||
            !SourceMatchRules.sameListingName(nameA, nameB)) return
        val p = prefs(c)
        val edit = p.edit()
        // Eviction skips this key and the sources entry; an entry whose at can't be read counts as
        // 0 and goes first.
        val key = ProfileRules.digest(pair(a, b))
        // When full, drop the eight oldest links.
        if (p.all.size >= 128) p.all.entries
            .filter { it.key != key && it.key != "sources" }
            .sortedBy { runCatching { JSONObject(it.value as String).optLong("at") }.getOrDefault(0L) }
            .take(8).forEach { edit.remove(it.key) }
        edit.putString(key, JSONObject().put("a", a).put("b", b).put("an", nameA.take(200))
            .put("bn", nameB.take(200)).put("at", System.currentTimeMillis()).toString()).apply()
    }

    fun collapse(c: Context, rows: List<WatchProgress>): List<WatchProgress> {
        // The sources string isn't JSON, so runCatching turns it, like any corrupt entry, into
        // null.
        val links = prefs(c).all.values.mapNotNull { raw ->
            runCatching { JSONObject(raw as String).run { Link(getString("a"), getString("b"),
                getString("an"), getString("bn")) } }.getOrNull() }
        return collapse(rows, links)
    }

    fun collapse(rows: List<WatchProgress>, links: List<Link>): List<WatchProgress> {
        if (links.isEmpty()) return rows
        val neighbours = HashMap<String, MutableList<Link>>()
        links.forEach { if (referenceValid(it.a) && referenceValid(it.b)) {
            neighbours.getOrPut(it.a, ::mutableListOf) += it
            neighbours.getOrPut(it.b, ::mutableListOf) += it
        } }
        val kept = LinkedHashMap<String, WatchProgress>()
        // Newest rows come first, so the most recently updated row of a linked pair survives and
        // the result stays newest-first.
        rows.sortedByDescending(WatchProgress::updated).forEach { row ->
            val duplicate = neighbours[row.series.id].orEmpty().any { link ->
                val first = link.a == row.series.id
                // A link counts only once its other end is kept and both stored names still match
                // the current names.
                val other = kept[if (first) link.b else link.a] ?: return@any false
                SourceMatchRules.sameListingName(if (first) link.nameA else link.nameB, row.series.name) &&
                    SourceMatchRules.sameListingName(if (first) link.nameB else link.nameA, other.series.name)
            }
            if (!duplicate && !kept.containsKey(row.series.id)) kept[row.series.id] = row
        }
        return kept.values.toList()
    }
}
