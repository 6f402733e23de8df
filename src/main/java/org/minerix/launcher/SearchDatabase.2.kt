/*
 * Wraps a SQLite item catalogue with on-demand index building and small read queries for artwork,
 * language markers and a featured set. The two optimize methods check sqlite_master for their
 * index, require free space on the database's volume, and temporarily cap the database's maximum
 * size while the index is built, then restore the earlier cap. Featured reads take at most four
 * newest movie or series rows and left-join facts checked within the past week. Each facts JSON is
 * parsed into a ContentIdentity keyed by account, kind and id, and featuredMetadata re-checks a
 * caller's list of items against the stored rows.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import java.io.File
import org.json.JSONObject

/**
 * The path is both the helper's database name and the base for finding the volume whose free space
 * gates index builds.
 */
class SearchDatabase(context: Context, private val path: String) : SQLiteOpenHelper(context, path, null, version), Closeable {
    companion object {
        const val version = CatalogueSchema.version
    }

    fun optimizeCategoryReads(): Boolean {
        val db = writableDatabase
        // An existing index returns true at once, so repeat calls skip the space check and every
        // write.
        if (hasCategoryReadIndex(db)) return true
        val reserve = 64L * 1024 * 1024
        val directory = File(path).parentFile ?: return false
        // Only build the index when the volume keeps 256 MiB free beyond the reserve.
        if (directory.usableSpace < 256L * 1024 * 1024 + reserve) return false
        val previous = db.maximumSize
        // The cap is page_count times page size plus the reserve; for example 10 000 pages of 4096
        // bytes allow about 39 MiB plus 64 MiB, so the index may grow the file by up to the
        // reserve. Any exception, including hitting that cap, turns into false, and the earlier
        // cap is restored afterwards either way, with a failed restore ignored.
        return runCatching {
            CataloguePerf.measure("maintenance.category_index") {
                val limit = db.rawQuery("PRAGMA page_count", null).use { cursor ->
                    cursor.moveToFirst()
                    cursor.getLong(0)
                } * db.pageSize + reserve
                db.maximumSize = limit
                db.execSQL("CREATE INDEX IF NOT EXISTS catalogue_category_read " +
                    "ON items(kind,category,account,catalogue_language,live_country)")
                true
            }
        }.getOrDefault(false).also { runCatching { db.maximumSize = previous } }
    }

    /**
     * Follows the same steps as optimizeCategoryReads, but builds a partial index limited to movie
     * and series rows.
     */
    fun optimizeSearchReads(): Boolean {
        val db = writableDatabase
        if (hasFirstPageIndex(db)) return true
        val reserve = 64L * 1024 * 1024
        val directory = File(path).parentFile ?: return false
        // Only build the index when the volume keeps 256 MiB free beyond the reserve.
        if (directory.usableSpace < 256L * 1024 * 1024 + reserve) return false
        val previous = db.maximumSize
        return runCatching {
            CataloguePerf.measure("maintenance.search_index") {
                val limit = db.rawQuery("PRAGMA page_count", null).use { cursor ->
                    cursor.moveToFirst()
                    cursor.getLong(0)
                } * db.pageSize + reserve
                db.maximumSize = limit
                db.execSQL("CREATE INDEX IF NOT EXISTS catalogue_first_page " +
                    "ON items(kind,normal,account,item_key,catalogue_language) " +
                    "WHERE kind IN('movie','series')")
                true
            }
        }.getOrDefault(false).also { runCatching { db.maximumSize = previous } }
    }

    private fun hasFirstPageIndex(db: SQLiteDatabase) =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' " +
            "AND name='catalogue_first_page'", null).use { it.moveToFirst() }

    private fun hasCategoryReadIndex(db: SQLiteDatabase) =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' " +
            "AND name='catalogue_category_read'", null).use { it.moveToFirst() }

    /**
     * Both a missing row and a null image column produce an empty string.
     */
    internal fun presenceArtwork(account: String, kind: String, id: String) =
        readableDatabase.rawQuery(
            "SELECT image FROM items WHERE account=? AND kind=? AND item_key=? LIMIT 1",
            arrayOf(account, kind, id)
        ).use { if (it.moveToFirst()) it.getString(0) ?: "" else "" }

    /**
     * The name must also match. The result is null when no row matches; if several rows match, the
     * first one the cursor returns is used.
     */
    fun itemLanguage(account: String, kind: String, id: String, name: String): String? =
        readableDatabase.rawQuery(
            "SELECT catalogue_language FROM items WHERE account=? AND kind=? " +
                "AND item_key=? AND name=?",
            arrayOf(account, kind, id, name))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    fun featuredRows(account: String, kind: String) =
        CataloguePerf.measure("sql.featured") { featuredRowsMeasured(account, kind) }

    private fun featuredRowsMeasured(account: String, kind: String): List<CatalogItem> {
        // Any other kind throws IllegalArgumentException before the query runs.
        require(kind in listOf("movie", "series"))
        return readableDatabase.rawQuery("SELECT id,name,image,extension,added " +
            "FROM items WHERE account=? AND kind=?${kindFilter(kind)} " +
            "ORDER BY added DESC,updated DESC,normal LIMIT 4",
            arrayOf(account, kind)).use { c ->
            buildList {
                // Rows come newest added first, with ties broken by updated and then normal, and
                // at most four are read. The cursor column order must match the CatalogItem
                // argument order.
                while (c.moveToNext()) add(
                    CatalogItem(c.getString(0), c.getString(1), kind, c.getString(2), c.getString(3), c.getLong(4))
                )
            }
        }
    }

    fun featuredSample(
        account: String,
        kind: String,
        language: String,
        unknown: Boolean
    ): FeaturedSample {
        return CataloguePerf.measure("sql.featured") {
        require(kind in listOf("movie", "series"))
        val now = System.currentTimeMillis()
        // Facts checked within the last week (604 800 000 ms).
        val args = arrayOf(account, kind, (now - 604_800_000L).toString(), now.toString())
        val rows = ArrayList<CatalogItem>()
        val pairs = LinkedHashMap<String, ContentIdentity>()
        // The subquery picks the four items before the join, and the outer ORDER BY restores their
        // order after it.
        readableDatabase.rawQuery(
            "SELECT i.id,i.name,i.image,i.extension,i.added,f.facts " +
                "FROM (SELECT * FROM items WHERE account=? AND kind=?" +
                CatalogueLanguage.sql(language, unknown) +
                " ORDER BY added DESC,updated DESC,normal LIMIT 4) i " +
                "LEFT JOIN verified_facts f ON ${boundItems()} " +
                "AND f.id=i.id AND f.checked BETWEEN ? AND ? " +
                "ORDER BY i.added DESC,i.updated DESC,i.normal",
            args
        ).use { c ->
            while (c.moveToNext()) {
                val item = CatalogItem(
                    c.getString(0),
                    c.getString(1),
                    kind,
                    c.getString(2),
                    c.getString(3),
                    c.getLong(4)
                )
                rows += item
                if (!c.isNull(5)) {
                    // Malformed JSON or a failed read drops the pair silently. Identities of
                    // another kind are ignored, and a later row with the same key overwrites an
                    // earlier one.
                    runCatching { ContentIdentity.read(JSONObject(c.getString(5))) }.getOrNull()
                        ?.takeIf { it.kind == kind }
                        ?.let { pairs["$account:$kind:${item.id}"] = it }
                }
            }
        }
            FeaturedSample(rows, pairs)
        }
    }

    fun featuredMetadata(
        account: String,
        kind: String,
        items: List<CatalogItem>
    ): FeaturedMetadata {
        // An empty list returns early, which avoids building an IN() with no placeholders.
        require(items.size <= 4 && kind in listOf("movie", "series"))
        if (items.isEmpty()) return FeaturedMetadata(emptyMap(), emptyMap())
        val now = System.currentTimeMillis()
        // associateBy keeps the last item for a duplicate id, so the IN list has unique keys
        // matched against item_key.
        val byId = items.associateBy { it.id }
        val markers = LinkedHashMap<String, String>()
        val pairs = LinkedHashMap<String, ContentIdentity>()
        readableDatabase.rawQuery(
            "SELECT i.id,i.name,i.extension,i.added,i.catalogue_language,f.facts " +
                "FROM items i LEFT JOIN verified_facts f ON ${boundItems()} " +
                "AND f.id=i.id AND f.checked BETWEEN ? AND ? " +
                "WHERE i.account=? AND i.kind=? AND i.item_key IN(" +
                byId.keys.joinToString(",") { "?" } + ")",
            // Facts checked within the last week (604 800 000 ms).
            (listOf((now - 604_800_000L).toString(), now.toString(), account, kind) +
                byId.keys).toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val item = byId[c.getString(0)] ?: continue
                // A changed name skips the row entirely. A matching name records the language
                // marker even when other fields differ. An identity is kept only when the
                // extension and added time also match and facts exist.
                if (item.name != c.getString(1)) continue
                markers[item.id] = c.getString(4)
                if (item.extension != c.getString(2) || item.added != c.getLong(3) || c.isNull(5)) continue
                runCatching { ContentIdentity.read(JSONObject(c.getString(5))) }.getOrNull()
                    ?.takeIf { it.kind == kind }
                    ?.let { pairs["$account:$kind:${item.id}"] = it }
            }
        }
        return FeaturedMetadata(markers, pairs)
    }
}
