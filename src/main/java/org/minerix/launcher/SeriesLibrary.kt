/*
 * Keeps a per-account catalogue of series in a local SQLite database and answers paged queries
 * over it. replace wipes the shows table and refills it inside one transaction from a producer
 * callback, then records the load time in loaded, which fresh compares against a six-hour window.
 * count, categoryRows and rows add the fragment from LanguageFilter's sql() right after the
 * account condition, so they only see shows that pass it. Pages hold 30 rows, offset by page times
 * 30.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import java.io.Closeable

/**
 * Schema version 6; opening an older database runs onUpgrade, a new one runs onCreate.
 */
class SeriesLibrary(context: Context, name: String = "series-library.db") : SQLiteOpenHelper(context, name, null, 6), Closeable {
    /**
     * The application context is kept so a LanguageFilter can be built on each query.
     */
    private val languageContext = context.applicationContext
    init { setWriteAheadLoggingEnabled(true) }

    /**
     * Rebuilt on every call rather than cached, so each query uses whatever fragment
     * LanguageFilter returns at that moment.
     */
    private fun languageFilter() = LanguageFilter(languageContext).sql()

    override fun close() { super.close() }

    override fun onCreate(db: SQLiteDatabase) {
        // The (account,id) primary key makes INSERT OR REPLACE overwrite a repeated id within one
        // load instead of failing.
        db.execSQL("CREATE TABLE shows(account TEXT,id TEXT,name TEXT,image TEXT,updated INTEGER,rating REAL,category TEXT,added INTEGER,catalogue_language TEXT NOT NULL DEFAULT '',PRIMARY KEY(account,id))")
        db.execSQL("CREATE INDEX series_recent ON shows(account,updated)")
        db.execSQL("CREATE INDEX series_category ON shows(account,category)")
        db.execSQL("CREATE TABLE loaded(account TEXT PRIMARY KEY,time INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Exactly one branch runs: versions below 2 get migrate, versions 2 to 5 get backfill, and
        // version 6 needs neither.
        if (oldVersion < 2) LanguageFilter.migrate(db, "shows")
        else if (oldVersion < 6) LanguageFilter.backfill(db, "shows")
    }

    // The catalogue counts as fresh for six hours after it was last loaded.
    fun fresh(account: String) = readableDatabase.rawQuery("SELECT time FROM loaded WHERE account=?", arrayOf(account)).use {
        // No loaded row gives false. A load 5h59m ago is fresh, one at 6h is stale, and a load
        // time ahead of the clock gives a negative difference and also counts as stale.
        it.moveToFirst() && System.currentTimeMillis() - it.getLong(0) in 0L until 21_600_000L
    }

    /**
     * produce is called once with an insert callback, and every row it passes is written. If
     * anything throws, the transaction is never marked successful, so the old catalogue and load
     * time stay.
     */
    fun replace(account: String, produce: ((SearchRecord) -> Unit) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // A null where clause deletes the shows of every account, not only this one.
            db.delete("shows", null, null)
            db.compileStatement("INSERT OR REPLACE INTO shows VALUES(?,?,?,?,?,?,?,?,?)").use { statement ->
                produce { row ->
                    statement.clearBindings()
                    // Binds account, id, name and image to positions 1 to 4.
                    listOf(account, row.id, row.name, row.image).forEachIndexed { i, v -> statement.bindString(i + 1, v) }
                    statement.bindLong(5, row.updated)
                    statement.bindDouble(6, row.rating)
                    statement.bindString(7, row.category)
                    statement.bindLong(8, row.added)
                    // The language is worked out once at insert time from the name and category.
                    statement.bindString(9, CatalogueLanguage.detect(row.name, row.category))
                    statement.executeInsert()
                }
            }
            // Only one load time is kept at a time, matching the single catalogue left in shows.
            db.delete("loaded", null, null)
            db.execSQL("INSERT INTO loaded VALUES(?,?)", arrayOf<Any>(account, System.currentTimeMillis()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun count(account: String, category: String = ""): Int {
        val c = category.isEmpty()
        // An empty category counts across all categories. COUNT(*) always returns one row, so
        // moveToFirst cannot fail.
        return readableDatabase.rawQuery("SELECT COUNT(*) FROM shows WHERE account=?${languageFilter()}${if (c) "" else " AND category=?"}", if (c) arrayOf(account) else arrayOf(account, category)).use { it.moveToFirst(); it.getInt(0) }
    }

    // True when any stored show of the account carries an added date.
    fun hasAdded(account: String): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM shows WHERE account=? AND added>0 LIMIT 1", arrayOf(account)).use { it.moveToFirst() }

    fun categoryRows(account: String, categories: List<String>, recent: Boolean, page: Int, cancellation: CancellationSignal? = null): List<SearchResult> {
        // Duplicates are removed and at most 400 categories are kept, which limits the bound
        // parameters to 401 including account.
        val cleanCategories = categories.distinct().take(400)
        if (cleanCategories.isEmpty()) return emptyList()
        val placeholders = cleanCategories.joinToString(",") { "?" }
        val sorting = if (recent) "added DESC,updated DESC,name COLLATE NOCASE,id" else "name COLLATE NOCASE,id"
        // The page is clamped to 0..100000, so page 2 reads rows 60 to 89. Ending on id gives a
        // total order, so pages neither overlap nor skip rows.
        val sql = "SELECT id,name,image,category FROM shows WHERE account=?" + languageFilter() + " AND category IN($placeholders) ORDER BY $sorting LIMIT 30 OFFSET ${page.coerceIn(0, 100_000) * 30}"
        return readableDatabase.rawQuery(sql, (listOf(account) + cleanCategories).toTypedArray(), cancellation).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    add(SearchResult("series", id, cursor.getString(0), cursor.getString(1), cursor.getString(2), "mp4", cursor.getString(3), account))
                }
            }
        }
    }

    fun rows(account: String, mode: String, category: String = "", page: Int = 0): List<SeriesSummary> {
        val language = languageFilter()
        val byCategory = category.isNotEmpty()
        val filter = "account=?" + language + if (byCategory) " AND category=?" else ""
        val args = if (byCategory) arrayOf(account, category) else arrayOf(account)
        // Any unknown mode falls back to case-insensitive name order.
        val order = when (mode) {
            "recent" -> "updated DESC,name"
            "added" -> "added DESC,name"
            "rated" -> "rating DESC,name"
            else -> "name COLLATE NOCASE,id"
        }
        // Rated lists only shows with a rating, Added only shows with an added date.
        val filterExtra = when (mode) {
            "rated" -> " AND rating>0"
            "added" -> " AND added>0"
            else -> ""
        }
        // A negative page becomes 0, with no upper clamp; page 3 starts at offset 90.
        val offset = page.coerceAtLeast(0) * 30
        return readableDatabase.rawQuery(
            "SELECT id,name,image,updated,rating,category,added FROM shows WHERE $filter$filterExtra ORDER BY $order LIMIT 30 OFFSET $offset",
            args
        ).use { c -> buildList { while (c.moveToNext()) add(SeriesSummary(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getDouble(4), c.getString(5), c.getLong(6))) } }
    }
}
