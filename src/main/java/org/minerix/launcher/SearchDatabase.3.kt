/*
 * Keeps a SQLite catalogue's saved featured picks and derived display fields in line with the
 * current item rows. featuredReferences checks saved picks against the items table in one joined
 * query and attaches recently verified facts. preparePresentation runs
 * CataloguePresentation.prepare only when rows are pending or dirty, then always calls
 * refreshDisplayAliases. That method pages through items by item_key, writes changed base, year
 * and live country in per-batch transactions, and records a resume cursor in identity state so an
 * interrupted run continues where it stopped.
 */
package org.minerix.launcher

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable
import org.json.JSONObject

class SearchDatabase(context: Context) : SQLiteOpenHelper(context, "catalog.db", null, 24), Closeable {
    /**
     * Passed to CombinedSearchPages.changing and CatalogueReadPriority.beforeBatch as the key for
     * this database.
     */
    private val path = context.getDatabasePath("catalog.db").absolutePath

    fun featuredReferences(
            saved: List<CombinedFeatureChoice>,
            language: String,
            unknown: Boolean,
    ): Pair<List<CombinedFeatureChoice>, Map<String, ContentIdentity>> = CataloguePerf.measure("sql.featured.validate") {
        // The first pick for each reference wins. A pick validates only if its reference equals
        // the account:kind:id key rebuilt from the row.
        val chosen = saved.distinctBy(FeaturedCohorts::reference)
        // Caps the OR clause at 64 groups, which is 192 key binds plus the two time bounds; more
        // picks throw IllegalArgumentException.
        require(chosen.size <= 64)
        if (chosen.isEmpty()) return@measure emptyList<CombinedFeatureChoice>() to emptyMap()
        val defaults = chosen.associateBy(FeaturedCohorts::reference)
        val validated = linkedMapOf<String, CombinedFeatureChoice>()
        val identities = linkedMapOf<String, ContentIdentity>()
        val now = System.currentTimeMillis()
        val present = chosen.joinToString(" OR ") { "(i.account=? AND i.kind=? AND i.item_key=?)" }
        // The first two binds are the seven-day facts window, now minus 604,800,000 ms up to now.
        // They are followed by providerKey, kind and id for each pick in OR order.
        val values = listOf((now - 7 * 24 * 60 * 60 * 1_000L).toString(), now.toString()) +
                chosen.flatMap { listOf(it.providerKey, it.item.kind, it.item.id) }
        readableDatabase.rawQuery(
                "SELECT i.account,i.id,i.kind,i.name,i.image,i.extension,i.added,i.catalogue_language,f.facts " +
                        "FROM items i LEFT JOIN verified_facts f ON ${boundItems()} AND f.id=i.id " +
                "AND f.checked BETWEEN ? AND ? WHERE $present",
            values.toTypedArray(),
        ).use { rows ->
        while (rows.moveToNext()) {
            // Column 2 is kind and column 1 is id, so the key reads as account:kind:id.
            val reference = "${rows.getString(0)}:${rows.getString(2)}:${rows.getString(1)}"
            val original = defaults[reference] ?: continue
            // A pick whose name, extension or added time changed is dropped, not refreshed.
            if (original.item.name != rows.getString(3) || original.item.extension != rows.getString(5) ||
                original.item.added != rows.getLong(6)
            ) continue
            if (!CatalogueLanguage.matches(rows.getString(7), language, unknown)) continue
            // The stored item takes the current row, including a possibly newer image, and loses
            // its alternatives.
            validated[reference] = original.copy(
                item = CatalogItem(
                    id = rows.getString(1),
                    name = rows.getString(3),
                    kind = rows.getString(2),
                    image = rows.getString(4),
                    extension = rows.getString(5),
                    added = rows.getLong(6),
                ),
                alternatives = emptyList(),
            )
            // The LEFT JOIN yields facts only when they were checked within the window.
            // Unparseable JSON or a kind that differs is ignored.
            if (!rows.isNull(8)) runCatching { ContentIdentity.read(JSONObject(rows.getString(8))) }.getOrNull()
                ?.takeIf { it.kind == original.item.kind }?.let { identities[reference] = it }
        }
        }
        // Results follow the saved order, not the query's row order.
        chosen.mapNotNull { validated[FeaturedCohorts.reference(it)] } to identities
    }

    private fun hasMerged(providers: List<String>, kind: String) =
            kind in listOf("live", "movie", "series") && ProviderLibraryRules.keys(providers).isNotEmpty()

    fun preparePresentation(account: String, kind: String, valid: () -> Boolean = { true }, progress: () -> Unit = {}) {
        if (kind == "live") {
            refreshDisplayAliases(account, kind, valid, progress)
            return
        }
        // Kinds other than live, movie and series do nothing.
        if (kind !in listOf("movie", "series")) return
        val db = writableDatabase
        val pending = db.rawQuery(
            "SELECT 1 FROM items WHERE account=? AND kind=? AND presentation_ready=0 LIMIT 1",
            arrayOf(account, kind),
        ).use(Cursor::moveToFirst)
        val dirty = db.rawQuery("SELECT 1 FROM catalogue_dirty LIMIT 1", null).use(Cursor::moveToFirst)
        // Prepare runs only if some row is not presentation_ready or catalogue_dirty has any row.
        // Aliases are refreshed either way.
        if (pending || dirty) CombinedSearchPages.changing(path, listOf("movie", "series")) {
            CataloguePresentation.prepare(db, account, kind, valid, progress)
        }
        refreshDisplayAliases(account, kind, valid, progress)
    }

    fun refreshDisplayAliases(
            account: String,
            kind: String,
            valid: () -> Boolean = { true },
            progress: () -> Unit = {},
            force: Boolean = false,
    ) {
        if (kind !in listOf("live", "movie", "series")) return
        // Prefix 4 for live and 3 otherwise, plus the catalogue stamp. For stamp s a movie run
        // records "3:s:" plus a key or "done". A new stamp invalidates the saved cursor.
        val basis = "${if (kind == "live") 4 else 3}:${catalogueStamp(account, kind)}:"
        val inputKey = "$account.$kind"
        val identityState = getIdentityState()
        val recorded = identityState.getString(inputKey, "").orEmpty()
        if (!force && recorded == "${basis}done") return
        // Resumes after the last committed key only when the basis still matches; otherwise it
        // starts over.
        var after = if (force || !recorded.startsWith(basis)) "" else recorded.removePrefix(basis)
        val db = writableDatabase
        // When valid() turns false the loop ends and the saved cursor is kept for the next call.
        while (valid()) {
            CatalogueReadPriority.beforeBatch(path, valid)
            // Keyset paging: 250 rows at a time, strictly after the last processed key.
            val rows = db.rawQuery(
                "SELECT item_key,name,image,presentation_base,presentation_year,category FROM items " +
                    "WHERE account=? AND kind=? AND item_key>? ORDER BY item_key LIMIT 250",
                arrayOf(account, kind, after),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(listOf(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4).toString(),
                        cursor.getString(5),
                    ))
                }
            }
            // An empty page means every key was seen. Recording done makes later calls return at
            // once until the stamp changes or force is set.
            if (rows.isEmpty()) {
                getIdentityState().edit().putString(inputKey, "${basis}done").commit()
                return
            }
            val changes = rows.mapNotNull { row ->
                // Live channels use their category in place of the image.
                val image = if (kind == "live") row[5] else row[2]
                val derived = CatalogueIdentity.hint(kind, row[1], image)
                // Only rows whose derived base or year differs from the stored values are written.
                val aliases = derived.takeIf { it.base != row[3] || it.year.toString() != row[4] }
                aliases?.let { row to it }
            }
            if (changes.isNotEmpty()) CombinedSearchPages.changing(path, listOf("movie", "series")) {
            db.beginTransaction()
            try {
                // Throwing before setTransactionSuccessful rolls the whole batch back and passes
                // the exception to the caller.
                if (!valid()) throw InterruptedException()
                val update = db.compileStatement(
                    buildString {
                        append("UPDATE items SET presentation_base=?,presentation_year=?")
                        if (kind == "live") append(",live_country=?")
                        // Matching name and image as well skips rows edited since they were read.
                        append(" WHERE account=? AND kind=? AND item_key=? AND name=? AND image=?")
                    },
                )
                try {
                    changes.forEach { (row, hint) ->
                        update.clearBindings()
                        update.bindString(1, hint.base)
                        update.bindLong(2, hint.year.toLong())
                        // Live binds country at 3, which moves the key binds to 4–8 instead of
                        // 3–7.
                        if (kind == "live") update.bindString(3, LiveGuideRules.country(row[1], row[5]))
                        listOf(account, kind, row[0], row[1], row[2]).forEachIndexed { offset, value ->
                            update.bindString(offset + if (kind == "live") 4 else 3, value)
                        }
                        update.executeUpdateDelete()
                    }
                } finally {
                    update.close()
                }
                // Runs inside the same transaction, so its changes commit or roll back together
                // with the updates.
                CataloguePresentation.refresh(db)
                if (!valid()) throw InterruptedException()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            }
            // The cursor advances even when no row changed. It is saved only after the batch
            // commits, so a failure repeats just that batch.
            after = rows.last()[0]
            getIdentityState().edit().putString(inputKey, "$basis$after").commit()
            progress()
        }
    }

    companion object
}
