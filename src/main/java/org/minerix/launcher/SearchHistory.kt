/*
 * Keeps recent queries as one encoded string under the "queries" key, shared by every provider and
 * scope, and each instance reads, filters and rewrites only its own provider and scope entries.
 * Every public call holds one lock shared by all instances, so read-modify-write cycles in this
 * process don't lose each other's entries.
 */
package org.minerix.launcher

import android.content.Context

class SearchHistory(
    context: Context,
    private val provider: String,
    private val scope: SearchScope,
) {
    // The storage backend.
    private val prefs = context.applicationContext.getSharedPreferences(
        ProfileStore.preferences(context, "search-history"),
        Context.MODE_PRIVATE,
    )
    // Decodes all stored entries.
    private fun entries() = SearchHistoryRules.decode(prefs.getString("queries", "[]").orEmpty())

    // Returns the most recent matching queries.
    fun queries(): List<String> = synchronized(lock) {
        // At most the first 20 matching entries are returned, in stored order, and
        // SearchHistoryRules.add decides that order and how duplicates are treated.
        entries().filter {
            it.provider == provider && it.scope == scope.name
        }.take(20).map { it.query }
    }

    // Records a query for this provider and scope.
    fun record(query: String) = synchronized(lock) {
        // Writes the computed value.
        prefs.edit().putString(
            "queries",
            SearchHistoryRules.encode(
                SearchHistoryRules.add(
                    entries(),
                    provider,
                    scope.name,
                    query,
                ),
            ),
        ).apply()
    }
    // Removes a query for this provider and scope.
    fun remove(query: String) = synchronized(lock) {
        write(
            entries().filterNot {
                // The texts are compared after normalizing, so this also removes stored variants
                // that normalize to the same form as the given query.
                it.provider == provider &&
                    it.scope == scope.name &&
                    SearchRules.normalize(it.query) == SearchRules.normalize(query)
            },
        )
    }

    fun clear() = synchronized(lock) {
        // Entries of other providers and scopes stay as they are.
        write(entries().filterNot { it.provider == provider && it.scope == scope.name })
    }
    // Stores the given entries.
    private fun write(entries: List<RecentSearch>) {
        // Writes the computed value.
        prefs.edit()
            .putString("queries", SearchHistoryRules.encode(entries))
            .apply()
    }

    companion object {
        // Protects concurrent history mutations across all instances.
        private val lock = Any()
    }
}
