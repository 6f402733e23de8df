/*
 * Persists, per owner and profile, which provider last played each movie or series and which
 * sources failed recently. It is the on-demand counterpart of LiveSourceMemory: preferredFor feeds
 * SmartSourceRules.order, and failed marks a source that should sink to the end of the order.
 */
package org.minerix.launcher

import android.content.Context

class ContentSourceMemory(context: Context, owner: String, profile: String) {
    private val prefs = context.getSharedPreferences(
        "content-sources." + ProfileRules.digest("$owner|$profile"),
        Context.MODE_PRIVATE
    )

    /** The reference ("provider:kind:id") that last played this title, or null. */
    fun preferredFor(anchor: SearchResult, facts: ContentIdentity?): String? =
        prefs.getString("play." + key(anchor, facts), null)

    fun success(key: String, reference: String) {
        val editor = prefs.edit()
        // At 256 entries, drops the 32 alphabetically first keys before writing.
        if (prefs.all.size >= 256) prefs.all.keys.sorted().take(32).forEach(editor::remove)
        editor.putString("play.$key", reference).remove("failed.$reference").apply()
    }

    /** Whether this source failed within the last hour. */
    fun failed(reference: String): Boolean =
        System.currentTimeMillis() - prefs.getLong("failed.$reference", 0L) in 0 until FAILURE_MS

    fun failure(reference: String) {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        // Expired failure marks are dropped whenever a new one is written.
        prefs.all.forEach { (name, value) ->
            if (name.startsWith("failed.") && (value as? Long)?.let { now - it in 0 until FAILURE_MS } != true) editor.remove(name)
        }
        editor.putLong("failed.$reference", now).apply()
    }

    companion object {
        private const val FAILURE_MS = 3_600_000L

        /**
         * One key per title across providers: its verified fingerprint when there is one, else the
         * kind with the base title and year read from the name.
         */
        fun key(result: SearchResult, identity: ContentIdentity?): String {
            val fingerprint = identity?.fingerprint().orEmpty()
            val hint = CatalogueIdentity.hint(result.kind, result.name, "")
            return ProfileRules.digest(
                if (fingerprint.isNotEmpty()) "content-v1|fp|$fingerprint"
                else "content-v1|${result.kind}|${hint.base.ifEmpty { SearchRules.normalize(result.name) }}|${hint.year}"
            )
        }
    }
}
