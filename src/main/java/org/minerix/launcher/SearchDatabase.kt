/*
 * Keeps the launcher's search catalogue in one SQLite file: the items, their variants, per-account
 * load stamps and checked identity facts, created fresh at schema version 14 or upgraded step by
 * step from older versions. Two preference files, named from a digest of the database path, hold
 * side state outside SQL. One holds per-account identity completion markers and the other holds
 * each account's accepted source format. Reads go through projections built by
 * CataloguePresentation, narrowed by SQL fragments from LanguageFilter and LiveCountryFilter.
 * Facts rows count only while they still match the item version they were checked against.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

import org.json.JSONObject

/**
 * The helper is opened at version 14, so onUpgrade sees old values from 1 to 13. Of the three
 * constructor flags, compactReadKeys is passed into the non-live read projection.
 */
class SearchDatabase(
    context: Context,
    name: String = "search-catalog.db",
    private val compactReadKeys: Boolean = true,
    private val rowPointerSearch: Boolean = true,
    private val boundedFirstPages: Boolean = true
) : SQLiteOpenHelper(context, name, null, 14),
    Closeable {
    internal var regroupUnchanged = false

    internal var reuseExactCounts = true

    /**
     * The application context is kept rather than the caller's, so the helper does not hold on to
     * a shorter-lived context.
     */
    private val languageContext = context.applicationContext

    /** Absolute path of the physical catalogue file. */
    private val databasePath = context.getDatabasePath(name).absolutePath

    /** Account/kind identity completion markers, kept per physical catalogue. */
    private val identityState: SharedPreferences by lazy {
        languageContext.getSharedPreferences(
            "catalogue-identity." + ProfileRules.digest(databasePath),
            Context.MODE_PRIVATE
        )
    }

    /** Each account's accepted source format, kept per physical catalogue. */
    private val sourceFormats: SharedPreferences by lazy {
        languageContext.getSharedPreferences(
            "catalogue-formats." + ProfileRules.digest(databasePath),
            Context.MODE_PRIVATE
        )
    }

    init {
        // This is set before the first readableDatabase or writableDatabase call, so the file
        // opens in write-ahead-log mode.
        setWriteAheadLoggingEnabled(true)
    }

    /** Whether this account's remembered format still matches the one about to be written;
     *  false whenever nothing is remembered. */
    fun matchesSourceFormat(account: String, kind: String, format: String): Boolean =
        sourceFormats.getString("$account.$kind", null) == format

    /** Remembered synchronously; fails if the commit does not succeed. */
    fun rememberSourceFormat(account: String, kind: String, format: String) {
        // commit() writes synchronously and returns false on failure; check turns that into an
        // IllegalStateException instead of leaving the format silently unsaved.
        check(sourceFormats.edit().putString("$account.$kind", format).commit())
    }

    /** The load time recorded for this account and kind, 0 when none is recorded. */
    private fun catalogueStamp(account: String, kind: String): Long =
        readableDatabase.rawQuery(
            "SELECT time FROM loaded WHERE account=? AND kind=?",
            arrayOf(account, kind)
        ).use { rows ->
            if (rows.moveToFirst()) rows.getLong(0) else 0L
        }

    /** Marks identity work for this account and kind as done at the current catalogue stamp. */
    private fun identityDone(account: String, kind: String) {
        // Only the three catalogue kinds get markers; any other kind returns without writing.
        if (kind !in listOf("live", "movie", "series")) return
        // The stored value joins a number (4 for live, 3 for the other kinds), the current load
        // stamp and "done". For example, live last loaded at 1700 gives "4:1700:done" under key
        // "account.live".
        identityState.edit()
            .putString(
                "$account.$kind",
                "${if (kind == "live") 4 else 3}:${catalogueStamp(account, kind)}:done"
            )
            .commit()
    }

    /**
     * Builds the fragment for queries that mix kinds, so live rows must not be dropped by the
     * language filter.
     */
    private fun languageFilter(): String {
        val vod = LanguageFilter(languageContext).sql()
        // If the language fragment is " AND X", this yields " AND (kind='live' OR X)", so live
        // rows pass regardless of language. An empty fragment adds no clause.
        val live = if (vod.isEmpty()) "" else " AND (kind='live' OR ${vod.removePrefix(" AND ")})"
        // The live-country fragment is appended unchanged after the language part.
        return live + LiveCountryFilter(languageContext).sql()
    }

    /**
     * Builds the fragment for a single kind: the language filter for movie and series, the country
     * filter for live.
     */
    private fun kindFilter(kind: String): String {
        if (kind != "live") return LanguageFilter(languageContext).sql()
        val country = LiveCountryFilter(languageContext).selected
        // The selection "unknown" matches live_country='', the column default for rows with no
        // country; an empty selection adds no clause.
        return if (country.isEmpty()) "" else " AND live_country='${if (country == "unknown") "" else country}'"
    }

    /**
     * Implementing Closeable lets a caller wrap the helper in use { }; closing is delegated to
     * SQLiteOpenHelper.
     */
    override fun close() {
        super.close()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // This is called before any table is created, with all three kinds and an empty block.
        CombinedSearchPages.changing(databasePath, listOf("live", "movie", "series")) {}
        // The marker file's name comes from the database path, so a freshly created catalogue at
        // that path would otherwise inherit markers from an earlier file.
        identityState.edit().clear().commit()
        db.execSQL("CREATE TABLE items(account TEXT, kind TEXT, item_key TEXT, id TEXT, name TEXT, normal TEXT, image TEXT, extension TEXT, category TEXT, sport INTEGER, added INTEGER DEFAULT 0, updated INTEGER DEFAULT 0, rating REAL DEFAULT 0," +
            "presentation_base TEXT NOT NULL DEFAULT ''," +
            "presentation_year INTEGER DEFAULT 0," +
            "presentation_ready INTEGER DEFAULT 0," +
            "catalogue_language TEXT NOT NULL DEFAULT ''," +
            "live_country TEXT NOT NULL DEFAULT ''," +
            " PRIMARY KEY(account,kind,item_key))")
        db.execSQL("CREATE TABLE variants(account TEXT, item_key TEXT, id TEXT, label TEXT, category TEXT, rank INTEGER, PRIMARY KEY(account,item_key,id))")
        db.execSQL("CREATE INDEX variant_order ON variants(account,item_key,rank)")
        db.execSQL("CREATE TABLE loaded(account TEXT, kind TEXT, time INTEGER, PRIMARY KEY(account,kind))")
        createRefreshTable(db)
        createIdentityTable(db)
        CataloguePresentation.install(db)
        createTypedIdentityIndexes(db)
    }

    /**
     * Steps are gated on old alone and run in this order, so a database several versions behind
     * takes every step it missed in one pass.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        CombinedSearchPages.changing(databasePath, listOf("live", "movie", "series")) {}
        // These add the same item columns, with the same defaults, that onCreate declares.
        // Clearing loaded makes every catalogueStamp read 0 afterwards.
        if (old < 2) {
            db.execSQL("ALTER TABLE items ADD COLUMN added INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE items ADD COLUMN updated INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE items ADD COLUMN rating REAL DEFAULT 0")
            db.delete("loaded", null, null)
        }
        if (old < 3) createRefreshTable(db)
        // A table created here already has every column up to identity_edition, so the column
        // additions in the else branch apply only to tables from versions 4 and 5.
        if (old < 4) createIdentityTable(db)
        else {
            if (old < 5) {
            db.execSQL("ALTER TABLE verified_facts ADD COLUMN item_name TEXT")
            db.execSQL("ALTER TABLE verified_facts ADD COLUMN item_extension TEXT")
            db.execSQL("ALTER TABLE verified_facts ADD COLUMN item_added INTEGER")
            db.execSQL("ALTER TABLE verified_facts ADD COLUMN item_updated INTEGER")
            }
            if (old < 6) {
            // Backfill the typed identity columns from the stored facts.
            db.execSQL("ALTER TABLE verified_facts ADD COLUMN identity_imdb TEXT DEFAULT ''")
            db.execSQL("ALTER TABLE verified_facts ADD COLUMN identity_tmdb TEXT DEFAULT ''")
            db.execSQL("ALTER TABLE verified_facts ADD COLUMN identity_year INTEGER DEFAULT 0")
            // The backfill reads at most 3000 rows. A row whose facts JSON fails to parse is
            // skipped and keeps the '' and 0 defaults.
            db.rawQuery("SELECT account,kind,id,facts FROM verified_facts LIMIT 3000", null).use { rows ->
                val write = db.compileStatement(
                    "UPDATE verified_facts SET identity_imdb=?,identity_tmdb=?,identity_year=? WHERE account=? AND kind=? AND id=?"
                )
                write.use {
                    while (rows.moveToNext()) {
                    val identity = runCatching { ContentIdentity.read(JSONObject(rows.getString(3))) }.getOrNull()
                        ?: continue
                    // One compiled statement is reused for every row, so bindings are cleared
                    // before each row is bound.
                    write.clearBindings()
                    write.bindString(1, identity.imdb)
                    write.bindString(2, identity.tmdb)
                    write.bindLong(3, identity.year.toLong())
                    // Cursor columns 0 to 2 (account, kind, id) bind to parameters 4 to 6, the
                    // WHERE keys.
                    for (index in 0..2) write.bindString(index + 4, rows.getString(index))
                    write.executeUpdateDelete()
                    }
                }
            }
            }
        }
        // Versions 7 to 10 already have the language column, so they only get backfill() instead
        // of migrate().
        if (old < 7) LanguageFilter.migrate(db, "items")
        else if (old < 11) LanguageFilter.backfill(db, "items")
        if (old < 12) LiveCountryFilter.migrate(db)
        // This runs after the language and country steps but before the old<11 dirty marking,
        // which reads presentation_base.
        if (old < 6) {
            db.execSQL("ALTER TABLE items ADD COLUMN presentation_base TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE items ADD COLUMN presentation_year INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE items ADD COLUMN presentation_ready INTEGER DEFAULT 0")
            CataloguePresentation.install(db)
        }
        if (old < 13) {
            // A table created by createIdentityTable in this same pass already has both columns,
            // and adding an existing column would fail, so the current column names are read
            // first.
            val columns = db.rawQuery("PRAGMA table_info(verified_facts)", null).use { rows ->
                buildSet { while (rows.moveToNext()) add(rows.getString(1)) }
            }
            if ("identity_duration" !in columns)
                db.execSQL("ALTER TABLE verified_facts ADD COLUMN identity_duration INTEGER DEFAULT 0")
            if ("identity_edition" !in columns)
                db.execSQL("ALTER TABLE verified_facts ADD COLUMN identity_edition TEXT DEFAULT ''")
            // Backfill from the stored facts; nothing is refetched.
            db.rawQuery("SELECT account,kind,id,facts FROM verified_facts LIMIT 3000", null).use { rows ->
                while (rows.moveToNext()) {
                    val identity = runCatching { ContentIdentity.read(JSONObject(rows.getString(3))) }
                        .getOrNull() ?: continue
                    db.execSQL(
                        "UPDATE verified_facts SET identity_duration=?,identity_edition=? " +
                            "WHERE account=? AND kind=? AND id=?",
                        arrayOf<Any>(
                            identity.duration,
                            identity.edition,
                            rows.getString(0),
                            rows.getString(1),
                            rows.getString(2)
                        )
                    )
                }
            }
            // Marks the presentation base of every item whose facts still match its current
            // version. INSERT OR IGNORE skips bases already listed.
            db.execSQL(
                "INSERT OR IGNORE INTO catalogue_dirty " +
                    "SELECT i.presentation_base FROM verified_facts f JOIN items i ON ${boundItems()} " +
                    "WHERE i.presentation_base<>''"
            )
        }
        if (old < 14) createTypedIdentityIndexes(db)
        // This runs last, so presentation_base exists by now even for databases older than version
        // 6.
        if (old < 11) db.execSQL(
            "INSERT OR IGNORE INTO catalogue_dirty SELECT DISTINCT presentation_base FROM items " +
                "WHERE presentation_base<>''"
        )
    }

    /** Partial indexes over the non-empty typed identity columns. */
    private fun createTypedIdentityIndexes(db: SQLiteDatabase) {
        // These are partial indexes: rows left at the '' default are not indexed, so lookups by
        // kind and identifier touch only real identifiers.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS verified_imdb ON verified_facts(kind,identity_imdb) " +
                "WHERE identity_imdb<>''"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS verified_tmdb ON verified_facts(kind,identity_tmdb) " +
                "WHERE identity_tmdb<>''"
        )
    }

    private fun createIdentityTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE verified_facts(account TEXT,kind TEXT,id TEXT,fingerprint TEXT,facts TEXT,checked INTEGER,item_name TEXT,item_extension TEXT,item_added INTEGER,item_updated INTEGER,identity_imdb TEXT DEFAULT '',identity_tmdb TEXT DEFAULT '',identity_year INTEGER DEFAULT 0,identity_duration INTEGER DEFAULT 0,identity_edition TEXT DEFAULT '',PRIMARY KEY(account,kind,id))"
        )
        // This index serves lookups of facts by kind and fingerprint.
        db.execSQL("CREATE INDEX verified_fingerprint ON verified_facts(kind,fingerprint)")
    }

    /** Join condition tying a facts row (f) to the exact item version (i) it was checked against. */
    private fun boundItems(): String =
        "i.account=f.account AND i.kind=f.kind AND i.item_key=f.id AND " +
            "i.name=f.item_name AND i.extension=f.item_extension AND " +
            "i.added=f.item_added AND i.updated=f.item_updated"

    /** Merged catalogue projection at the current time. */
    private fun mergedTable(): String =
        CataloguePresentation.projection(System.currentTimeMillis())

    /** Reports badge hints (height, captions) from the freshest facts checked within the last week. */
    fun cachedBadgeHints(accept: (String, String, Int, Boolean) -> Unit) {
        // The window is 604,800,000 ms (7 days) back from now. Facts stamped in the future fall
        // outside BETWEEN and are skipped.
        val now = System.currentTimeMillis()
        // boundItems drops facts whose item has since changed name, extension, added or updated
        // time. Only the newest 128 matches are read.
        readableDatabase.rawQuery(
            "SELECT f.account,f.kind,f.id,i.name,f.facts FROM verified_facts f JOIN items i ON " +
                boundItems() +
                " WHERE f.kind IN('movie','series') AND f.checked BETWEEN ? AND ? " +
                "ORDER BY f.checked DESC LIMIT 128",
            arrayOf((now - 604_800_000L).toString(), now.toString())
        ).use { rows ->
            while (rows.moveToNext()) {
                val features = runCatching {
                    ContentIdentity.read(JSONObject(rows.getString(4))).features
                }.getOrNull() ?: continue
                // A hint needs a positive height or captions; otherwise nothing is reported for
                // that row.
                if (features.height <= 0 && !features.captions) continue
                // The key takes the form "account:kind:id", and the name comes from the matched
                // item row.
                accept(
                    "${rows.getString(0)}:${rows.getString(1)}:${rows.getString(2)}",
                    rows.getString(3),
                    features.height,
                    features.captions
                )
            }
        }
    }

    /** Projection to read for the given kind; live has its own. */
    private fun readMergedTable(kind: String = ""): String =
        if (kind == "live") CataloguePresentation.liveProjection()
        else CataloguePresentation.projection(System.currentTimeMillis(), compactReadKeys)

    companion object {
        // This set lives in the companion, so every instance shares it. LinkedHashSet keeps paths
        // in insertion order.
        private val opened: MutableSet<String> = LinkedHashSet()
    }

}
