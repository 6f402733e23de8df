/*
 * Stores and reads catalogue search data in a SQLite database opened at the given path. Verified
 * identity facts are read back only within a time window, and they are written in one transaction
 * together with copies of the item's current columns. Candidate lookups match items by a
 * presentation base derived from a title. prepareSearchAliases fills in the presentation base and
 * year for visible search results and for rows in the same families. Every write runs inside
 * CombinedSearchPages.changing for the movie and series kinds.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import org.json.JSONObject

    /**
     * The path is also handed to CombinedSearchPages and CatalogueReadPriority, so it must name
     * this same database file.
     */
    class SearchDatabase(context: Context, private val path: String) : SQLiteOpenHelper(
        context, path, null, CatalogueSchema.VERSION
    ), Closeable {
        // Only facts checked within the last seven days are trusted.
        fun identity(account: String, kind: String, id: String): ContentIdentity? = readableDatabase.rawQuery(
            "SELECT f.facts FROM verified_facts f JOIN items i ON ${boundItems()} " +
                "WHERE f.account=? AND f.kind=? AND f.id=? AND f.checked BETWEEN ? AND ?",
            arrayOf(account, kind, id, (System.currentTimeMillis() - 604800000L).toString(),
                System.currentTimeMillis().toString())
        ).use { if (!it.moveToFirst()) null else runCatching { ContentIdentity.read(JSONObject(it.getString(0))) }.getOrNull() }

        fun rememberIdentity(account: String, kind: String, id: String, value: ContentIdentity) = CombinedSearchPages.changing(
            path, listOf("movie", "series")
        ) {
            // Throws IllegalArgumentException unless account is 64 lowercase hex characters, kind
            // equals value.kind and is movie or series, and id has 1 to 30 digits.
            require(account.matches(Regex("[a-f0-9]{64}")) && kind == value.kind && kind in listOf("movie", "series") &&
                id.matches(Regex("[0-9]{1,30}")))
            writableDatabase.apply {
                beginTransaction()
                try {
                    // When the item has no row, nothing is stored, but the trimming, dirty marking
                    // and refresh below still run inside the transaction.
                    rawQuery("SELECT name,extension,added,updated FROM items WHERE account=? AND kind=? AND item_key=?",
                        arrayOf(account, kind, id)).use { row ->
                        if (row.moveToFirst()) execSQL("INSERT OR REPLACE INTO verified_facts VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            arrayOf(account, kind, id, value.fingerprint(), value.json().toString(),
                                System.currentTimeMillis(), row.getString(0), row.getString(1), row.getLong(2), row.getLong(3),
                                value.imdb, value.tmdb, value.year, value.duration, value.edition))
                    }
                    // Keep only the 3000 most recently checked facts.
                    execSQL("INSERT OR IGNORE INTO catalogue_dirty SELECT i.presentation_base FROM verified_facts f " +
                        "JOIN items i ON ${boundItems()} " +
                        "WHERE f.rowid IN(SELECT rowid FROM verified_facts ORDER BY checked DESC LIMIT -1 OFFSET " +
                        "3000) AND i.presentation_base<>''")
                    // The bases are marked dirty before this DELETE because afterwards the dropped
                    // facts can no longer be joined to their items. With 3005 facts, for example,
                    // the five oldest by checked mark their non-empty bases and are then removed.
                    execSQL("DELETE FROM verified_facts WHERE rowid IN(SELECT rowid FROM verified_facts " +
                        "ORDER BY checked DESC LIMIT -1 OFFSET 3000)")
                    // If this step or the refresh throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls back the stored facts too.
                    CataloguePresentation.dirtyIdentity(this, account, kind, id)
                    refreshPresentation(this)
                    setTransactionSuccessful()
                } finally { endTransaction() }
            }
        }

        /**
         * Returns an empty list without querying when no provider keys resolve, the kind is not
         * movie or series, or the title gives an empty base under an empty year. Results are
         * ordered by account then id and capped at 48.
         */
        fun candidates(providers: List<String>, kind: String, title: String): List<SearchResult> {
            val keys = ProviderLibraryRules.keys(providers)
            if (keys.isEmpty() || kind !in listOf("movie", "series")) return emptyList()
            val base = CatalogueIdentity.hint(kind, title, "").base.ifEmpty { return emptyList() }
            return readableDatabase.rawQuery(
                "SELECT item_key,id,name,image,extension,category,account FROM items WHERE presentation_base=? " +
                    "AND account IN(${keys.joinToString(",") { "?" }}) AND kind=? ORDER BY account,id LIMIT 48",
                (listOf(base) + keys + kind).toTypedArray()
            ).use { c -> buildList { while (c.moveToNext()) add(SearchResult(kind, c.getString(0), c.getString(1), c.getString(2),
                c.getString(3), c.getString(4), c.getString(5), c.getString(6))) } }
        }

        fun prepareSearchAliases(providers: List<String>, results: List<SearchResult>, valid: () -> Boolean): Boolean =
            CataloguePerf.measure("sql.visible_aliases") { prepareVisibleAliases(providers, results, valid) }

        /**
         * valid is checked throughout, and the first false stops the work while leaving earlier
         * writes in place. The result is true only if at least one UPDATE was issued.
         */
        private fun prepareVisibleAliases(providers: List<String>, results: List<SearchResult>, valid: () -> Boolean): Boolean {
            val keys = ProviderLibraryRules.keys(providers)
            if (keys.isEmpty() || !valid()) return false
            // Keeps movie and series results from the resolved providers, removes duplicates by
            // reference, and takes at most 60.
            val rows = results.filter { it.kind in listOf("movie", "series") && it.providerKey in keys }
                .distinctBy(SmartSourceRules::reference).take(60)
            if (rows.isEmpty()) return false
            // Its var fields are overwritten in place during the write loop below.
            data class Alias(
                val account: String, val kind: String, val id: String, val name: String, val image: String,
                var ready: Boolean, var base: String, var year: String)
            val db = writableDatabase
            // Keyed by reference, so a row found in both passes is kept once, with the later
            // lookup winning. Across both passes it never grows past 512 entries.
            val changes = linkedMapOf<String, Alias>()
            val families = linkedSetOf<Pair<String, String>>()
            val columns = "account,kind,item_key,name,image,presentation_base,presentation_year,presentation_ready"
            // Only lookups of the visible rows add new families to follow.
            fun collect(sql: String, args: Array<String>, expand: Boolean = false) {
                // A row already marked ready keeps its stored base and year. Otherwise, a useful
                // title gives a base and year hinted from that title and the stored
                // presentation_year, and the row is marked ready in memory only. A blank title
                // leaves the row unchanged. The return below exits collect, not the outer
                // function.
                db.rawQuery(sql, args).use { c ->
                    while (changes.size < 512 && c.moveToNext()) {
                        if (!valid()) return
                        val old = Alias(
                            c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                            c.getInt(7) != 0, c.getString(5), c.getString(6))
                        val title = SmartSourceRules.usefulTitle(c.getString(3))
                        val next = if (old.ready || title.isBlank()) old else old.copy(
                            base = CatalogueIdentity.hint(old.kind, title, c.getString(6)).base,
                            year = CatalogueIdentity.hint(old.kind, title, c.getString(6)).year,
                            ready = true)
                        changes[SmartSourceRules.reference(old)] = next
                        // Uses next.base, so a base just computed becomes the family to follow.
                        if (expand) families += old.kind to next.base
                    }
                }
            }
            // Grouping by provider key and kind lets each query bind one account and one kind.
            rows.groupBy { it.providerKey to it.kind }.forEach { (source, group) ->
                if (!valid()) return false
                collect("SELECT $columns FROM items WHERE account=? AND kind=? AND item_key IN(" +
                    "${group.joinToString(",") { "?" }})", (listOf(source.first, source.second) + group.map { it.key }).toTypedArray(),
                    true)
            }
            // The second pass reads up to 64 rows per family across all keys and stops once 512
            // changes are gathered.
            for ((kind, base) in families) {
                if (!valid()) return false
                if (changes.size >= 512) break
                collect(
                    "SELECT $columns FROM items INDEXED BY catalogue_base WHERE presentation_base=? AND kind=? " +
                        "AND account IN(${keys.joinToString(",") { "?" }}) LIMIT 64",
                    (listOf(base, kind) + keys).toTypedArray())
            }
            if (changes.isEmpty() || !valid()) return false
            var changed = false
            // Chunks of 250, each in its own changing block and preceded by beforeBatch. An early
            // return reports whatever was written in earlier chunks.
            changes.values.chunked(250).forEach { chunk ->
                CatalogueReadPriority.beforeBatch(path, valid)
                if (!valid()) return changed
                CombinedSearchPages.changing(path, listOf("movie", "series")) {
                    chunk.forEach { alias ->
                        if (!valid()) return@forEach
                        val old = Alias(
                            alias.account, alias.kind, alias.id, alias.name, alias.image, alias.ready, alias.base, alias.year)
                        if (!alias.ready) {
                            val title = SmartSourceRules.usefulTitle(alias.name)
                            // A name with no useful title only sets the ready flag and keeps the
                            // stored base and year.
                            if (title.isBlank()) {
                                db.execSQL("UPDATE items SET presentation_ready=1 WHERE account=? AND kind=? AND item_key=? " +
                                    "AND presentation_ready=0", arrayOf(old.account, old.kind, old.id))
                                changed = true
                                return@forEach
                            }
                            alias.base = CatalogueIdentity.hint(alias.kind, title, old.year).base
                            alias.year = CatalogueIdentity.hint(alias.kind, title, old.year).year
                            alias.ready = true
                        }
                        if (valid()) {
                            // The WHERE clause does not test presentation_ready, so every matched
                            // row ends up with presentation_ready=1.
                            db.execSQL("UPDATE items SET presentation_base=CASE WHEN presentation_ready=1 THEN ? ELSE presentation_base END," +
                                "presentation_year=CASE WHEN presentation_ready=1 THEN ? ELSE presentation_year END,presentation_ready=1 " +
                                "WHERE account=? AND kind=? AND item_key=?",
                                arrayOf(alias.base, alias.year, alias.account, alias.kind, alias.id))
                            changed = true
                        }
                    }
                }
            }
            // Also true when an issued UPDATE matched no row.
            return changed
        }

        companion object
    }
