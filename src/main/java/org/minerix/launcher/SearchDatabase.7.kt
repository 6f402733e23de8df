/*
 * Incrementally imports search records into a SQLite catalogue, one batch per transaction, and
 * skips rows whose stored values already match. For catalogue kinds other than "live", each flush
 * first snapshots the stored rows for the batch. It then uses refresh_seen to mark every key under
 * the caller's token, so only a key's first sighting is written in full. Group bases that need
 * rebuilding go to catalogue_dirty. refreshPresentation and finishImportCommit then run on the
 * same database before the batch is cleared.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

/**
 * Opened on the application context, so the helper does not hold the caller's Context.
 */
class SearchDatabase(context: Context) : SQLiteOpenHelper(context.applicationContext, FILE_NAME, null, VERSION), Closeable {
    /**
     * Absolute database file path, passed to CatalogueReadPriority.beforeBatch before each batch.
     */
    private val path = context.applicationContext.getDatabasePath(FILE_NAME).absolutePath
    /**
     * When true, unchanged rows queue their group base for repair even when that group already
     * exists.
     */
    private var regroupUnchanged = false

    /**
     * Writes a non-empty batch in one transaction, aborting with InterruptedException whenever
     * valid or commitValid turns false. On success it clears the batch and calls onFlushed; on
     * abort the batch is left intact.
     */
    private fun replaceIncrementallyFlush(batch: ArrayList<SearchRecord>, valid: () -> Boolean, db: SQLiteDatabase, commitValid: () -> Boolean, kind: String, account: String, categories: Map<String, LiveCategory>, token: String, onFlushed: () -> Unit) {
        if (batch.isEmpty()) return
        // Runs before the transaction begins, with the same validity check the loop uses.
        CatalogueReadPriority.beforeBatch(path, valid)
        db.beginTransaction()
        var committed = false
        var rowsChanged = false
        var groupsChanged = false
        var hadDirty = false
        try {
            // Recorded before any write so finishImportCommit can tell whether dirty presentation
            // state existed before this batch.
            hadDirty = hasDirtyPresentation(db)
            // Throwing here skips setTransactionSuccessful, so the transaction rolls back and
            // committed stays false.
            if (!valid() || !commitValid()) throw InterruptedException()
            val knownBases = mutableSetOf<String>()
            val kindBases = mutableSetOf<String>()
            // Live keys are derived from category and name rather than entry.id, so a lookup by id
            // cannot match them; for live the map is left empty and every first sighting is
            // rewritten. Example: a batch of ids a, b and c binds five arguments, account, kind,
            // a, b, c, against IN(?,?,?).
            val itemSnapshots: Map<String, List<Any?>> = if (kind == "live") emptyMap() else buildMap {
                db.rawQuery(
                    "SELECT item_key,id,name,normal,image,extension,category,sport,added,updated,rating," +
                        "presentation_base,presentation_year,presentation_ready,catalogue_language,live_country," +
                        "EXISTS(SELECT 1 FROM catalogue_groups g WHERE g.base=items.presentation_base) FROM items " +
                        "WHERE account=? AND kind=? AND item_key IN(${batch.joinToString(",") { "?" }})",
                    (listOf(account, kind) + batch.map { it.id }).toTypedArray()
                ).use { c ->
                    while (c.moveToNext()) {
                        // Column 16 is the EXISTS flag, so only bases whose catalogue_groups row
                        // is present are treated as known.
                        if (c.getInt(16) != 0) knownBases += c.getString(11)
                        // The list holds SELECT columns 1 to 15 in order, matching the fingerprint
                        // built later, so List equality compares each stored value with its new
                        // value.
                        put(c.getString(0), listOf(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getLong(7), c.getLong(8), c.getLong(9), c.getDouble(10), c.getString(11), c.getLong(12), c.getLong(13), c.getString(14), c.getString(15)))
                    }
                }
            }
            val repair = db.compileStatement("INSERT OR IGNORE INTO catalogue_dirty VALUES(?)")
            val seenMarker = db.compileStatement("INSERT OR IGNORE INTO refresh_seen VALUES(?,?,?)")
            val item = db.compileStatement(
                "INSERT OR REPLACE INTO items(account,kind,item_key,id,name,normal,image,extension,category,sport,added,updated,rating,presentation_base,presentation_year,presentation_ready,catalogue_language,live_country) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            )
            val variant = db.compileStatement("INSERT OR REPLACE INTO variants VALUES(?,?,?,?,?,?)")
            // Only fills an image that is still empty, and clears the presentation fields for that
            // row.
            val image = db.compileStatement("UPDATE items SET image=?,presentation_base='',presentation_year=0,presentation_ready=0 WHERE account=? AND kind=? AND item_key=? AND image=''")
            try {
                for (entry in batch) {
                    if (!valid()) throw InterruptedException()
                    val categoryName = categories[entry.category]?.name ?: entry.category
                    val catalogueName = if (kind == "live") SearchRules.liveName(categoryName, entry.name) else entry.name
                    // For live entries, the same category and name under different ids collapse
                    // into one item, and each id is kept as a variant instead.
                    val itemKey = if (kind == "live") "${SearchRules.normalize(ChannelGrouping.categoryName(categoryName))}/${SearchRules.normalize(catalogueName)}" else entry.id
                    seenMarker.clearBindings()
                    listOf(token, kind, itemKey).forEachIndexed { i, v -> seenMarker.bindString(i + 1, v) }
                    // The insert is ignored (-1) when this key was already seen under the same token
                    if (seenMarker.executeInsert() != -1L) {
                        val normal = SearchRules.normalize(catalogueName)
                        val displayCategory = ChannelGrouping.categoryName(categoryName)
                        val sport = kind == "live" && ChannelGrouping.sports(categoryName)
                        val hint = CatalogueIdentity.hint(kind, catalogueName, if (kind == "live") categoryName else entry.image)
                        val presentationReady = 1L
                        val language = CatalogueLanguage.detect(catalogueName, categoryName)
                        // Tries the raw entry name first, then falls back to the derived catalogue
                        // name.
                        val country = if (kind == "live") LiveGuideRules.country(entry.name, categoryName).ifEmpty { LiveGuideRules.country(catalogueName, categoryName) } else ""
                        // Must keep the same order and types as the snapshot columns, or every row
                        // would compare as changed.
                        val fingerprint = listOf(entry.id, catalogueName, normal, entry.image, entry.extension, displayCategory, if (sport) 1L else 0L, entry.added, entry.updated, entry.rating, hint.base, hint.year.toLong(), presentationReady, language, country)
                        // An absent snapshot yields null, so new keys are always written.
                        if (itemSnapshots[itemKey] != fingerprint) {
                            item.clearBindings()
                            listOf(account, kind, itemKey, entry.id, catalogueName, normal, entry.image, entry.extension, displayCategory)
                                .forEachIndexed { i, v -> item.bindString(i + 1, v) }
                            item.bindLong(10, if (sport) 1L else 0L)
                            item.bindLong(11, entry.added)
                            item.bindLong(12, entry.updated)
                            item.bindDouble(13, entry.rating)
                            item.bindString(14, hint.base)
                            item.bindLong(15, hint.year.toLong())
                            item.bindLong(16, presentationReady)
                            item.bindString(17, language)
                            item.bindString(18, country)
                            item.executeInsert()
                            rowsChanged = true
                            CataloguePerf.event("import.items.changed")
                        } else {
                            CataloguePerf.event("import.items.unchanged")
                            // Unchanged rows only queue a group repair when their group is missing or regrouping is forced
                            if (hint.base.isNotEmpty()) {
                                if (!regroupUnchanged && hint.base in knownBases) CataloguePerf.event("import.groups.reused") else kindBases += hint.base
                            }
                        }
                    } else if (entry.image.isNotEmpty()) {
                        image.clearBindings()
                        listOf(entry.image, account, kind, itemKey).forEachIndexed { i, v -> image.bindString(i + 1, v) }
                        if (image.executeUpdateDelete() > 0) rowsChanged = true
                    }
                    // Variants are written on every sighting, including repeats, so each id of a
                    // merged live item keeps its own label, rank and category.
                    if (kind == "live") {
                        val (label, rank) = SearchRules.variant(categoryName, entry.name)
                        val rowData = arrayOf(account, itemKey, entry.id, label, entry.category)
                        variant.clearBindings()
                        rowData.forEachIndexed { i, v -> variant.bindString(i + 1, v) }
                        variant.bindLong(6, rank.toLong())
                        variant.executeInsert()
                        seenMarker.clearBindings()
                        // Marks the variant under the token with the key "itemKey|id".
                        listOf(token, "variant", "$itemKey|${entry.id}").forEachIndexed { i, v -> seenMarker.bindString(i + 1, v) }
                        seenMarker.executeInsert()
                    }
                }
                // Queued in the same transaction, so a rollback also discards these repair
                // entries.
                for (base in kindBases) {
                    repair.clearBindings()
                    repair.bindString(1, base)
                    repair.executeInsert()
                }
                // Checked again after all writes, so an invalidation during the loop still
                // prevents the commit.
                if (!valid() || !commitValid()) throw InterruptedException()
                // Runs inside the transaction, so presentation changes commit or roll back
                // together with the rows.
                groupsChanged = refreshPresentation(db)
                db.setTransactionSuccessful()
                committed = true
            } finally {
                // Closes the statements whether the loop finished or threw.
                repair.close(); seenMarker.close(); item.close(); variant.close(); image.close()
            }
        } finally {
            // Always runs, on success or abort, and receives the committed flag plus what changed.
            finishImportCommit(db, kind, committed, rowsChanged, groupsChanged, hadDirty)
        }
        CataloguePerf.event("import.commits")
        CataloguePerf.event("import.rows", batch.size.toLong())
        // Reached only when no exception was thrown; a failed batch stays available to the caller.
        batch.clear()
        onFlushed()
    }

}
