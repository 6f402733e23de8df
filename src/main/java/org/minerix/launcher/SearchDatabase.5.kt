/*
 * Looks up catalogue items that may be the same title as a given item, and keeps stored
 * presentation data in step with names and images. sourceCandidates reads the source row, gathers
 * rows in the same title family, then adds rows matched by verified IMDb or TMDb facts, capping
 * each group and reporting whether the result was truncated. The companion helpers compare freshly
 * derived hints with stored presentation columns and write changed ones back in a single
 * transaction, stopping whenever the valid callback turns false.
 */
package org.minerix.launcher

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * One item whose freshly computed hint differs from its stored presentation values, or which is
 * not yet marked visible.
 */
private class VisibleAlias(val account: String, val kind: String, val id: String, val name: String, val image: String, val hint: CatalogueIdentity.Hint)

class SearchDatabase(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version), Closeable {

    /**
     * Returns an empty list for unsupported kinds, when no provider has usable keys, or when the
     * source row is absent; otherwise the source is always first.
     */
    fun sourceCandidates(
        providers: List<String>,
        account: String,
        kind: String,
        id: String
    ): List<SourceCandidate> {
        val usableKeys = ProviderLibraryRules.keys(providers)
        if (usableKeys.isEmpty() || kind !in listOf("movie", "series")) return emptyList()
        val now = System.currentTimeMillis()
        val columns = "i.item_key,i.id,i.name,i.image,i.extension,i.category,i.account,i.catalogue_language,f.facts"
        // Facts only count when they were checked within the last seven days.
        val factsJoin = "LEFT JOIN verified_facts f ON ${boundItems()} AND " +
            "f.checked BETWEEN ${now - 604_800_000L} AND $now"
        val join = "items i $factsJoin"
        // Index 9 is presentation_base, appended after the nine shared columns, so the pair holds
        // the source candidate and its stored base.
        val sourceRow = readableDatabase.rawQuery(
            "SELECT $columns,i.presentation_base FROM $join WHERE i.account=? AND i.kind=? AND i.item_key=? LIMIT 1",
            arrayOf(account, kind, id)
        ).use { cursor ->
            if (cursor.moveToFirst()) Pair(sourceCandidatesRead(kind, this, cursor), cursor.getString(9)) else null
        } ?: return emptyList()
        val source = sourceRow.first
        // The image argument is empty here, so only the name drives this base.
        val sourceBase = CatalogueIdentity.hint(kind, source.result.name, "").base
        val sourceLegacy = sourceRow.second
        val bases = listOf(sourceBase, sourceLegacy).filter { it.isNotEmpty() }.distinct()
        // True when the stored base differs from the name-derived one; family rows must then also
        // share the source's title, which keeps matches that only share the stored base out.
        val legacyBase = sourceLegacy.isNotEmpty() && sourceLegacy != sourceBase
        val sourceTitle = if (legacyBase) CatalogueIdentity.title(source.result.name).first else ""
        val budget = 48
        // One more than budget, so a 49-row result proves the family exceeds 48 rows.
        val fetched = 49
        var familyRows = if (bases.isEmpty()) emptyList() else sourceCandidatesFamily(this,
            columns,
            factsJoin,
            bases,
            kind,
            usableKeys,
            fetched)
        var complete = familyRows.size <= budget
        if (complete) {
            // Without IMDb or TMDb ids there is no alternate lookup, so a complete family is
            // returned at once.
            if (source.identity?.imdb.isNullOrBlank() && source.identity?.tmdb.isNullOrBlank()) {
                CataloguePerf.event("matching.discovery.complete")
                return (listOf(source) + familyRows.filter { !legacyBase || CatalogueIdentity.title(it.result.name).first == sourceTitle })
                    .distinctBy { SmartSourceRules.reference(it.result) }
            }
        }
        // Too many family rows: take a few from each provider instead.
        val degradedFamily = if (complete) emptyList() else {
            // Each provider gets up to 8 rows, so 3 providers yield at most 24 rows instead of one
            // oversized list.
            usableKeys.flatMap { key -> sourceCandidatesFamily(this,
                columns,
                factsJoin,
                bases,
                kind,
                listOf(key),
                8 + 1).take(8) }
        }
        familyRows = if (complete) familyRows else degradedFamily
        val family = familyRows.filter { !legacyBase || CatalogueIdentity.title(it.result.name).first == sourceTitle }
        val alternate = ArrayList<SourceCandidate>()
        val identityValues = listOf("identity_imdb" to source.identity?.imdb.orEmpty(),
            "identity_tmdb" to source.identity?.tmdb.orEmpty())
        identityValues.forEach { (column, value) ->
            if (value.isNotBlank()) {
                val index = if (column == "identity_imdb") "verified_imdb" else "verified_tmdb"
                // The column comes only from the two fixed names in identityValues. Fetching
                // budget + 1 rows lets a 49th row mark the identity match as truncated.
                val rows = readableDatabase.rawQuery("SELECT $columns FROM verified_facts f INDEXED BY $index " +
                        "JOIN items i ON ${boundItems()} " +
                        "WHERE f.kind=? AND f.$column=? AND f.$column<>'' AND f.checked BETWEEN ? AND ? " +
                        "AND i.account IN(${usableKeys.joinToString(",") { "?" }}) " +
                        "ORDER BY i.account,i.id LIMIT ${budget + 1}",
                    (listOf(kind, value, (now - 604_800_000L).toString(), now.toString()) +
                        usableKeys).toTypedArray()).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(sourceCandidatesRead(kind, this@SearchDatabase, cursor)) }
                }
                if (rows.size > budget) complete = false
                alternate += rows.take(budget)
            }
        }
        if (complete) CataloguePerf.event("matching.discovery.complete") else CataloguePerf.event("matching.discovery.truncated")
        // distinctBy keeps the first occurrence, so the source beats family rows and family rows
        // beat identity matches. On a truncated result every candidate has legacy cleared.
        return (listOf(source) + family + alternate)
            .distinctBy { SmartSourceRules.reference(it.result) }
            .map { if (complete) it else it.copy(legacy = false) }
    }

    companion object {
        /**
         * Expects columns account, kind, id, name, image, stored base, stored year and visible
         * flag. It stops at 512 changes, and because the key is account:kind:id a repeated item
         * overwrites its earlier entry. If valid() fails mid-scan, the entries gathered so far
         * stay in the map.
         */
        private fun prepareVisibleAliasesCollect(db: SQLiteDatabase, changes: LinkedHashMap<String, VisibleAlias>, valid: () -> Boolean, families: MutableSet<Pair<String, String>>, sql: String, arguments: Array<String>, discover: Boolean = false): Unit = db.rawQuery(sql, arguments).use { cursor ->
            while (cursor.moveToNext() && changes.size < 512) {
                if (!valid()) return
                val account = cursor.getString(0)
                val kind = cursor.getString(1)
                val id = cursor.getString(2)
                val name = cursor.getString(3)
                val image = cursor.getString(4)
                val hint = CatalogueIdentity.hint(kind, name, image)
                val visible = cursor.getInt(7) != 0
                if (hint.base == cursor.getString(5) && hint.year == cursor.getInt(6) && visible) continue
                changes["$account:$kind:$id"] = VisibleAlias(account, kind, id, name, image, hint)
                // Records each non-blank stored base, so rows that shared the old base can be
                // found later.
                if (discover && cursor.getString(5).isNotBlank()) families += kind to cursor.getString(5)
            }
        }

        /**
         * Writes all aliases in one transaction and sets changed only when at least one row was
         * really updated.
         */
        private fun prepareVisibleAliasesBatch(db: SQLiteDatabase, valid: () -> Boolean, changed: Ref.BooleanRef, aliases: List<VisibleAlias>): Unit {
            db.beginTransaction()
            try {
                if (!valid()) return
                var presentationChanged = false
                // Matching name and image skips rows edited since they were read. The final clause
                // skips rows that already match, so the update count reflects real changes.
                db.compileStatement("" +
                            "UPDATE items SET presentation_base=?,presentation_year=?,presentation_ready=1 " +
                            "WHERE account=? AND kind=? AND item_key=? AND name=? AND image=? " +
                            "AND (presentation_base<>? OR presentation_year<>? OR presentation_ready=0)").use { statement ->
                            aliases.forEach { alias ->
                        statement.clearBindings()
                        statement.bindString(1, alias.hint.base)
                        statement.bindLong(2, alias.hint.year.toLong())
                        arrayOf(alias.account, alias.kind, alias.id, alias.name, alias.image).forEachIndexed { index, value -> statement.bindString(index + 3, value) }
                        statement.bindString(8, alias.hint.base)
                        statement.bindLong(9, alias.hint.year.toLong())
                        if (statement.executeUpdateDelete() > 0) presentationChanged = true
                    }
                }
                // Returning here without setTransactionSuccessful makes endTransaction roll back
                // every update in the batch.
                if (!valid()) return
                if (presentationChanged) CataloguePresentation.refresh(db)
                db.setTransactionSuccessful()
                // The OR keeps a true left by an earlier batch.
                changed.element = changed.element || presentationChanged
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Maps the nine shared columns in order. Unparseable facts JSON gives a null identity
         * instead of an exception, and catalogue_language from column 7 is passed last.
         */
        private fun sourceCandidatesRead(kind: String, source: SearchDatabase, cursor: Cursor): SourceCandidate = SourceCandidate(
            SearchResult(kind, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6)),
            if (cursor.isNull(8)) null else runCatching { ContentIdentity.read(JSONObject(cursor.getString(8))) }.getOrNull(),
            cursor.getString(7))
    }
}
