/*
 * Assigns catalogue items grouping keys in SQLite. install adds indexes, a catalogue_groups
 * summary table, a catalogue_dirty queue of bases, and triggers that queue a presentation_base
 * whenever an item carrying it is inserted, replaced, updated or deleted. prepare stamps
 * unprepared movie and series rows with a base and year from CatalogueIdentity.hint, then calls
 * refresh in the same transaction. refresh drains the queue and rewrites each base's agreed year,
 * conflict flags and shared fingerprint. liveProjection and projection return subqueries that add
 * logical_key and representative columns, and projection trusts a group only when its base is no
 * longer queued.
 */
package org.minerix.launcher

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

internal object CataloguePresentation {
    /**
     * A non-empty base gives the key 'live:'+base; otherwise each item keeps its own
     * account:kind:item_key. The representative starts with '0' when a year is known so those rows
     * sort first, e.g. account a, key k, year 2001 gives "0a:k".
     */
    fun liveProjection() = "(" +
        "SELECT i.rowid AS source_rowid,i.*," +
        "CASE WHEN i.presentation_base<>'' THEN 'live:'||i.presentation_base ELSE i.account||':'||i.kind||':'||i.item_key END AS logical_key," +
        "CASE WHEN i.presentation_year>0 THEN '0' ELSE '1' END||i.account||':'||i.item_key AS representative " +
        "FROM items i)"

    fun install(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS catalogue_base ON items(presentation_base)")
        db.execSQL("CREATE INDEX IF NOT EXISTS catalogue_pending ON items(account,kind,presentation_ready)")
        db.execSQL("CREATE TABLE IF NOT EXISTS catalogue_groups(base TEXT PRIMARY KEY,agreed_year INTEGER,year_conflict INTEGER,id_conflict INTEGER,strong_fp TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS catalogue_dirty(base TEXT PRIMARY KEY)")
        // Queues the base of any existing row with the same account, kind and item_key, so the old
        // base is still marked when the insert replaces that row.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS catalogue_replacing BEFORE INSERT ON items BEGIN INSERT OR IGNORE INTO catalogue_dirty SELECT presentation_base FROM items WHERE account=NEW.account AND kind=NEW.kind AND item_key=NEW.item_key AND presentation_base<>''; END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS catalogue_inserted AFTER INSERT ON items WHEN NEW.presentation_base<>'' BEGIN INSERT OR IGNORE INTO catalogue_dirty VALUES(NEW.presentation_base); END")
        // Both the old and the new base are queued, so both groups are recomputed when an item
        // moves between bases.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS catalogue_changed AFTER UPDATE OF presentation_base,presentation_year ON items BEGIN INSERT OR IGNORE INTO catalogue_dirty SELECT OLD.presentation_base WHERE OLD.presentation_base<>'';INSERT OR IGNORE INTO catalogue_dirty SELECT NEW.presentation_base WHERE NEW.presentation_base<>'';END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS catalogue_removed AFTER DELETE ON items WHEN OLD.presentation_base<>'' BEGIN INSERT OR IGNORE INTO catalogue_dirty VALUES(OLD.presentation_base);END")
    }

    /**
     * Queues the item's current base without changing the row, so the next refresh recomputes it;
     * an item with an empty base queues nothing.
     */
    fun dirtyIdentity(db: SQLiteDatabase, account: String, kind: String, id: String) { db.execSQL("INSERT OR IGNORE INTO catalogue_dirty SELECT presentation_base FROM items WHERE account=? AND kind=? AND item_key=? AND presentation_base<>''", arrayOf(account,kind,id)) }

    // Recomputes group summaries for dirty bases in batches; returns whether any stored group changed.
    fun refresh(db: SQLiteDatabase): Boolean = CataloguePerf.measure("import.grouping") {
        var changed = false
        while (true) {
            // At most 500 bases per round. The loop ends only when the queue is empty, because
            // each round deletes the bases it read.
            val bases = db.rawQuery("SELECT base FROM catalogue_dirty LIMIT 500", null).use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
            if (bases.isEmpty()) break
            val slots = bases.joinToString(",") { "?" }
            // A positive year from a verified fact overrides the item's own presentation_year.
            val year = "CASE WHEN f.identity_year>0 THEN f.identity_year ELSE i.presentation_year END"
            // Current summaries as [agreed_year, year_conflict, id_conflict, strong_fp], shaped
            // like the new rows so the two can be compared.
            val old = db.rawQuery("SELECT base,agreed_year,year_conflict,id_conflict,strong_fp FROM catalogue_groups WHERE base IN($slots)", bases.toTypedArray()).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), listOf(c.getLong(1), c.getLong(2), c.getLong(3), c.getString(4))) } }
            // agreed_year is the largest nonzero year, or 0. year_conflict is set when nonzero
            // years differ. id_conflict is set by several distinct imdb, tmdb, language or edition
            // values, or by a movie duration spread above max(120000, longest/50); e.g. longest
            // 7,200,000 gives 144,000. strong_fp is set only when exactly one fingerprint exists.
            // Facts count only while name, extension, added and updated still match.
            val groups = db.rawQuery("""
                SELECT i.presentation_base,COALESCE(MAX(NULLIF($year,0)),0),CASE WHEN MIN(NULLIF($year,0))<>MAX(NULLIF($year,0)) THEN 1 ELSE 0 END,
                CASE WHEN COUNT(DISTINCT NULLIF(f.identity_imdb,''))>1 OR COUNT(DISTINCT NULLIF(f.identity_tmdb,''))>1 OR COUNT(DISTINCT NULLIF(i.catalogue_language,''))>1 OR COUNT(DISTINCT NULLIF(f.identity_edition,''))>1 OR (i.kind='movie' AND MAX(NULLIF(f.identity_duration,0))-MIN(NULLIF(f.identity_duration,0))>MAX(120000,MAX(f.identity_duration)/50)) THEN 1 ELSE 0 END,
                CASE WHEN COUNT(DISTINCT NULLIF(f.fingerprint,''))=1 THEN MAX(f.fingerprint) ELSE '' END
                FROM items i LEFT JOIN verified_facts f ON i.account=f.account AND i.kind=f.kind AND i.item_key=f.id AND i.name=f.item_name AND i.extension=f.item_extension AND i.added=f.item_added AND i.updated=f.item_updated
                WHERE i.presentation_base IN($slots) GROUP BY i.presentation_base""", bases.toTypedArray()).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), listOf(c.getLong(1), c.getLong(2), c.getLong(3), c.getString(4))) } }
            // Only rows that differ are written, so an unchanged result leaves changed false. A
            // base with no stored row reads null and is always written.
            db.compileStatement("INSERT OR REPLACE INTO catalogue_groups VALUES(?,?,?,?,?)").use { st -> groups.forEach { (base, v) -> if (old[base] != v) { changed = true; st.clearBindings(); st.bindString(1, base); for (i in 0..2) st.bindLong(i + 2, v[i] as Long); st.bindString(5, v[3] as String); st.executeInsert(); CataloguePerf.event("import.groups.changed") } else CataloguePerf.event("import.groups.unchanged") } }
            // Bases without any remaining items lose their group.
            val removed = bases.filterNot(groups::containsKey)
            if (removed.isNotEmpty()) {
                changed = true
                db.execSQL("DELETE FROM catalogue_groups WHERE base IN(${removed.joinToString(",") { "?" }})", removed.toTypedArray())
            }
            // A base is removed from the queue only after its group has been written or deleted.
            db.execSQL("DELETE FROM catalogue_dirty WHERE base IN($slots)", bases.toTypedArray())
        }
        changed
    }

    fun prepare(db: SQLiteDatabase, account: String, kind: String, valid: () -> Boolean, progress: () -> Unit) {
        // Only movie and series rows get a base; any other kind returns at once.
        if (kind !in listOf("movie", "series")) return
        while (valid()) {
            // The rows and hints are read outside the transaction, so it holds only the writes.
            val rows = db.rawQuery("SELECT item_key,name,image FROM items WHERE account=? AND kind=? AND presentation_ready=0 LIMIT 250", arrayOf(account, kind)).use { c -> generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), c.getString(2)) else null }.toList() }
            if (rows.isEmpty()) break
            val hints = rows.map { CatalogueIdentity.hint(kind, it.second, it.third) }
            db.beginTransaction()
            try {
                // Nothing has been written at this point, so returning here leaves the batch
                // unapplied.
                if (!valid()) return
                // Matching name and image too means a row edited since it was read keeps
                // presentation_ready=0 and is picked up again with fresh values.
                val update = db.compileStatement("UPDATE items SET presentation_base=?,presentation_year=?,presentation_ready=1 WHERE account=? AND kind=? AND item_key=? AND name=? AND image=?")
                try {
                    rows.forEachIndexed { i, row ->
                        update.clearBindings(); update.bindString(1, hints[i].base); update.bindLong(2, hints[i].year.toLong())
                        listOf(account, kind, row.first, row.second, row.third).forEachIndexed { j, value -> update.bindString(j + 3, value) }
                        update.executeUpdateDelete()
                    }
                } finally { update.close() }
                // The update trigger has queued the new bases, so the group summaries commit
                // together with them.
                refresh(db)
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            progress()
        }
        // Drains bases still queued from other writes, such as dirtyIdentity or inserts, once no
        // unprepared rows are left.
        if (valid()) {
            db.beginTransaction(); try { refresh(db); db.setTransactionSuccessful() } finally { db.endTransaction() }
        }
    }

    // Only facts checked within the seven days before `now` are taken into account.
    fun projection(now: Long, compactKeys: Boolean = false, numericKeys: Boolean = true): String {
        // Facts must match the item's current name, extension, added and updated values.
        val bound = "i.account=f.account AND i.kind=f.kind AND i.item_key=f.id AND i.name=f.item_name AND i.extension=f.item_extension AND i.added=f.item_added AND i.updated=f.item_updated AND f.checked BETWEEN ${now-604_800_000L} AND $now"
        // Falls back to presentation_year when no recent matching fact exists.
        val year = "COALESCE((SELECT CASE WHEN f.identity_year>0 THEN f.identity_year ELSE i.presentation_year END FROM verified_facts f WHERE $bound),i.presentation_year)"
        val fp = "(SELECT f.fingerprint FROM verified_facts f WHERE $bound)"
        // Without compactKeys the key reads e.g. "catalogue:x:1999" for base x and agreed year
        // 1999.
        val cleanKey = if (compactKeys) if (numericKeys) "g.rowid" else "'clean:'||g.rowid" else "'catalogue:'||i.presentation_base||':'||g.agreed_year"
        // The branches are tried in order. Live items use their base. A movie or series whose
        // group exists, is not queued and has no conflict gets its fingerprint key or cleanKey. A
        // year branch follows, and it needs a group because a NULL id_conflict fails =0. The
        // item's own recent fingerprint is used when no id conflict is known. Anything left keeps
        // a per-item key.
        return "(SELECT i.rowid AS source_rowid,i.*,CASE WHEN i.kind='live' AND i.presentation_base<>'' THEN 'live:'||i.presentation_base " +
            "WHEN i.kind IN('movie','series') AND i.presentation_base<>'' AND d.base IS NULL AND g.base IS NOT NULL AND g.id_conflict=0 AND g.year_conflict=0 THEN CASE WHEN g.strong_fp<>'' THEN 'verified:'||g.strong_fp||':'||i.presentation_base ELSE $cleanKey END " +
            "WHEN i.kind IN('movie','series') AND i.presentation_base<>'' AND d.base IS NULL AND g.id_conflict=0 AND $year>0 THEN 'catalogue:'||i.presentation_base||':'||$year " +
            "WHEN $fp<>'' AND COALESCE(g.id_conflict,0)=0 THEN 'verified:'||$fp||':'||i.presentation_base " +
            "ELSE i.account||':'||i.kind||':'||i.item_key END AS logical_key," +
            "CASE WHEN i.presentation_year>0 THEN '0' ELSE '1' END||i.account||':'||CASE WHEN i.kind='live' THEN i.item_key ELSE i.id END AS representative " +
            "FROM items i LEFT JOIN catalogue_groups g ON i.presentation_base=g.base LEFT JOIN catalogue_dirty d ON i.presentation_base=d.base)"
    }
}
