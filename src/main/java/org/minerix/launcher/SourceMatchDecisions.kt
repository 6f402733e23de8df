/*
 * Remembers a user's accept or reject decision for a pair of source candidates, in preferences
 * kept separately for each provider owner and active profile. Pairs are keyed by their sorted
 * references, so argument order doesn't matter. `status` returns a decision only while both
 * candidates still match the snapshots saved with it, and `save` keeps the store bounded.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class SourceMatchDecisions(context: Context) {
    private val prefs = context.getSharedPreferences(
        "source-matches." + ProfileRules.digest(
            "${ProviderLibraryOptions.owner(context)}|${ProfileStore.activeId(context)}"
        ),
        Context.MODE_PRIVATE
    )

    /**
     * Older key format hashes all of each row's fields, sorted so argument order doesn't matter;
     * `status` falls back to its int value, and `clear` removes it too.
     */
    private fun legacy(a: SourceCandidate, b: SourceCandidate) = ProfileRules.digest(
        listOf(a, b).map { row ->
            listOf(
                SmartSourceRules.reference(row.result), row.result.name, row.result.image,
                row.language, row.identity?.imdb.orEmpty(), row.identity?.tmdb.orEmpty(),
                row.identity?.year ?: 0, row.identity?.duration ?: 0L, row.identity?.edition.orEmpty()
            ).joinToString("|")
        }.sorted().joinToString("\n")
    )

    /**
     * Sorting by reference makes `rows[0]` and `rows[1]` line up with the stored "a" and "b"
     * whatever order the arguments come in.
     */
    private fun pair(a: SourceCandidate, b: SourceCandidate) =
        listOf(a, b).sortedBy { SmartSourceRules.reference(it.result) }

    private fun key(a: SourceCandidate, b: SourceCandidate) = "v2." + ProfileRules.digest(
        pair(a, b).joinToString("\n") { SmartSourceRules.reference(it.result) }
    )

    private fun snapshot(row: SourceCandidate) = JSONObject()
        .put("name", row.result.name)
        .put("language", row.language)
        .put("facts", row.identity?.json())

    /**
     * Rebuilds the saved candidate from the current result with the old name, facts and language;
     * any match confidence above NONE counts as unchanged.
     */
    private fun unchanged(old: JSONObject, row: SourceCandidate): Boolean {
        val prior = SourceCandidate(
            row.result.copy(name = old.optString("name")),
            old.optJSONObject("facts")?.let(ContentIdentity::read),
            old.optString("language")
        )
        return SourceMatchRules.assess(prior, row).confidence !=
            SourceMatchRules.Confidence.NONE
    }

    fun status(a: SourceCandidate, b: SourceCandidate): Int {
        val encoded = prefs.getString(key(a, b), null)
            ?: return prefs.getInt(legacy(a, b), 0)
        // Any malformed entry, missing field or changed candidate yields 0, meaning no decision.
        return runCatching {
            val old = JSONObject(encoded)
            val rows = pair(a, b)
            if (unchanged(old.getJSONObject("a"), rows[0]) &&
                unchanged(old.getJSONObject("b"), rows[1])) {
                old.getInt("choice")
            } else {
                0
            }
        }.getOrDefault(0)
    }

    fun clear(a: SourceCandidate, b: SourceCandidate) {
        prefs.edit().remove(key(a, b)).remove(legacy(a, b)).apply()
    }

    fun save(a: SourceCandidate, b: SourceCandidate, accept: Boolean) {
        val rows = pair(a, b)
        var editor = prefs.edit()
        val encoded = key(a, b)
        // Once the store holds 512 entries, the 64 oldest other decisions are dropped.
        if (prefs.all.size >= 512) {
            prefs.all.filterKeys { it != encoded }.entries.sortedBy {
                // Legacy int entries fail the String cast, so they sort as 0 and are evicted
                // first.
                runCatching { JSONObject(it.value as String).optLong("at") }.getOrDefault(0L)
            }.take(64).forEach { editor = editor.remove(it.key) }
        }
        editor.putString(encoded, JSONObject()
            .put("a", snapshot(rows[0]))
            .put("b", snapshot(rows[1]))
            .put("choice", if (accept) 1 else -1)
            .put("at", System.currentTimeMillis())
            .toString())
            .apply()
    }
}
