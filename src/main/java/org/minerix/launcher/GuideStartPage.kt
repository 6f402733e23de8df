/*
 * Stores the last opened guide category per scope in a private preferences file, and returns it
 * only while that scope still matches. read tries the page saved under the current scope and then
 * the shared "last" entry. remember writes both entries under a process-wide lock and prunes older
 * pages.
 */
package org.minerix.launcher

import android.content.Context

/**
 * Remembers the last opened guide category. Each page is bound to the current
 * scope, so a stored page is ignored once that scope changes.
 */
internal class GuideStartPage(private val context: Context, private val sports: Boolean) {
    private val prefs = context.getSharedPreferences("guide_start_page", Context.MODE_PRIVATE)

    /**
     * Live-guide entries are sorted by key and written with length prefixes, so key "ab" with
     * value "x" becomes "2:ab1:x" and two different maps cannot join to the same text. The sports
     * flag gives sports and live starts separate scopes.
     */
    private fun scope(): String =
        context.getSharedPreferences(
            ProfileStore.preferences(context, "live_guide"), Context.MODE_PRIVATE
        ).all.entries.sortedBy { it.key }.joinToString("") {
            "${it.key.length}:${it.key}${it.value.toString().length}:${it.value}"
        }.let { localKinds ->
            FeaturedScope.capture(context).copy(
                envelopes = listOf(
                    CredentialStore(context).catalogueDisplayScope(),
                    CloudSecretStore(context).catalogueDisplayScope()
                ),
                kind = if (sports) "sport-start" else "live-start",
            ).key(localKinds)
        }

    fun read(): GuideCategory? {
        val currentScope = scope()
        val now = System.currentTimeMillis()
        return GuideStartRules.decode(prefs.getString("page.$currentScope", "") ?: "", currentScope, now)
            ?: GuideStartRules.decode(prefs.getString("last", "") ?: "", currentScope, now)
    }

    fun remember(category: GuideCategory) {
        synchronized(lock) {
            val currentScope = scope()
            val now = System.currentTimeMillis()
            // A null encoding (a folder, or an empty or oversized category) skips both the write
            // and the pruning.
            val value = GuideStartRules.encode(category, currentScope, now) ?: return
            val key = "page.$currentScope"
            // Other pages are ranked newest first by used time, counting a missing time as 0 and
            // breaking ties by key. Every page after the first seven is removed together with its
            // timestamp, which leaves at most eight.
            val editor = prefs.edit().putString(key, value).putLong("used.$key", now).putString("last", value)
            // Keep only the most recently used pages.
            prefs.all.keys
                .filter { it.startsWith("page.") && it != key }
                .sortedWith(compareByDescending<String> { prefs.getLong("used.$it", 0L) }.thenBy { it })
                .drop(MAX_HINTS - 1)
                .forEach { editor.remove(it).remove("used.$it") }
            editor.apply()
        }
    }

    companion object {
        private const val MAX_HINTS = 8
        /**
         * It is held in the companion, so writes from every instance in the process are
         * serialized.
         */
        private val lock = Any()
    }
}
