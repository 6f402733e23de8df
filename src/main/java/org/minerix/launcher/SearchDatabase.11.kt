/*
 * Builds and runs SQL reads over a local catalogue of live channels, movies and series, which are
 * split by provider account, for search and browse screens. The public reads each turn a provider
 * list into account keys through ProviderLibraryRules.keys. combinedFilter then builds one shared
 * WHERE clause and its argument array, and counts and poster pages reuse it. Most reads go through
 * CatalogueReadPriority.read and CataloguePerf.measure, both keyed by the database path. Exact
 * counts can be cached in CombinedSearchPages for a short time.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import java.io.Closeable

/**
 * The constructor is private, so only code inside the class can create an instance. path names
 * this database in the read-priority, timing and count-cache calls. compactReadKeys becomes part
 * of the count cache key. rowPointerSearch turns on the direct A–Z poster query, and
 * reuseExactCounts controls whether cached counts may be reused.
 */
class SearchDatabase private constructor(
    private val compactReadKeys: Boolean,
    private val rowPointerSearch: Boolean,
    private var reuseExactCounts: Boolean,
    private val languageContext: android.content.Context,
    private val path: String,
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, name, factory, version), Closeable {

    /**
     * Returns at most 100 distinct live_country values. There is no ORDER BY, so SQL sets no
     * order. If there are no account keys, it returns an empty list without running a query.
     */
    fun liveCountries(providers: List<String>, sportsOnly: Boolean = false): List<String> {
        val keys = ProviderLibraryRules.keys(providers)
        if (keys.isEmpty()) return emptyList()
        val sql = "SELECT DISTINCT live_country FROM items WHERE account IN(" +
            keys.joinToString(",") { "?" } +
            ") AND kind='live'" + (if (sportsOnly) " AND sport=1" else "") + " LIMIT 100"
        return readableDatabase.rawQuery(sql, keys.toTypedArray()).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
    }

    /**
     * The placeholders appear in the same order as the arguments: keys, then the kind, then the
     * categories. For example, keys [a,b], kind "movie" and categories [x,x,y] give "account IN
     * (?,?) AND kind=? AND category IN(?,?)" with args [a,b,movie,x,y]. scope.kinds.single()
     * throws unless the scope has exactly one kind.
     */
    private fun combinedFilter(
        providers: List<String>,
        scope: SearchScope,
        category: String,
        categories: List<String>? = null,
    ): Pair<String, Array<String>> {
        val keys = ProviderLibraryRules.keys(providers)
        // An explicit categories list takes priority. It is de-duplicated and capped at 400.
        // Otherwise a non-empty single category is used, and an empty one adds no category clause.
        val selectedCategories = categories?.distinct()?.take(400) ?: category.takeIf { it.isNotEmpty() }?.let(::listOf).orEmpty()
        val categoryClause =
            if (selectedCategories.isEmpty()) "" else " AND category IN(" + selectedCategories.joinToString(",") { "?" } + ")"
        val where = "account IN (${keys.joinToString(",") { "?" }}) AND kind=?" +
            (if (scope == SearchScope.SPORT) " AND sport=1" else "") + categoryClause + kindFilter(scope.kinds.single())
        return where to (keys + scope.kinds.single() + selectedCategories).toTypedArray()
    }

    fun combinedCategories(providers: List<String>, scope: SearchScope, cancellation: CancellationSignal? = null): List<LiveCategory> = CatalogueReadPriority.read(path) { CataloguePerf.measure("sql.categories") {
        if (providers.isEmpty()) return@measure emptyList()
        val (where, args) = combinedFilter(providers, scope, "")
        val db = readableDatabase
        // The index hint is only used when hasCategoryReadIndex reports it, because SQLite rejects
        // INDEXED BY if the index does not exist.
        val table = if (hasCategoryReadIndex(db)) "items INDEXED BY catalogue_category_read" else "items"
        // Each distinct category string is passed as both constructor arguments of LiveCategory.
        db.rawQuery("SELECT DISTINCT category FROM $table WHERE $where AND category<>'' ORDER BY category LIMIT 400", args, cancellation).use { cursor ->
            buildList { while (cursor.moveToNext()) add(LiveCategory(cursor.getString(0), cursor.getString(0))) }
        }
    } }

    fun combinedCount(
        providers: List<String>,
        scope: SearchScope,
        category: String,
        categories: List<String>? = null,
        cancellation: CancellationSignal? = null,
    ): Int = CatalogueReadPriority.read(path) { CataloguePerf.measure("sql.count") {
        if (providers.isEmpty()) return@measure 0
        val (where, args) = combinedFilter(providers, scope, category, categories)
        val now = System.currentTimeMillis()
        val kind = scope.kinds.single()
        // When merged rows exist for these providers, the count uses the merged table, and
        // exactCount then counts distinct logical_key values instead of rows.
        val useMerged = hasMerged(providers, kind)
        val table = if (useMerged) readMergedTable(kind) else "items"
        exactCount(kind, table, where, args, useMerged, countOwner(), cancellation, true, now)
    } }

    /**
     * The count cache key includes the scope owner and the active profile id, so one profile's
     * cached count is never looked up for another.
     */
    private fun countOwner(): String {
        val scopeOwner = ProviderLibraryOptions.owner(languageContext)
        val profileId = ProfileStore(languageContext, scopeOwner).active().id
        return "$scopeOwner|$profileId"
    }

    private fun exactCount(
        kind: String,
        table: String,
        where: String,
        args: Array<String>,
        mergedReads: Boolean,
        owner: String,
        cancellation: CancellationSignal?,
        allowReuse: Boolean,
        now: Long,
    ): Int {
        cancellation?.throwIfCanceled()
        val db = readableDatabase
        val expression = if (mergedReads) "COUNT(DISTINCT logical_key)" else "COUNT(*)"
        val sql = "SELECT $expression FROM $table WHERE $where"
        // mergedReads and compactReadKeys go into the key, so a count taken in one read mode is
        // not matched by a lookup in another mode with the same WHERE text.
        val semanticShape = "$mergedReads:$compactReadKeys|$where"
        val countKey = CombinedSearchPages.CountKey(path, owner, kind, semanticShape, args.toList())
        val generation = CombinedSearchPages.stamp(path, kind)
        // Reuse applies only to movie and series counts, and only when both the caller and the
        // reuseExactCounts flag allow it.
        val reusable = allowReuse && reuseExactCounts && kind in listOf("movie", "series")
        if (reusable) {
            CombinedSearchPages.count(countKey, generation)?.let {
                CataloguePerf.event("count.cache.hit.$kind")
                return it
            }
        }
        CataloguePerf.event("count.sql.$kind")
        // COUNT always returns exactly one row, so the result of moveToFirst is not checked.
        val value = db.rawQuery(sql, args, cancellation).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
        if (reusable) {
            // Earliest moment a fact checked in the last week ages out, or a later-checked fact takes effect.
            val boundary = db.rawQuery(
                "SELECT MIN(v) FROM (" +
                    "SELECT MIN(checked)+604800001 v FROM verified_facts WHERE kind=? AND checked BETWEEN ? AND ? " +
                    "UNION ALL SELECT MIN(checked) v FROM verified_facts WHERE kind=? AND checked>?)",
                arrayOf(kind, (now - 604_800_000L).toString(), now.toString(), kind, now.toString()),
                cancellation,
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else Long.MAX_VALUE }
            // The cached value expires at whichever comes first: 20 seconds from now or the
            // boundary. For example, if a fact was checked 3 days ago, the boundary is about 4
            // days away, so the 20 seconds win. If a fact has a checked time 5 seconds in the
            // future, the boundary wins at now+5000.
            CombinedSearchPages.putCount(
                countKey,
                generation,
                value,
                0L,
                now,
                minOf(
                    now + 20_000,
                    boundary,
                ),
            )
        }
        return value
    }

    /**
     * Groups merged rows by logical_key and keeps only groups that have a non-null representative.
     * It counts the distinct accounts in each group and joins back to items through source_rowid
     * to get one poster per group. The order matches the non-merged A–Z query.
     */
    private fun mergedPosterSql(table: String, where: String, limit: Int, offset: Int): String =
        "SELECT p.item_key,p.id,p.name,p.image,p.extension,p.category,p.account,g.providers " +
            "FROM (SELECT source_rowid ref,COUNT(DISTINCT account) providers " +
            "FROM $table WHERE $where GROUP BY logical_key HAVING MIN(representative) IS NOT NULL) g " +
            "JOIN items p ON p.rowid=g.ref ORDER BY p.normal,p.account,p.item_key LIMIT $limit OFFSET $offset"

    fun combinedPosterPage(
        providers: List<String>,
        scope: SearchScope,
        order: String,
        page: Int,
        categories: List<String>,
        cancellation: CancellationSignal? = null,
    ): List<SearchResult> {
        // Any other order throws IllegalArgumentException.
        require(order in listOf("grid_az","grid_recent"))
        // Only grid_az with rowPointerSearch uses the direct 30-row page query. Every other case
        // maps the results of combinedRows.
        return if (order == "grid_az" && rowPointerSearch) CatalogueReadPriority.read(path) { CataloguePerf.measure("sql.posters.grid_az") {
        if (providers.isEmpty()) return@measure emptyList()
        val (where, args) = combinedFilter(providers, scope, "", categories)
        val kind = scope.kinds.single()
        // page is clamped to 0..100000, so page 2 gives OFFSET 60, and a negative page gives 0.
        val offset = page.coerceIn(0, 100_000) * 30
        val sql = if (hasMerged(providers, kind)) mergedPosterSql(readMergedTable(kind), where, 30, offset)
        else "SELECT item_key,id,name,image,extension,category,account,1 FROM items WHERE $where ORDER BY normal,account,item_key LIMIT 30 OFFSET $offset"
        readableDatabase.rawQuery(sql, args, cancellation).use { cursor ->
            buildList { while (cursor.moveToNext()) add(SearchResult(kind, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7))) }
        }
        } }
        else combinedRows(providers, scope, "", order, page, categories, cancellation).map { it.result }
    }

    /**
     * Wraps combinedRowsMeasured with read priority and a timing label that includes the order.
     */
    fun combinedRows(
        providers: List<String>,
        scope: SearchScope,
        category: String,
        order: String,
        page: Int,
        categories: List<String>? = null,
        cancellation: CancellationSignal? = null,
    ): List<CombinedBrowseRow> = CatalogueReadPriority.read(path) { CataloguePerf.measure("sql.rows.$order") { combinedRowsMeasured(providers, scope, category, order, page, categories, cancellation) } }

}
