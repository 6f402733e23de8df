/*
 * Stores the launcher's searchable catalogue in SQLite and answers lookups for alternative sources
 * of one item. An incremental import streams records in batches, and each written row is recorded
 * under a random token in refresh_seen. One transaction then deletes every row of that account and
 * kind that has no marker, stamps the load time and recomputes presentation groups. When something
 * changed, the transaction ends inside the cached result pages' change window, and the token's
 * markers are dropped afterwards on both success and failure.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import java.util.UUID

class SearchDatabase private constructor(
    context: Context,
    private val path: String
) : SQLiteOpenHelper(context.applicationContext, path, null, 1), Closeable {
    companion object {
        // Database files whose stale refresh markers were already cleared in this process.
        private val opened: MutableSet<String> = LinkedHashSet()
        /**
         * Records are buffered up to this count before a flush; 600 records flush at 250 and 500,
         * and the last 100 flush after produce returns.
         */
        private const val BATCH = 250
    }

    private fun sourceCandidatesFamily(
        columns: String,
        factsJoin: String,
        bases: List<String>,
        kind: String,
        providerKeys: List<String>,
        limit: Int
    ): List<SourceCandidate> {
        val db = readableDatabase
        // One placeholder is built per base and per provider, so the arguments must keep the order
        // bases, kind, providerKeys. INDEXED BY makes SQLite fail the query if the catalogue_base
        // index is absent. Ordering by account then id keeps the result order stable.
        val sql = "SELECT $columns FROM items i INDEXED BY catalogue_base $factsJoin WHERE i.presentation_base IN(${bases.joinToString(",") { "?" }}) AND i.kind=? AND i.account IN(${providerKeys.joinToString(",") { "?" }}) ORDER BY i.account,i.id LIMIT $limit"
        return db.rawQuery(sql, (bases + kind + providerKeys).toTypedArray()).use { c ->
            buildList { while (c.moveToNext()) add(sourceCandidatesRead(kind, this@SearchDatabase, c)) }
        }
    }
    fun alternatives(providers: List<String>, account: String, kind: String, id: String): List<SearchResult> {
        val rows = sourceCandidates(providers, account, kind, id)
        // The first row is the anchor that the other rows are checked against; no rows gives an
        // empty list.
        return rows.firstOrNull()?.let { anchor -> SmartSourceRules.compatible(anchor, rows).map { it.result } }.orEmpty()
    }
    private fun createRefreshTable(db: SQLiteDatabase) {
        // The composite key allows one marker per token, kind and item key.
        db.execSQL("CREATE TABLE IF NOT EXISTS refresh_seen(token TEXT,kind TEXT,item_key TEXT,PRIMARY KEY(token,kind,item_key))")
    }
    // Whether any presentation rows are still waiting to be recomputed.
    private fun hasDirtyPresentation(db: SQLiteDatabase) =
        db.rawQuery("SELECT 1 FROM catalogue_dirty LIMIT 1", null).use { it.moveToFirst() }

    /**
     * Reports whether groups changed, and skips the refresh entirely when nothing is dirty.
     */
    private fun refreshPresentation(db: SQLiteDatabase) = if (hasDirtyPresentation(db))
        CataloguePresentation.refresh(db) else false

    private fun finishImportCommit(
        db: SQLiteDatabase,
        kind: String,
        committed: Boolean,
        rowsChanged: Boolean,
        groupsChanged: Boolean,
        priorDirty: Boolean
    ) {
        // Only a real row/group change ends the transaction inside the cached result pages' change window.
        if (committed && (rowsChanged || groupsChanged || priorDirty)) {
            // Group changes or leftover dirty rows affect both movie and series pages; a plain
            // live row change invalidates only ["live"].
            val changedKinds = if (groupsChanged || priorDirty) listOf("movie", "series") else listOf(kind)
            CombinedSearchPages.changing(path, changedKinds) { db.endTransaction() }
            CataloguePerf.event("search.commit.changed.$kind")
        } else {
            db.endTransaction()
            if (committed) CataloguePerf.event("search.commit.unchanged.$kind")
        }
    }

    private fun prepareRefreshMarkers(db: SQLiteDatabase, valid: () -> Boolean) {
        CatalogueReadPriority.beforeBatch(path, valid)
        // Stale markers are cleared once per database file per process; failures are ignored.
        synchronized(opened) {
            if (opened.add(db.path)) runCatching {
                CataloguePerf.measure("import.stale_markers") {
                    db.delete("refresh_seen", null, null)
                }
            }
        }
    }

    /**
     * Refresh one account/kind without first exposing an empty catalogue. New rows are marked by the
     * import token and only rows left unmarked are deleted. Variants are pruned only in a Live
     * refresh; the whole commit remains one rollback boundary.
     */
    @Throws(InterruptedException::class)
    fun replaceIncrementally(
        account: String,
        kind: String,
        categories: List<LiveCategory>,
        produce: (((SearchRecord) -> Unit) -> Unit),
        valid: () -> Boolean,
        commitValid: () -> Boolean = valid,
        progress: () -> Unit
    ) {
        require(kind in setOf("live", "movie", "series"))
        val db = writableDatabase
        prepareRefreshMarkers(db, valid)
        // A fresh token per import keeps markers from other imports from shielding rows from
        // deletion.
        val token = UUID.randomUUID().toString()
        val byCategory = categories.associateBy { it.id }
        val batch = ArrayList<SearchRecord>(BATCH)
        var committed = false
        var rowsChanged = false
        var groupsChanged = false
        var priorDirty = false
        try {
            produce { record ->
                if (!valid()) throw InterruptedException()
                batch.add(record)
                if (batch.size >= BATCH) replaceIncrementallyFlush(batch, this, valid, db, commitValid, kind, account, byCategory, token, progress)
            }
            // Flushes the remainder, which is below BATCH and may be empty.
            replaceIncrementallyFlush(batch, this, valid, db, commitValid, kind, account, byCategory, token, progress)
            db.beginTransaction()
            try {
                // Read before refreshing, so rows already dirty from an earlier import still
                // trigger page invalidation.
                priorDirty = hasDirtyPresentation(db)
                // Abort before deleting anything if the import was invalidated.
                if (!valid() || !commitValid()) throw InterruptedException()
                // Deletes only rows without this token's marker, so an empty import removes every
                // row of this account and kind.
                rowsChanged = db.delete(
                    "items",
                    "account=? AND kind=? AND NOT EXISTS(SELECT 1 FROM refresh_seen s WHERE s.token=? AND s.kind=? AND s.item_key=items.item_key)",
                    arrayOf(account, kind, token, kind)
                ) > 0
                if (kind == "live") {
                    // Variant markers use the key item_key|id under kind 'variant'.
                    db.execSQL(
                        "DELETE FROM variants WHERE account=? AND NOT EXISTS(SELECT 1 FROM refresh_seen s WHERE s.token=? AND s.kind='variant' AND s.item_key=variants.item_key||'|'||variants.id)",
                        arrayOf(account, token)
                    )
                }
                // The load time is written even when no row changed.
                db.execSQL("INSERT OR REPLACE INTO loaded VALUES(?,?,?)", arrayOf(account, kind, System.currentTimeMillis()))
                groupsChanged = refreshPresentation(db)
                db.setTransactionSuccessful()
                committed = true
            } finally {
                // Without setTransactionSuccessful, ending the transaction here rolls back the
                // deletes and the timestamp.
                finishImportCommit(db, kind, committed, rowsChanged, groupsChanged, priorDirty)
            }
        } finally {
            // The token's markers are dropped whether or not the commit succeeded; cleanup failures are ignored.
            runCatching { db.delete("refresh_seen", "token=?", arrayOf(token)) }
        }
        // Reached only when the commit and marker cleanup threw nothing.
        identityDone(account, kind)
        return
    }

}
