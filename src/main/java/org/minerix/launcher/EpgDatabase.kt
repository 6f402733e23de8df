/*
 * Stores an XMLTV guide per source in SQLite and answers which programmes a stream shows in a time
 * range. `replace` parses a feed inside one transaction, filling programmes, normalised channel
 * names and optional stream mappings, then records counts in `loaded`. Reads go through `channel`,
 * which turns a stream and its display name into a guide channel id, and then `window`, which
 * fetches and trims that channel's rows. `status` reports the last committed refresh.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.Closeable
import java.io.InputStream

/** SQLite store for XMLTV programmes, channel names and stream mappings per source. */
class EpgDatabase(c: Context, name: String = "epg-listings.db") :
    SQLiteOpenHelper(c, name, null, 1), Closeable {
    /**
     * Write-ahead logging lets the read queries run while `replace` holds its long write
     * transaction.
     */
    init { setWriteAheadLoggingEnabled(true) }

    override fun onCreate(d: SQLiteDatabase) {
        // With this primary key, a second programme at the same start on the same channel
        // overwrites the first under INSERT OR REPLACE.
        d.execSQL("CREATE TABLE programmes(source TEXT,channel TEXT,start INTEGER,end INTEGER,title TEXT,description TEXT,PRIMARY KEY(source,channel,start))")
        // Keying on all three columns lets one id carry many names and one name point at several
        // ids; `names_lookup` serves the name search in `channel`.
        d.execSQL("CREATE TABLE names(source TEXT,id TEXT,name TEXT,PRIMARY KEY(source,id,name))")
        d.execSQL("CREATE INDEX names_lookup ON names(source,name)")
        d.execSQL("CREATE TABLE mappings(source TEXT,stream TEXT,channel TEXT,PRIMARY KEY(source,stream))")
        d.execSQL("CREATE TABLE loaded(source TEXT PRIMARY KEY,time INTEGER,programmes INTEGER,channels INTEGER)")
    }

    override fun onUpgrade(d: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    override fun close() = super.close()

    /** Timestamp and aggregate counts from the last successful atomic refresh (or zeros). */
    fun status(source: String): Triple<Long, Int, Int> = readableDatabase.rawQuery(
        "SELECT time,programmes,channels FROM loaded WHERE source=?", arrayOf(source)
    ).use {
        if (it.moveToFirst()) Triple(it.getLong(0), it.getInt(1), it.getInt(2)) else Triple(0L, 0, 0)
    }

    /**
     * An explicit mapping wins only if its channel has at least one programme and is not blank.
     * Otherwise the normalised name is looked up, and LIMIT 2 with `singleOrNull` gives null when
     * no id or more than one id matches, so an ambiguous name shows no guide.
     */
    fun channel(source: String, stream: String, name: String): String? {
        readableDatabase.rawQuery(
            "SELECT m.channel FROM mappings m WHERE m.source=? AND m.stream=? AND EXISTS(" +
                "SELECT 1 FROM programmes p WHERE p.source=m.source AND p.channel=m.channel)",
            arrayOf(source, stream)
        ).use { if (it.moveToFirst() && it.getString(0).isNotBlank()) return it.getString(0) }
        val ids = readableDatabase.rawQuery(
            "SELECT DISTINCT id FROM names WHERE source=? AND name=? LIMIT 2",
            arrayOf(source, EpgRules.name(name))
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        return ids.singleOrNull()
    }

    /**
     * Covers the next 24 hours from `now` and keeps at most the first 12 programmes in start
     * order.
     */
    fun programmes(source: String, stream: String, name: String, now: Long = System.currentTimeMillis()): List<Programme> =
        window(source, stream, name, now, now + 86_400_000L).take(12)

    /**
     * Example: from 10:30, a row starting 10:00 with end 0 followed by one at 11:00 gets end 11:00
     * and is kept. A last row with end 0 has no next start and is dropped. So is any row whose end
     * is at or before `from`.
     */
    fun window(source: String, stream: String, name: String, from: Long, to: Long): List<Programme> {
        // The span must be positive and at most 48 hours.
        require(to > from && to - from <= 86_400_000L * 2)
        val id = channel(source, stream, name) ?: return emptyList()
        // Starts are searched from one day before `from`, so programmes that began earlier but
        // still run are found. Rows with end 0 are kept so their end can be inferred.
        val rows = readableDatabase.rawQuery(
            "SELECT title,description,start,end FROM programmes WHERE source=? AND channel=? AND start>=? AND start<? AND (end>? OR end=0) ORDER BY start LIMIT 512",
            arrayOf(source, id, (from - 86_400_000L).toString(), to.toString(), from.toString())
        ).use { c -> generateSequence { if (c.moveToNext()) Programme(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3)) else null }.toList() }
        // XMLTV often omits stop times; infer them from the next start rather than
        // displaying an eternal programme block.
        return rows.mapIndexedNotNull { i, p -> (if (p.end > 0) p.end else rows.getOrNull(i + 1)?.start ?: return@mapIndexedNotNull null)
            .takeIf { it > from }?.let { p.copy(end = it) } }
    }

    /**
     * Any exception inside the transaction, including the 100,000-programme cap, the empty-guide
     * check or the size limit, skips `setTransactionSuccessful`. `endTransaction` then rolls back,
     * leaving the previous rows and `loaded` entry as they were.
     */
    fun replace(source: String, input: InputStream, mappings: ((String, String) -> Unit) -> Unit = {}) {
        val d = writableDatabase
        // Bound the size of an untrusted guide before writing.
        d.setMaximumSize(48L * 1024 * 1024)
        d.beginTransaction()
        try {
            // Deleting first means channels missing from the new feed disappear once it commits.
            listOf("programmes", "names", "mappings").forEach { d.delete(it, "source=?", arrayOf(source)) }
            var programmes = 0; var channels = 0
            // Each statement is compiled once and rebound per row; `clearBindings` stops values
            // from the last row carrying over.
            val p = d.compileStatement("INSERT OR REPLACE INTO programmes VALUES(?,?,?,?,?,?)")
            val n = d.compileStatement("INSERT OR IGNORE INTO names VALUES(?,?,?)")
            val m = d.compileStatement("INSERT OR REPLACE INTO mappings VALUES(?,?,?)")
            try {
                XmltvParser.read(input, System.currentTimeMillis(), { id, names ->
                    channels++
                    (names + id).distinct().forEach { name ->
                        n.clearBindings(); n.bindString(1, source); n.bindString(2, id)
                        // Names are stored normalised, so names equal after normalisation collapse
                        // under INSERT OR IGNORE.
                        n.bindString(3, EpgRules.name(name)); n.executeInsert()
                    }
                }, { id, row ->
                    programmes++
                    require(programmes <= 100_000)
                    p.clearBindings(); p.bindString(1, source); p.bindString(2, id)
                    p.bindLong(3, row.start); p.bindLong(4, row.end)
                    p.bindString(5, row.title); p.bindString(6, row.description); p.executeInsert()
                })
                // A successful download that produces no current/upcoming guide
                // must not erase the previous useful schedule.
                require(programmes > 0) { "No current or upcoming programmes were found; previous guide retained." }
                // The caller receives an insert function and may call it any number of times.
                // Blank channels are skipped, and a repeated stream overwrites its earlier
                // mapping.
                mappings { stream, channel ->
                    if (channel.isNotBlank()) {
                        m.clearBindings(); m.bindString(1, source); m.bindString(2, stream)
                        m.bindString(3, channel.take(200)); m.executeInsert()
                    }
                }
            } finally { p.close(); n.close(); m.close() }
            // Reached only after every check has passed, so `status` reflects committed data only.
            d.execSQL("INSERT OR REPLACE INTO loaded VALUES(?,?,?,?)", arrayOf(source, System.currentTimeMillis(), programmes, channels))
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
    }
}
