/*
 * Keeps a per-account catalogue index in SQLite and serves paged search and browse results from
 * it, 30 rows per page. `replace` rebuilds one kind for one account inside a single transaction.
 * It takes records from a producer callback and writes them into items through reused compiled
 * statements, and for live channels also into variants, then stamps the loaded table. `query` and
 * `browse` read items with the requested page clamped to the pages that exist. Writes run inside
 * `CombinedSearchPages.changing` with this database's path and all three kinds.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

/**
 * `path` is passed to the helper as the database name and is also the key handed to
 * `CombinedSearchPages.changing` on every write.
 */
class SearchDatabase(
    context: Context,
    private val path: String,
) : Closeable, SQLiteOpenHelper(context, path, null, 1) {

    /**
     * Builds one SearchPage per kind in the scope, and `pages` picks the page for each kind. A
     * kind absent from `pages` gets page 0.
     */
    fun query(
        account: String,
        scope: SearchScope,
        query: String,
        pages: Map<String, Int>,
    ): List<SearchPage> {
        val tokens = SearchRules.tokens(query)
    
        return scope.kinds.map { kind ->
            if (tokens.isEmpty()) return@map SearchPage(kind, 0, 0, emptyList())
            val where = buildString {
                append("account=? AND kind=?")
                // The sport column is 1 only for live rows whose raw category name
                // `ChannelGrouping.sports` accepted during `replace`.
                if (scope == SearchScope.SPORT) append(" AND sport=1")
                append(kindFilter(kind))
    
                // Each token adds its own LIKE clause, and they are ANDed, so a row must match
                // every token; backslash is the escape character for the patterns from
                // `SearchRules.pattern`.
                tokens.forEach { append(" AND normal LIKE ? ESCAPE '\\'") }
            }
    
            // The bound values follow the placeholder order: account, kind, then one pattern per
            // token in the order of the LIKE clauses.
            val parameters = listOf(account, kind) + tokens.map { SearchRules.pattern(it) }
    
            val total =
                readableDatabase.rawQuery(
                    "SELECT COUNT(*) FROM items WHERE $where",
                    parameters.toTypedArray()
                ).use {
                    it.moveToFirst()
                    it.getInt(0)
                }
    
            val requestedPage = pages[kind] ?: 0
            // The last valid page is (total-1)/30. With 65 rows a request for page 5 becomes 2.
            // With 0 rows, -1/30 truncates to 0, so the page is 0.
            val boundedPage = requestedPage.coerceIn(0, ((total - 1) / 30).coerceAtLeast(0))
    
            // A row whose normal equals the whole normalized query sorts first, then rows sort by
            // normal, and item_key breaks ties so paging stays stable. The extra value is appended
            // last because `normal=?` comes after every WHERE placeholder.
            val results =
                readableDatabase.rawQuery(
                    "SELECT item_key,id,name,image,extension,category FROM items WHERE $where " +
                            "ORDER BY CASE WHEN normal=? THEN 0 ELSE 1 END,normal,item_key " +
                            "LIMIT 30 OFFSET ${boundedPage * 30}",
                    (parameters + SearchRules.normalize(query)).toTypedArray(),
                ).use { cursor ->
                    buildList(30) {
                        while (cursor.moveToNext()) add(
                            SearchResult(
                                kind,
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                            )
                        )
                    }
                }
    
            SearchPage(kind, total, boundedPage, results)
        }
    }

    /**
     * Rebuilds every row of one kind for one account. `produce` receives a sink and calls it once
     * per record. When `valid` returns false, the InterruptedException skips
     * `setTransactionSuccessful`, so `endTransaction` rolls back and the old rows stay.
     */
    fun replace(
        account: String,
        kind: String,
        categories: List<LiveCategory>,
        produce: ((SearchRecord) -> Unit) -> Unit,
        retainOtherAccounts: Boolean = false,
        valid: () -> Boolean = { true },
    ) {
        CombinedSearchPages.changing(path, listOf("live", "movie", "series")) {
            val db = writableDatabase
            // A record whose category id is not in `categories` uses the raw id as its category
            // name.
            val categoriesById = categories.associateBy(LiveCategory::id)
            db.beginTransaction()
            try {
                db.delete("items", "account=? AND kind=?", arrayOf(account, kind))
                // Variant rows only come from live records, so only a live rebuild clears them.
                if (kind == "live") db.delete("variants", "account=?", arrayOf(account))
                // With OR IGNORE, a record that conflicts with an existing row is dropped instead
                // of failing the batch.
                val insert = db.compileStatement(
                    "INSERT OR IGNORE INTO items(account,kind,item_key,id,name,normal,image,extension,category,sport,added,updated,rating,presentation_base,presentation_year,presentation_ready,catalogue_language,live_country) " +
                            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                )
                val variant = db.compileStatement("INSERT OR IGNORE INTO variants VALUES(?,?,?,?,?,?)")
                // Right after an insert that succeeded, image is already non-empty and this
                // matches nothing. It only takes effect when the insert was ignored and the kept
                // row has no image: that row then gets this image and its presentation fields are
                // reset.
                val presentation = db.compileStatement(
                    "UPDATE items SET image=?,presentation_base='',presentation_year=0,presentation_ready=0 " +
                            "WHERE account=? AND kind=? AND item_key=? AND image=''"
                )
                try {
                    produce { record ->
                        if (!valid()) throw InterruptedException()
                        val categoryName = categoriesById[record.category]?.name ?: record.category
                        val name = if (kind == "live") SearchRules.liveName(categoryName, record.name) else record.name
                        val display = ChannelGrouping.categoryName(categoryName)
                        // Live rows key on normalized display category plus normalized name, so
                        // the same channel under several ids in one group shares a key. Other
                        // kinds key on the record id.
                        val key = if (kind == "live") {
                            SearchRules.normalize(display) + "/" + SearchRules.normalize(name)
                        } else record.id
                        // Each statement is reused for every record, so old bindings are cleared
                        // first.
                        insert.clearBindings()
                        // This binds columns 1-9. The category column holds the grouped display
                        // name, not the raw id.
                        listOf(
                            account,
                            kind,
                            key,
                            record.id,
                            name,
                            SearchRules.normalize(name),
                            record.image,
                            record.extension,
                            display
                        )
                            .forEachIndexed { index, value -> insert.bindString(index + 1, value) }
                        insert.bindLong(10, if (kind == "live" && ChannelGrouping.sports(categoryName)) 1 else 0)
                        insert.bindLong(11, record.added)
                        insert.bindLong(12, record.updated)
                        insert.bindDouble(13, record.rating)
                        // For live rows the hint is given the raw category name, and for other
                        // kinds it is given the image.
                        val hint = CatalogueIdentity.hint(
                            kind,
                            name,
                            if (kind == "live") categoryName else record.image,
                        )
                        insert.bindString(14, hint.base)
                        insert.bindLong(15, hint.year)
                        insert.bindLong(16, 1)
                        insert.bindString(17, CatalogueLanguage.detect(name, categoryName))
                        insert.bindString(
                            18,
                            if (kind == "live") {
                                // The country is taken from the raw record name first, then from
                                // the composed live name if that gives nothing.
                                LiveGuideRules.country(record.name, categoryName)
                                    .ifEmpty { LiveGuideRules.country(name, categoryName) }
                            } else {
                                ""
                            }
                        )
                        insert.executeInsert()
                        if (record.image.isNotEmpty()) {
                            presentation.clearBindings()
                            listOf(record.image, account, kind, key).forEachIndexed { index, value ->
                                presentation.bindString(index + 1, value)
                            }
                            presentation.executeUpdateDelete()
                        }
                        if (kind == "live") {
                            // Variants store the raw category id and a numeric quality next to the
                            // shared key, one row per source id.
                            val (familyName, quality) = SearchRules.variant(categoryName, record.name)
                            variant.clearBindings()
                            listOf(account, key, record.id, familyName, record.category).forEachIndexed { index, value ->
                                variant.bindString(index + 1, value)
                            }
                            variant.bindLong(6, quality.toLong())
                            variant.executeInsert()
                        }
                    }
                } finally {
                    // The statements are closed even when `produce` or `valid` throws.
                    insert.close()
                    variant.close()
                    presentation.close()
                }
                // A cancellation during the last record still aborts before anything is committed.
                if (!valid()) throw InterruptedException()
                // `fresh` reads this timestamp.
                db.execSQL("INSERT OR REPLACE INTO loaded VALUES(?,?,?)", arrayOf(account, kind, System.currentTimeMillis()))
                // Unless asked to keep them, rows of every other account are removed in the same
                // transaction.
                if (!retainOtherAccounts) listOf("items", "variants", "loaded").forEach {
                    db.delete(it, "account<>?", arrayOf(account))
                }
                // This runs inside the transaction, so it commits or rolls back together with the
                // rebuild.
                refreshPresentation(db)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // This runs only after the transaction has closed without an exception.
            identityDone(account, kind)
        }
    }

    /**
     * Lists every item of one kind alphabetically without any token filter. A kind outside the
     * three names throws IllegalArgumentException.
     */
    fun browse(account: String, kind: String, page: Int): SearchPage {
        require(kind in listOf("live", "movie", "series"))
        val parameters = arrayOf(account, kind)
        val filter = kindFilter(kind)
        val total = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM items WHERE account=? AND kind=?$filter",
            parameters,
        ).use {
            it.moveToFirst()
            it.getInt(0)
        }
        // The page is clamped the same way as in `query`, so an empty kind gives page 0.
        val boundedPage = page.coerceIn(
            0,
            ((total - 1) / 30).coerceAtLeast(0),
        )
        return SearchPage(
            kind,
            total,
            boundedPage,
            readableDatabase.rawQuery(
                "SELECT item_key,id,name,image,extension,category FROM items " +
                    "WHERE account=? AND kind=?$filter ORDER BY normal,item_key " +
                    "LIMIT 30 OFFSET ${boundedPage * 30}",
                parameters,
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            SearchResult(
                                kind,
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                            ),
                        )
                    }
                }
            },
        )
    }

    /**
     * Empties all six tables in one transaction and returns the writable database.
     */
    fun clear(): SQLiteDatabase = CombinedSearchPages.changing(path, listOf("live", "movie", "series")) {
        writableDatabase.apply {
            beginTransaction()
            try {
                delete("items", null, null)
                delete("variants", null, null)
                delete("loaded", null, null)
                delete("verified_facts", null, null)
                delete("catalogue_groups", null, null)
                delete("catalogue_dirty", null, null)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    // A cached kind is fresh for six hours after it was loaded.
    fun fresh(account: String, kind: String, now: Long = System.currentTimeMillis()) = readableDatabase.rawQuery(
        "SELECT time FROM loaded WHERE account=? AND kind=?",
        arrayOf(account, kind),
    ).use { cursor ->
        cursor.moveToFirst() && now - cursor.getLong(0) in 0 until 21_600_000L
    }

}
