/*
 * Builds a single SQL query that pages the catalogue in bounded steps. raw reads at most prefix
 * matching items in (normal, account, item_key) order. seed and family widen this to logical keys
 * and shared presentation bases. g groups the rows by logical_key. page returns up to size rows,
 * each tagged with a proof value.
 */
package org.minerix.launcher

object BoundedSearchSql {
    fun page(table: String, where: String, prefix: Int = 256, size: Int = 30, indexed: Boolean = false, browse: Boolean = false, kind: String = "movie"): String {
        // prefix must be 30 to 2048 and size 1 to 30. kind must be movie or series because it is
        // written into the SQL text.
        require(prefix in 30..<2049 && size in 1..<31 && kind in listOf("movie", "series"))
        val items = if (indexed) "items INDEXED BY catalogue_first_page" else "items"
        val condition = where + if (indexed) " AND kind IN('movie','series')" else ""
        // Forces item scans inside the caller's table SQL by swapping two exact substrings. Any
        // other wording is left unchanged.
        val dynamicTable = table.replace("FROM items i LEFT JOIN", "FROM items i NOT INDEXED LEFT JOIN").replace("FROM items i)", "FROM items i NOT INDEXED)")
        // In browse mode, characters 2 to 65 of ref are matched to account and characters from 67
        // onward to item_key. Otherwise ref is a source rowid.
        val keys = if (browse) "MIN(representative) ref,MAX(added) added,MAX(updated) updated,MAX(rating) rating" else "source_rowid ref"; val matchKey = if (browse) "p.account=substr(g.ref,2,64) AND p.kind='$kind' AND p.item_key=substr(g.ref,67)" else "p.rowid=g.ref"; val groupTime = if (browse) ",g.added,g.updated,g.rating" else ""; val pageTime = if (browse) ",p.added,p.updated,p.rating" else ""
        val related = if (browse) " UNION SELECT rowid FROM raw" else ""
        val boundaryUseful = if (browse) "(presentation_base='' OR presentation_base IS NULL) AND NOT EXISTS(SELECT 1 FROM seed s WHERE s.source_rowid=raw.rowid AND s.logical_key=raw.account||':$kind:'||raw.item_key)" else "presentation_base='' OR presentation_base IS NULL"
        // proof is 0 if any scanned row counts as missing, and 2 if raw held fewer than prefix
        // rows. Otherwise it is 1 when the row sorts at or before stats' row, which SQLite takes
        // from the row holding MAX(normal). LEFT JOIN from stats still yields one row when page is
        // empty.
        return "WITH raw AS(SELECT rowid,normal,account,item_key,presentation_base FROM $items WHERE $condition ORDER BY normal,account,item_key LIMIT $prefix)," +
            "seed AS(SELECT source_rowid,logical_key FROM $dynamicTable WHERE source_rowid IN(SELECT rowid FROM raw))," +
            "family AS(SELECT rowid FROM items INDEXED BY catalogue_base WHERE presentation_base IN(SELECT presentation_base FROM raw WHERE presentation_base<>'')$related)," +
            "g AS(SELECT $keys,COUNT(DISTINCT account) providers FROM $dynamicTable WHERE source_rowid IN(SELECT rowid FROM family) AND logical_key IN(SELECT logical_key FROM seed) AND $where GROUP BY logical_key HAVING MIN(representative) IS NOT NULL),page AS(SELECT p.item_key,p.id,p.name,p.image,p.extension,p.category,p.account,g.providers,p.normal$groupTime FROM g JOIN items p ON $matchKey ORDER BY p.normal,p.account,p.item_key LIMIT $size),stats AS(SELECT COUNT(*) scanned,SUM(CASE WHEN $boundaryUseful THEN 1 ELSE 0 END) missing,normal,account,item_key,MAX(normal) FROM raw) " +
            "SELECT p.item_key,p.id,p.name,p.image,p.extension,p.category,p.account,p.providers,CASE WHEN stats.missing>0 THEN 0 WHEN stats.scanned<$prefix THEN 2 WHEN (p.normal,p.account,p.item_key)<=(stats.normal,stats.account,stats.item_key) THEN 1 ELSE 0 END proof$pageTime " +
            "FROM stats LEFT JOIN page p ON 1=1 ORDER BY p.normal,p.account,p.item_key"
    }
}
