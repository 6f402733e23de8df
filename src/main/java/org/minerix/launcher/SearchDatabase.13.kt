/*
 * Reads search candidates from a SQLite database opened at schema version 5.
 * presentationCandidates looks up the stored row for a movie or series and gathers the row ids of
 * related items. Items are related by a shared presentation base or, for "verified:" keys, by
 * fingerprint. It returns up to 48 matching rows across the allowed accounts, with any unexpired
 * verified facts attached. sportsCandidates runs a simpler token search over one account's live
 * items. Both methods only read and close their cursors through use.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.io.Closeable

/**
 * Seven days in milliseconds (7·24·60·60 000 = 604 800 000). Facts checked earlier than this
 * window are ignored.
 */
private const val FACT_TTL = 7 * 24 * 60 * 60_000L

class SearchDatabase internal constructor(context: Context) : SQLiteOpenHelper(context, NAME, null, 5), Closeable {

    companion object {
        private const val NAME = "search.db"
    }

    fun presentationCandidates(providers: List<String>, item: SearchResult): List<SourceCandidate> {
        // With no account keys, or a kind other than movie or series, the item comes back alone
        // with a null identity. If the anchor row is missing, the result is an empty list instead.
        val accounts = ProviderLibraryRules.keys(providers).ifEmpty { return listOf(SourceCandidate(item, null)) }
        if (item.kind !in setOf("movie", "series")) return listOf(SourceCandidate(item, null))
        val table = mergedTable()
        val anchor = readableDatabase.rawQuery(
            "SELECT logical_key,presentation_base,source_rowid FROM $table WHERE account=? AND kind=? AND item_key=?",
            arrayOf(item.providerKey, item.kind, item.key)
        ).use { if (it.moveToFirst()) Triple(it.getString(0), it.getString(1), it.getLong(2)) else null } ?: return emptyList()
        val (logical, base, source) = anchor
        // Bind arguments are appended in the same order as the placeholders added to
        // basePredicate. The first ? is the anchor's own source rowid.
        val value = mutableListOf<String>(source.toString())
        // Row ids of the anchor itself, of items sharing its presentation base and, for verified keys, of fingerprint matches.
        val basePredicate = StringBuilder("SELECT ?")
        if (base.isNotEmpty()) {
            basePredicate.append(" UNION SELECT rowid FROM items WHERE presentation_base=?")
            value += base
        }
        if (logical.startsWith("verified:")) {
            val fingerprint = logical.removePrefix("verified:")
            basePredicate.append(
                " UNION SELECT x.rowid FROM catalogue_groups g JOIN items x ON x.presentation_base=g.base" +
                    " WHERE g.strong_fp=? UNION SELECT x.rowid FROM verified_facts f JOIN items x" +
                    " ON x.account=f.account AND x.kind=f.kind AND x.item_key=f.id" +
                    " WHERE f.kind=? AND f.fingerprint=?"
            )
            value += listOf(fingerprint, item.kind, fingerprint)
        }
        val now = System.currentTimeMillis()
        // The time bounds are inlined as literals rather than bound, so they do not shift the
        // order of the argument list.
        val facts = "(SELECT f.facts FROM verified_facts f WHERE ${boundItems()} AND f.checked BETWEEN ${now - FACT_TTL} AND $now)"
        val marks = accounts.joinToString(",") { "?" }
        // Argument order is the basePredicate values, then the accounts, kind and logical key. The
        // provider key and item key come last for ORDER BY, which puts the anchor row first.
        return readableDatabase.rawQuery(
            "SELECT i.item_key,i.id,i.name,i.image,i.extension,i.category,i.account,$facts,i.catalogue_language FROM $table i" +
                " WHERE i.source_rowid IN($basePredicate) AND i.account IN($marks) AND i.kind=? AND logical_key=?" +
                " ORDER BY CASE WHEN i.account=? AND i.item_key=? THEN 0 ELSE 1 END,i.account,i.name,i.id LIMIT 48",
            (value + accounts + item.kind + logical + item.providerKey + item.key).toTypedArray()
        ).use { cursor ->
            buildList {
                // Null or unparseable facts JSON yields a null identity through runCatching
                // instead of throwing.
                while (cursor.moveToNext()) add(SourceCandidate(SearchResult(item.kind, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)), runCatching { ContentIdentity.read(JSONObject(cursor.getString(7))) }.getOrNull(), cursor.getString(8)))
            }
        }
    }

    fun sportsCandidates(account: String, terms: List<String>): List<SearchResult> {
        // Tokens shorter than three characters after normalizing are dropped, duplicates are
        // removed and at most eight are kept. An empty result skips the query.
        val tokens = terms.map(SearchRules::normalize).filter { it.length>=3 }.distinct().take(8).ifEmpty { return emptyList() }
        // Each token gets its own LIKE clause with a backslash escape, joined by OR. The matching
        // argument comes from SearchRules.pattern in the same order.
        val filter = tokens.joinToString(" OR ") { "normal LIKE ? ESCAPE '\\'" }
        return readableDatabase.rawQuery(
            "SELECT item_key,id,name,image,extension,category FROM items WHERE account=? AND kind='live' AND ($filter) ORDER BY normal LIMIT 12",
            (listOf(account) + tokens.map(SearchRules::pattern)).toTypedArray()
        ).use { c -> buildList { while (c.moveToNext()) add(SearchResult("live", c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5))) } }
    }

}
