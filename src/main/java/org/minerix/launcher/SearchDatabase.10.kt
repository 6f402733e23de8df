/*
 * Runs one search across several result kinds and returns one 30-row page per kind, each with its
 * exact match count. For each kind, pageResult builds a shared WHERE clause and its arguments,
 * then reads the page from CombinedSearchPages or from rows and total. When the early-rows mode
 * applies, first pages are reported with count -1 and their totals are queued in deferredTotals.
 * Each queued total replaces its section in completePages after every kind has its rows. The
 * progress callback always receives a fresh copy of the pages finished so far.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import java.io.Closeable

// This file shows part of the SearchDatabase class: the combined search that pages through
// the result kinds, reads their rows and counts, and keeps the page cache up to date.
// Members declared in other parts that this part uses:
//   private fun kindFilter(kind: String): String
//   private fun readMergedTable(kind: String): String
//   private fun hasFirstPageIndex(db: SQLiteDatabase): Boolean
//   private fun hasMerged(providers: List<String>, kind: String): Boolean
//   private fun exactCount(kind: String, table: String, where: String, args: Array<String>, merge: Boolean, owner: String, cancellation: CancellationSignal?, reuse: Boolean, evaluatedAt: Long): Int
//   private fun mergedPosterSql(table: String, where: String, limit: Int, offset: Int): String
class SearchDatabase(
    private val languageContext: Context,
    private val path: String,
    private val rowPointerSearch: Boolean,
    private val boundedFirstPages: Boolean
) : SQLiteOpenHelper(languageContext, path, null, 1), Closeable {
    /**
     * Both callbacks do nothing, so opening the helper neither creates nor migrates any table.
     */
    override fun onCreate(db: SQLiteDatabase) = Unit
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

/**
 * pages maps a kind to its requested page index, and a missing kind means page 0. The returned
 * list follows the order of scope.kinds.
 */
private fun combinedMeasured(providers: List<String>, scope: SearchScope, query: String, pages: Map<String, Int>, cancellation: CancellationSignal? = null, progress: ((List<SearchPage>) -> Unit)? = null, reusePages: Boolean = false, earlyRows: Boolean = false): List<SearchPage> {
        val allProviders = ProviderLibraryRules.keys(providers)
        // With no provider keys, nothing is queried and progress is never called.
        if (allProviders.isEmpty()) return emptyList()
        val active = SearchRules.tokens(query)
        val completePages = mutableListOf<SearchPage>()
        val deferredTotals = mutableListOf<() -> Unit>()
        // With several kinds all on their first page, rows are shown before the exact counts.
        val rowsFirst = earlyRows && progress != null && scope.kinds.size > 1 && scope.kinds.all { (pages[it] ?: 0) <= 0 }
        // The cache owner joins the options owner with the active profile id. It stays empty when
        // pages are not reused.
        val owner = if (reusePages) ProviderLibraryOptions.owner(languageContext) + "|" + ProfileStore.activeId(languageContext) else ""
        // Pages are collected only when a listener exists, and the listener gets a snapshot copy
        // rather than the live list.
        fun emit(page: SearchPage): SearchPage {
            if (progress != null) {
                completePages.add(page)
                progress(completePages.toList())
            }
            return page
        }
        fun total(kind: String, table: String, where: String, values: Array<String>, merged: Boolean, database: String, cancellation: CancellationSignal?, useCache: Boolean, evaluated: Long): Int = CataloguePerf.measure("search.count.$kind") { exactCount(kind, table, where, values, merged, database, cancellation, useCache, evaluated) }
        fun rows(kind: String, merged: Boolean, cancellation: CancellationSignal?, table: String, where: String, values: Array<String>, page: Int): List<SearchResult> = CataloguePerf.measure("search.rows.$kind") {
        // The bounded fast path needs all of these: page 0, a merged table with row pointers, a
        // kind other than live, exactly one search token that is a single lowercase letter, and a
        // first-page index. The arguments are bound twice over.
        if (boundedFirstPages && merged && rowPointerSearch && kind != "live" && page == 0 && active.size == 1 && active.single().length == 1 && active.single()[0] in 'a'..'z' && hasFirstPageIndex(readableDatabase)) {
        var completelyIndexed = true
        var exhausted = false
        val bounded = CataloguePerf.measure("search.prefix.$kind") {
        readableDatabase.rawQuery(CatalogueReadSql.prepare(BoundedSearchSql.page(table, where, proof = true)), values + values, cancellation).use { cursor ->
            val rowsList = mutableListOf<SearchResult>()
            while (cursor.moveToNext()) {
                // Every row must carry a positive flag in column 8 for the page to count as
                // completely indexed. Only the last row's flag decides whether the result is
                // exhausted.
                completelyIndexed = completelyIndexed && cursor.getInt(8) > 0
                exhausted = cursor.getInt(8) == 2
                // A row with a null first column still contributes its flags but adds no result.
                if (!cursor.isNull(0)) rowsList.add(SearchResult(kind, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7)))
            }
            rowsList
        }
        }
        // A bounded result is kept only if it is fully indexed and either exhausted or a full 30
        // rows. Otherwise the general query below runs.
        if (completelyIndexed && (exhausted || bounded.size == 30)) { CataloguePerf.event("search.prefix.accept.$kind"); return@measure bounded }
        CataloguePerf.event("search.prefix.fallback.$kind")
        cancellation?.throwIfCanceled()
        }
        // The offset is page times 30, so page 2 reads rows 60 to 89.
        val sql = if (merged && rowPointerSearch) mergedPosterSql(table, where, 30, page * 30)
        else {
            val offset = page * 30
            // Matches are grouped by logical_key, and the group's smallest representative is
            // chosen. Characters 2 to 65 of that representative give the account, and the text
            // from character 67 on gives the item_key. The providers column counts distinct
            // accounts per group.
            if (merged) "WITH pool AS(SELECT logical_key,representative,account FROM $table WHERE $where),g AS(SELECT logical_key,MIN(representative) ref,COUNT(DISTINCT account) providers FROM pool GROUP BY logical_key) SELECT p.item_key,p.id,p.name,p.image,p.extension,p.category,p.account,g.providers FROM g JOIN items p ON p.account=substr(g.ref,2,64) AND p.kind='$kind' AND p.item_key=substr(g.ref,67) ORDER BY p.normal,p.account,p.item_key LIMIT 30 OFFSET $offset"
            else "SELECT item_key,id,name,image,extension,category,account,1 FROM items WHERE $where ORDER BY normal,account,item_key LIMIT 30 OFFSET $offset"
        }
        readableDatabase.rawQuery(CatalogueReadSql.prepare(sql), values, cancellation).use { each -> val rowsList = mutableListOf<SearchResult>(); while (each.moveToNext()) rowsList.add(SearchResult(kind, each.getString(0), each.getString(1), each.getString(2), each.getString(3), each.getString(4), each.getString(5), each.getString(6), each.getInt(7))); rowsList }
        }
        fun pageResult(kind: String): SearchPage {
            val evaluatedAt = System.currentTimeMillis()
            val merged = hasMerged(allProviders, kind)
            val table = if (merged) readMergedTable(kind) else "items"
            // For two providers and one token outside SPORT, this yields "account IN (?,?) AND
            // kind=?" plus the kind filter and one "normal LIKE ?" term. The values array below
            // must keep the same order: providers, then kind, then patterns.
            val clause = "account IN (${allProviders.joinToString(",") { "?" }}) AND kind=?${if (scope == SearchScope.SPORT) " AND sport=1" else ""}${kindFilter(kind)}${active.joinToString("") { " AND normal LIKE ? ESCAPE '\\'" }}"
            val values = (allProviders + kind + active.map(SearchRules::pattern)).toTypedArray()
            cancellation?.throwIfCanceled()
            // Live results are never cached. The key holds the requested page, not the clamped
            // one.
            val cacheKey = if (reusePages && kind != "live") CombinedSearchPages.Key(path, owner, kind, clause, values.toList(), pages[kind] ?: 0) else null
            // The stamp is read before querying, and any later put stores this earlier stamp.
            val stamp = CombinedSearchPages.stamp(path, kind)
            if (cacheKey != null) CombinedSearchPages.get(cacheKey)?.let { CataloguePerf.event("search.page.hit.$kind"); return@pageResult emit(it) }
            val pageNumber: Int
            val count: Int
            val entries: List<SearchResult>
            // Rows come before the count here. A short first page (for example 12 rows) sets the
            // count directly and skips the count query.
            if (earlyRows && (pages[kind] ?: 0) <= 0) {
                pageNumber = 0
                entries = rows(kind, merged, cancellation, table, clause, values, 0)
                if (entries.size < 30) {
                    count = entries.size
                } else if (rowsFirst) {
                    // Reveal the first page as soon as its rows are materialised, then
                    // replace only this section's count once the deferred exact total completes.
                    val provisional = SearchPage(kind, -1, 0, entries)
                    // The deferred total finds its own section by kind, swaps in the finished page
                    // and reports again.
                    deferredTotals.add {
                        cancellation?.throwIfCanceled()
                        val finished = provisional.copy(count = total(kind, table, clause, values, merged, owner, cancellation, reusePages, evaluatedAt))
                        if (cacheKey != null) CombinedSearchPages.put(cacheKey, stamp, finished)
                        val index = completePages.indexOfFirst { it.kind == kind }
                        if (index >= 0) completePages[index] = finished
                        progress?.invoke(completePages.toList())
                    }
                    return emit(provisional)
                } else {
                    // This interim list is reported but not stored in completePages, and the exact
                    // count follows at once.
                    progress?.invoke(completePages + SearchPage(kind, -1, 0, entries))
                    cancellation?.throwIfCanceled()
                    count = total(kind, table, clause, values, merged, owner, cancellation, reusePages, evaluatedAt)
                }
            } else {
                count = total(kind, table, clause, values, merged, owner, cancellation, reusePages, evaluatedAt)
                // For example, a count of 95 allows pages 0 to 3, so a request for 7 becomes 3. A
                // count of 0 gives (−1)/30 = 0 under integer truncation, so page 0.
                pageNumber = (pages[kind] ?: 0).coerceIn(0, ((count - 1) / 30).coerceAtLeast(0))
                entries = rows(kind, merged, cancellation, table, clause, values, pageNumber)
            }
            val page = SearchPage(kind, count, pageNumber, entries)
            if (cacheKey != null) CombinedSearchPages.put(cacheKey, stamp, page)
            return emit(page)
        }
        // Every kind gets its rows before any deferred total runs, because the totals wait for
        // this pass to finish.
        val result = scope.kinds.map { pageResult(it) }
        deferredTotals.forEach { it() }
        // In early-rows mode, result still holds the provisional pages with count -1, so the
        // updated completePages is returned instead.
        return if (rowsFirst) completePages.toList() else result
    }
}
