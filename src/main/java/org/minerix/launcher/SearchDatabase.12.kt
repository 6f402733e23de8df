/*
 * Reads browse rows for a set of providers from SQLite, filtering, sorting and paging them by the
 * requested order. When a merged table exists for the kind, rows sharing a logical key fold into
 * one row per group that carries its provider count. For the first browse page of movies or
 * series, the row reader first tries a bounded probe query and falls back to the full query unless
 * the probe proves its page. combinedSnapshot counts matches, clamps the page, and assembles the
 * categories, the browse page and, outside live and sport scopes, the recent and rated lists.
 */
package org.minerix.launcher

import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import java.io.Closeable

class SearchDatabase : SQLiteOpenHelper(), Closeable {
    /**
     * Enables the bounded probe in combinedRowsMeasured, which is only tried for browse page 0 of
     * merged movie or series scopes when the first-page index exists.
     */
    private val boundedFirstPages: Boolean

    /**
     * Paged orders (browse, grid_az, grid_recent) return up to 30 rows starting at page*30, while
     * other orders return the first 20 rows. Each row pairs the item with its added, updated and
     * rating values.
     */
    private fun combinedRowsMeasured(
        providers: List<String>,
        scope: SearchScope,
        category: String,
        order: String,
        page: Int,
        categories: List<String>?,
        cancellation: CancellationSignal?,
    ): List<CombinedBrowseRow> {
        if (providers.isEmpty()) {
            return emptyList()
        }
        val (filter, args) = combinedFilter(providers, scope, category, categories)
        // The rated order keeps only rows whose rating is above zero.
        val where = filter + if (order == "rated") " AND rating>0" else ""
        val recent = order in listOf("recent", "grid_recent")
        val sort = when {
            // Recent orders sort newest added first, then by updated, then by normal. Both queries
            // add account and item_key as final tie-breaks, so page boundaries stay stable.
            recent -> "added DESC,updated DESC,normal"
            order == "rated" -> "rating DESC,normal"
            else -> "normal"
        }
        val paged = order in listOf("browse", "grid_az", "grid_recent")
        val limit = if (paged) 30 else 20
        // Page 2 gives offset 60. Clamping the page to 0..100000 keeps page*30 at most 3,000,000,
        // well inside Int range.
        val offset = if (paged) page.coerceIn(0, 100000) * 30 else 0
        // single() throws unless the scope has exactly one kind.
        val kind = scope.kinds.single()
        val merge = hasMerged(providers, kind)
        val table = if (merge) readMergedTable(kind) else "items"

        if (boundedFirstPages && merge && order == "browse" && page == 0 &&
            scope in listOf(SearchScope.MOVIE, SearchScope.SERIES) &&
            hasFirstPageIndex(readableDatabase)
        ) {
            // The bounded page is only used when every probed row confirms its
            // position and the page is either full or the source is exhausted.
            var proven = true
            var exhausted = false
            val first: List<CombinedBrowseRow> = CataloguePerf.measure("browse.prefix.$kind") {
                val sql = BoundedSearchSql.page(table, where, probe = true, merged = true, kind = kind)
                // The filter arguments are supplied twice, in order, for this statement.
                readableDatabase.rawQuery(CatalogueReadSql.prepare(sql), args + args, cancellation).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) {
                            // Any row whose column 8 is 0 or less marks the page unproven. The
                            // value on the last row alone decides whether the source counts as
                            // exhausted (2).
                            proven = proven && cursor.getInt(8) > 0
                            exhausted = cursor.getInt(8) == 2
                            // Rows with a null column 0 still update proven and exhausted but add
                            // no item.
                            if (cursor.isNull(0)) {
                                continue
                            }
                            val result = SearchResult(
                                kind,
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getInt(7),
                            )
                            // Probe rows carry the provider count in column 7 and added, updated
                            // and rating in columns 9 to 11.
                            add(CombinedBrowseRow(result, cursor.getLong(9), cursor.getLong(10), cursor.getDouble(11)))
                        }
                    }
                }
            }
            // Thirty proven rows are accepted. Twelve proven rows are accepted only if the last
            // status was 2, and anything else falls through to the full query.
            if (proven && (exhausted || first.size == limit)) {
                CataloguePerf.event("browse.prefix.accept")
                return first
            }
            CataloguePerf.event("browse.prefix.fallback")
            // Stops before the full query if the caller has already cancelled.
            cancellation?.throwIfCanceled()
        }

        // Each group keeps its smallest representative, latest added and updated values, highest
        // rating and number of distinct accounts. The join then splits the representative into the
        // account (characters 2 to 65) and the item key (from character 67).
        val sql = if (merge) {
            val groupSort = when {
                recent -> "g.added DESC,g.updated DESC,p.normal"
                order == "rated" -> "g.rating DESC,p.normal"
                else -> "p.normal"
            }
            // Groups the pooled rows by logical key and joins each group's
            // representative back to its item row.
            "WITH pool AS(SELECT logical_key,representative,account,added,updated,rating FROM $table WHERE $where)," +
                "g AS(SELECT logical_key,MIN(representative) ref,MAX(added) added,MAX(updated) updated,MAX(rating) rating,COUNT(DISTINCT account) providers FROM pool GROUP BY logical_key) " +
                "SELECT p.item_key,p.id,p.name,p.image,p.extension,p.category,p.account,g.added,g.updated,g.rating,g.providers " +
                "FROM g JOIN items p ON p.account=substr(g.ref,2,64) AND p.kind='$kind' AND p.item_key=substr(g.ref,67) " +
                "ORDER BY $groupSort,p.account,p.item_key LIMIT $limit OFFSET $offset"
        } else {
            "SELECT item_key,id,name,image,extension,category,account,added,updated,rating,1 FROM items WHERE $where " +
                "ORDER BY $sort,account,item_key LIMIT $limit OFFSET $offset"
        }
        // Column 10 holds the provider count (the literal 1 when unmerged) and fills
        // SearchResult's last field.
        return readableDatabase.rawQuery(CatalogueReadSql.prepare(sql), args, cancellation).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val result = SearchResult(
                        kind,
                        c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getString(4),
                        c.getString(5),
                        c.getString(6),
                        c.getInt(10),
                    )
                    add(CombinedBrowseRow(result, c.getLong(7), c.getLong(8), c.getDouble(9)))
                }
            }
        }
    }

    /** Loads the categories, the current browse page and, outside guide scopes, the recent and rated rows. */
    fun combinedSnapshot(
        providers: List<String>,
        scope: SearchScope,
        category: String,
        page: Int,
        categories: List<String>? = null,
        preview: CombinedScreenData? = null,
        cancellation: CancellationSignal? = null,
    ): CombinedScreenData {
        val total = combinedCount(providers, scope, category, categories, cancellation)
        // Total 61 gives maxPage 2. Total 0 gives (0-1)/30 = 0, so the page clamps to 0.
        val maxPage = ((total - 1) / 30).coerceAtLeast(0)
        val effectivePage = page.coerceIn(0, maxPage)
        val guideless = scope == SearchScope.LIVE || scope == SearchScope.SPORT
        val screenCategories = preview?.categories
            ?: combinedCategories(providers, scope, cancellation)
        // A preview supplies the rows only for page 0, but it supplies the categories whenever it
        // is given.
        val first = if (preview != null && effectivePage == 0) {
            preview.rows
        } else {
            combinedRows(
                providers,
                scope,
                category,
                "browse",
                effectivePage,
                categories,
                cancellation,
            )
        }
        // The recent and rated lists ignore the selected category and page and always read page 0.
        return CombinedScreenData(
            categories = screenCategories,
            rows = first,
            readyRows = if (guideless) emptyList()
            else combinedRows(providers, scope, "", "recent", 0, null, cancellation),
            recommendationRows = if (guideless) emptyList()
            else combinedRows(providers, scope, "", "rated", 0, null, cancellation),
            total = total,
            page = effectivePage,
            continueRow = "",
        )
    }

    /**
     * Keeps only each candidate's result, preserving candidate order.
     */
    fun presentationMembers(providers: List<String>, item: SearchResult): List<SearchResult> =
        presentationCandidates(providers, item).map { it.result }

}
