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
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import java.io.Closeable
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * One item whose freshly computed hint differs from its stored presentation values, or which is
 * not yet marked visible.
 */
private class VisibleAlias(val account: String, val kind: String, val id: String, val name: String, val image: String, val hint: CatalogueIdentity.Hint)

/**
 * Seven days in milliseconds (7·24·60·60 000 = 604 800 000). Facts checked earlier than this
 * window are ignored.
 */
private const val FACT_TTL = 7 * 24 * 60 * 60_000L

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
    /**
     * When true, unchanged rows queue their group base for repair even when that group already
     * exists.
     */
    internal var regroupUnchanged = false

    internal var reuseExactCounts = true

    /**
     * The application context is kept rather than the caller's, so the helper does not hold on to
     * a shorter-lived context.
     */
    private val languageContext = context.applicationContext

    /** Absolute path of the physical catalogue file. */
    private val databasePath = context.getDatabasePath(name).absolutePath

    /**
     * The absolute database path: the key handed to CombinedSearchPages, CatalogueReadPriority and
     * CataloguePerf for this database, and the base for finding the volume whose free space gates
     * index builds.
     */
    private val path = databasePath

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

/*
 * Wraps a SQLite item catalogue with on-demand index building and small read queries for artwork,
 * language markers and a featured set. The two optimize methods check sqlite_master for their
 * index, require free space on the database's volume, and temporarily cap the database's maximum
 * size while the index is built, then restore the earlier cap. Featured reads take at most four
 * newest movie or series rows and left-join facts checked within the past week. Each facts JSON is
 * parsed into a ContentIdentity keyed by account, kind and id, and featuredMetadata re-checks a
 * caller's list of items against the stored rows.
 */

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

/*
 * Keeps a SQLite catalogue's saved featured picks and derived display fields in line with the
 * current item rows. featuredReferences checks saved picks against the items table in one joined
 * query and attaches recently verified facts. preparePresentation runs
 * CataloguePresentation.prepare only when rows are pending or dirty, then always calls
 * refreshDisplayAliases. That method pages through items by item_key, writes changed base, year
 * and live country in per-batch transactions, and records a resume cursor in identity state so an
 * interrupted run continues where it stopped.
 */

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
                options = emptyList(),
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
                identityState.edit().putString(inputKey, "${basis}done").commit()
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
            identityState.edit().putString(inputKey, "$basis$after").commit()
            progress()
        }
    }

/*
 * Stores and reads catalogue search data in a SQLite database opened at the given path. Verified
 * identity facts are read back only within a time window, and they are written in one transaction
 * together with copies of the item's current columns. Candidate lookups match items by a
 * presentation base derived from a title. prepareSearchAliases fills in the presentation base and
 * year for visible search results and for rows in the same families. Every write runs inside
 * CombinedSearchPages.changing for the movie and series kinds.
 */

        // Only facts checked within the last seven days are trusted.
        fun identity(account: String, kind: String, id: String): ContentIdentity? = readableDatabase.rawQuery(
            "SELECT f.facts FROM verified_facts f JOIN items i ON ${boundItems()} " +
                "WHERE f.account=? AND f.kind=? AND f.id=? AND f.checked BETWEEN ? AND ?",
            arrayOf(account, kind, id, (System.currentTimeMillis() - 604800000L).toString(),
                System.currentTimeMillis().toString())
        ).use { if (!it.moveToFirst()) null else runCatching { ContentIdentity.read(JSONObject(it.getString(0))) }.getOrNull() }

        fun rememberIdentity(account: String, kind: String, id: String, value: ContentIdentity) = CombinedSearchPages.changing(
            path, listOf("movie", "series")
        ) {
            // Throws IllegalArgumentException unless account is 64 lowercase hex characters, kind
            // equals value.kind and is movie or series, and id has 1 to 30 digits.
            require(account.matches(Regex("[a-f0-9]{64}")) && kind == value.kind && kind in listOf("movie", "series") &&
                id.matches(Regex("[0-9]{1,30}")))
            writableDatabase.apply {
                beginTransaction()
                try {
                    // When the item has no row, nothing is stored, but the trimming, dirty marking
                    // and refresh below still run inside the transaction.
                    rawQuery("SELECT name,extension,added,updated FROM items WHERE account=? AND kind=? AND item_key=?",
                        arrayOf(account, kind, id)).use { row ->
                        if (row.moveToFirst()) execSQL("INSERT OR REPLACE INTO verified_facts VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            arrayOf(account, kind, id, value.fingerprint(), value.json().toString(),
                                System.currentTimeMillis(), row.getString(0), row.getString(1), row.getLong(2), row.getLong(3),
                                value.imdb, value.tmdb, value.year, value.duration, value.edition))
                    }
                    // Keep only the 3000 most recently checked facts.
                    execSQL("INSERT OR IGNORE INTO catalogue_dirty SELECT i.presentation_base FROM verified_facts f " +
                        "JOIN items i ON ${boundItems()} " +
                        "WHERE f.rowid IN(SELECT rowid FROM verified_facts ORDER BY checked DESC LIMIT -1 OFFSET " +
                        "3000) AND i.presentation_base<>''")
                    // The bases are marked dirty before this DELETE because afterwards the dropped
                    // facts can no longer be joined to their items. With 3005 facts, for example,
                    // the five oldest by checked mark their non-empty bases and are then removed.
                    execSQL("DELETE FROM verified_facts WHERE rowid IN(SELECT rowid FROM verified_facts " +
                        "ORDER BY checked DESC LIMIT -1 OFFSET 3000)")
                    // If this step or the refresh throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls back the stored facts too.
                    CataloguePresentation.dirtyIdentity(this, account, kind, id)
                    refreshPresentation(this)
                    setTransactionSuccessful()
                } finally { endTransaction() }
            }
        }

        /**
         * Returns an empty list without querying when no provider keys resolve, the kind is not
         * movie or series, or the title gives an empty base under an empty year. Results are
         * ordered by account then id and capped at 48.
         */
        fun candidates(providers: List<String>, kind: String, title: String): List<SearchResult> {
            val keys = ProviderLibraryRules.keys(providers)
            if (keys.isEmpty() || kind !in listOf("movie", "series")) return emptyList()
            val base = CatalogueIdentity.hint(kind, title, "").base.ifEmpty { return emptyList() }
            return readableDatabase.rawQuery(
                "SELECT item_key,id,name,image,extension,category,account FROM items WHERE presentation_base=? " +
                    "AND account IN(${keys.joinToString(",") { "?" }}) AND kind=? ORDER BY account,id LIMIT 48",
                (listOf(base) + keys + kind).toTypedArray()
            ).use { c -> buildList { while (c.moveToNext()) add(SearchResult(kind, c.getString(0), c.getString(1), c.getString(2),
                c.getString(3), c.getString(4), c.getString(5), c.getString(6))) } }
        }

        fun prepareSearchAliases(providers: List<String>, results: List<SearchResult>, valid: () -> Boolean): Boolean =
            CataloguePerf.measure("sql.visible_aliases") { prepareVisibleAliases(providers, results, valid) }

        /**
         * valid is checked throughout, and the first false stops the work while leaving earlier
         * writes in place. The result is true only if at least one row was really updated.
         */
        private fun prepareVisibleAliases(providers: List<String>, results: List<SearchResult>, valid: () -> Boolean): Boolean {
            val keys = ProviderLibraryRules.keys(providers)
            if (keys.isEmpty() || !valid()) return false
            // Keeps movie and series results from the resolved providers, removes duplicates by
            // reference, and takes at most 60.
            val rows = results.filter { it.kind in listOf("movie", "series") && it.providerKey in keys }
                .distinctBy(SmartSourceRules::reference).take(60)
            if (rows.isEmpty()) return false
            val db = writableDatabase
            // Keyed by reference, so a row found in both passes is kept once, with the later
            // lookup winning. Across both passes it never grows past 512 entries.
            val changes = LinkedHashMap<String, VisibleAlias>()
            val families = linkedSetOf<Pair<String, String>>()
            val columns = "account,kind,item_key,name,image,presentation_base,presentation_year,presentation_ready"
            // Grouping by provider key and kind lets each query bind one account and one kind.
            // Only lookups of the visible rows add new families to follow.
            rows.groupBy { it.providerKey to it.kind }.forEach { (source, group) ->
                if (!valid()) return false
                prepareVisibleAliasesCollect(db, changes, valid, families, "SELECT $columns FROM items WHERE account=? AND kind=? AND item_key IN(" +
                    "${group.joinToString(",") { "?" }})", (listOf(source.first, source.second) + group.map { it.key }).toTypedArray(),
                    true)
            }
            // The second pass reads up to 64 rows per family across all keys and stops once 512
            // changes are gathered.
            for ((kind, base) in families) {
                if (!valid()) return false
                if (changes.size >= 512) break
                prepareVisibleAliasesCollect(db, changes, valid, families,
                    "SELECT $columns FROM items INDEXED BY catalogue_base WHERE presentation_base=? AND kind=? " +
                        "AND account IN(${keys.joinToString(",") { "?" }}) LIMIT 64",
                    (listOf(base, kind) + keys).toTypedArray())
            }
            if (changes.isEmpty() || !valid()) return false
            val changed = Ref.BooleanRef()
            // Chunks of 250, each in its own changing block and preceded by beforeBatch. An early
            // return reports whatever was written in earlier chunks.
            changes.values.chunked(250).forEach { chunk ->
                CatalogueReadPriority.beforeBatch(path, valid)
                if (!valid()) return changed.element
                CombinedSearchPages.changing(path, listOf("movie", "series")) {
                    prepareVisibleAliasesBatch(db, valid, changed, chunk)
                }
            }
            return changed.element
        }

/*
 * Looks up catalogue items that may be the same title as a given item, and keeps stored
 * presentation data in step with names and images. sourceCandidates reads the source row, gathers
 * rows in the same title family, then adds rows matched by verified IMDb or TMDb facts, capping
 * each group and reporting whether the result was truncated. The companion helpers compare freshly
 * derived hints with stored presentation columns and write changed ones back in a single
 * transaction, stopping whenever the valid callback turns false.
 */

    /**
     * Returns an empty list for unsupported kinds, when no provider has usable keys, or when the
     * source row is absent; otherwise the source is always first.
     */
    fun sourceCandidates(
        providers: List<String>,
        account: String,
        kind: String,
        id: String
    ): List<SourceCandidate> {
        val usableKeys = ProviderLibraryRules.keys(providers)
        if (usableKeys.isEmpty() || kind !in listOf("movie", "series")) return emptyList()
        val now = System.currentTimeMillis()
        val columns = "i.item_key,i.id,i.name,i.image,i.extension,i.category,i.account,i.catalogue_language,f.facts"
        // Facts only count when they were checked within the last seven days.
        val factsJoin = "LEFT JOIN verified_facts f ON ${boundItems()} AND " +
            "f.checked BETWEEN ${now - 604_800_000L} AND $now"
        val join = "items i $factsJoin"
        // Index 9 is presentation_base, appended after the nine shared columns, so the pair holds
        // the source candidate and its stored base.
        val sourceRow = readableDatabase.rawQuery(
            "SELECT $columns,i.presentation_base FROM $join WHERE i.account=? AND i.kind=? AND i.item_key=? LIMIT 1",
            arrayOf(account, kind, id)
        ).use { cursor ->
            if (cursor.moveToFirst()) Pair(sourceCandidatesRead(kind, this, cursor), cursor.getString(9)) else null
        } ?: return emptyList()
        val source = sourceRow.first
        // The image argument is empty here, so only the name drives this base.
        val sourceBase = CatalogueIdentity.hint(kind, source.result.name, "").base
        val sourceLegacy = sourceRow.second
        val bases = listOf(sourceBase, sourceLegacy).filter { it.isNotEmpty() }.distinct()
        // True when the stored base differs from the name-derived one; family rows must then also
        // share the source's title, which keeps matches that only share the stored base out.
        val legacyBase = sourceLegacy.isNotEmpty() && sourceLegacy != sourceBase
        val sourceTitle = if (legacyBase) CatalogueIdentity.title(source.result.name).first else ""
        val budget = 48
        // One more than budget, so a 49-row result proves the family exceeds 48 rows.
        val fetched = 49
        var familyRows = if (bases.isEmpty()) emptyList() else sourceCandidatesFamily(
            columns,
            factsJoin,
            bases,
            kind,
            usableKeys,
            fetched)
        var complete = familyRows.size <= budget
        if (complete) {
            // Without IMDb or TMDb ids there is no alternate lookup, so a complete family is
            // returned at once.
            if (source.identity?.imdb.isNullOrBlank() && source.identity?.tmdb.isNullOrBlank()) {
                CataloguePerf.event("matching.discovery.complete")
                return (listOf(source) + familyRows.filter { !legacyBase || CatalogueIdentity.title(it.result.name).first == sourceTitle })
                    .distinctBy { SmartSourceRules.reference(it.result) }
            }
        }
        // Too many family rows: take a few from each provider instead.
        val degradedFamily = if (complete) emptyList() else {
            // Each provider gets up to 8 rows, so 3 providers yield at most 24 rows instead of one
            // oversized list.
            usableKeys.flatMap { key -> sourceCandidatesFamily(
                columns,
                factsJoin,
                bases,
                kind,
                listOf(key),
                8 + 1).take(8) }
        }
        familyRows = if (complete) familyRows else degradedFamily
        val family = familyRows.filter { !legacyBase || CatalogueIdentity.title(it.result.name).first == sourceTitle }
        val alternate = ArrayList<SourceCandidate>()
        val identityValues = listOf("identity_imdb" to source.identity?.imdb.orEmpty(),
            "identity_tmdb" to source.identity?.tmdb.orEmpty())
        identityValues.forEach { (column, value) ->
            if (value.isNotBlank()) {
                val index = if (column == "identity_imdb") "verified_imdb" else "verified_tmdb"
                // The column comes only from the two fixed names in identityValues. Fetching
                // budget + 1 rows lets a 49th row mark the identity match as truncated.
                val rows = readableDatabase.rawQuery("SELECT $columns FROM verified_facts f INDEXED BY $index " +
                        "JOIN items i ON ${boundItems()} " +
                        "WHERE f.kind=? AND f.$column=? AND f.$column<>'' AND f.checked BETWEEN ? AND ? " +
                        "AND i.account IN(${usableKeys.joinToString(",") { "?" }}) " +
                        "ORDER BY i.account,i.id LIMIT ${budget + 1}",
                    (listOf(kind, value, (now - 604_800_000L).toString(), now.toString()) +
                        usableKeys).toTypedArray()).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(sourceCandidatesRead(kind, this@SearchDatabase, cursor)) }
                }
                if (rows.size > budget) complete = false
                alternate += rows.take(budget)
            }
        }
        if (complete) CataloguePerf.event("matching.discovery.complete") else CataloguePerf.event("matching.discovery.truncated")
        // distinctBy keeps the first occurrence, so the source beats family rows and family rows
        // beat identity matches. On a truncated result every candidate has familyComplete cleared.
        return (listOf(source) + family + alternate)
            .distinctBy { SmartSourceRules.reference(it.result) }
            .map { if (complete) it else it.copy(familyComplete = false) }
    }

/*
 * Stores the launcher's searchable catalogue in SQLite and answers lookups for alternative sources
 * of one item. An incremental import streams records in batches, and each written row is recorded
 * under a random token in refresh_seen. One transaction then deletes every row of that account and
 * kind that has no marker, stamps the load time and recomputes presentation groups. When something
 * changed, the transaction ends inside the cached result pages' change window, and the token's
 * markers are dropped afterwards on both success and failure.
 */

    private fun sourceCandidatesFamily(
        columns: String,
        factsJoin: String,
        bases: List<String>,
        kind: String,
        providerKeys: List<String>,
        limit: Int
    ): List<SourceCandidate> {
        val db = readableDatabase
        // One placeholder is built per base and per provider, so the arguments must keep the order
        // bases, kind, providerKeys. INDEXED BY makes SQLite fail the query if the catalogue_base
        // index is absent. Ordering by account then id keeps the result order stable.
        val sql = "SELECT $columns FROM items i INDEXED BY catalogue_base $factsJoin WHERE i.presentation_base IN(${bases.joinToString(",") { "?" }}) AND i.kind=? AND i.account IN(${providerKeys.joinToString(",") { "?" }}) ORDER BY i.account,i.id LIMIT $limit"
        return db.rawQuery(sql, (bases + kind + providerKeys).toTypedArray()).use { c ->
            buildList { while (c.moveToNext()) add(sourceCandidatesRead(kind, this@SearchDatabase, c)) }
        }
    }
    fun alternatives(providers: List<String>, account: String, kind: String, id: String): List<SearchResult> {
        val rows = sourceCandidates(providers, account, kind, id)
        // The first row is the anchor that the other rows are checked against; no rows gives an
        // empty list.
        return rows.firstOrNull()?.let { anchor -> SmartSourceRules.compatible(anchor, rows).map { it.result } }.orEmpty()
    }
    private fun createRefreshTable(db: SQLiteDatabase) {
        // The composite key allows one marker per token, kind and item key.
        db.execSQL("CREATE TABLE IF NOT EXISTS refresh_seen(token TEXT,kind TEXT,item_key TEXT,PRIMARY KEY(token,kind,item_key))")
    }
    // Whether any presentation rows are still waiting to be recomputed.
    private fun hasDirtyPresentation(db: SQLiteDatabase) =
        db.rawQuery("SELECT 1 FROM catalogue_dirty LIMIT 1", null).use { it.moveToFirst() }

    /**
     * Reports whether groups changed, and skips the refresh entirely when nothing is dirty.
     */
    private fun refreshPresentation(db: SQLiteDatabase) = if (hasDirtyPresentation(db))
        CataloguePresentation.refresh(db) else false

    private fun finishImportCommit(
        db: SQLiteDatabase,
        kind: String,
        committed: Boolean,
        rowsChanged: Boolean,
        groupsChanged: Boolean,
        priorDirty: Boolean
    ) {
        // Only a real row/group change ends the transaction inside the cached result pages' change window.
        if (committed && (rowsChanged || groupsChanged || priorDirty)) {
            // Group changes or leftover dirty rows affect both movie and series pages; a plain
            // live row change invalidates only ["live"].
            val changedKinds = if (groupsChanged || priorDirty) listOf("movie", "series") else listOf(kind)
            CombinedSearchPages.changing(path, changedKinds) { db.endTransaction() }
            CataloguePerf.event("search.commit.changed.$kind")
        } else {
            db.endTransaction()
            if (committed) CataloguePerf.event("search.commit.unchanged.$kind")
        }
    }

    private fun prepareRefreshMarkers(db: SQLiteDatabase, valid: () -> Boolean) {
        CatalogueReadPriority.beforeBatch(path, valid)
        // Stale markers are cleared once per database file per process; failures are ignored.
        synchronized(opened) {
            if (opened.add(db.path)) runCatching {
                CataloguePerf.measure("import.stale_markers") {
                    db.delete("refresh_seen", null, null)
                }
            }
        }
    }

    /**
     * Refresh one account/kind without first exposing an empty catalogue. New rows are marked by the
     * import token and only rows left unmarked are deleted. Variants are pruned only in a Live
     * refresh; the whole commit remains one rollback boundary.
     */
    @Throws(InterruptedException::class)
    fun replaceIncrementally(
        account: String,
        kind: String,
        categories: List<LiveCategory>,
        produce: (((SearchRecord) -> Unit) -> Unit),
        valid: () -> Boolean,
        commitValid: () -> Boolean = valid,
        progress: () -> Unit
    ) {
        require(kind in setOf("live", "movie", "series"))
        val db = writableDatabase
        prepareRefreshMarkers(db, valid)
        // A fresh token per import keeps markers from other imports from shielding rows from
        // deletion.
        val token = UUID.randomUUID().toString()
        val byCategory = categories.associateBy { it.id }
        val batch = ArrayList<SearchRecord>(BATCH)
        var committed = false
        var rowsChanged = false
        var groupsChanged = false
        var priorDirty = false
        try {
            produce { record ->
                if (!valid()) throw InterruptedException()
                batch.add(record)
                if (batch.size >= BATCH) replaceIncrementallyFlush(batch, valid, db, commitValid, kind, account, byCategory, token, progress)
            }
            // Flushes the remainder, which is below BATCH and may be empty.
            replaceIncrementallyFlush(batch, valid, db, commitValid, kind, account, byCategory, token, progress)
            db.beginTransaction()
            try {
                // Read before refreshing, so rows already dirty from an earlier import still
                // trigger page invalidation.
                priorDirty = hasDirtyPresentation(db)
                // Abort before deleting anything if the import was invalidated.
                if (!valid() || !commitValid()) throw InterruptedException()
                // Deletes only rows without this token's marker, so an empty import removes every
                // row of this account and kind.
                rowsChanged = db.delete(
                    "items",
                    "account=? AND kind=? AND NOT EXISTS(SELECT 1 FROM refresh_seen s WHERE s.token=? AND s.kind=? AND s.item_key=items.item_key)",
                    arrayOf(account, kind, token, kind)
                ) > 0
                if (kind == "live") {
                    // Variant markers use the key item_key|id under kind 'variant'.
                    db.execSQL(
                        "DELETE FROM variants WHERE account=? AND NOT EXISTS(SELECT 1 FROM refresh_seen s WHERE s.token=? AND s.kind='variant' AND s.item_key=variants.item_key||'|'||variants.id)",
                        arrayOf(account, token)
                    )
                }
                // The load time is written even when no row changed.
                db.execSQL("INSERT OR REPLACE INTO loaded VALUES(?,?,?)", arrayOf(account, kind, System.currentTimeMillis()))
                groupsChanged = refreshPresentation(db)
                db.setTransactionSuccessful()
                committed = true
            } finally {
                // Without setTransactionSuccessful, ending the transaction here rolls back the
                // deletes and the timestamp.
                finishImportCommit(db, kind, committed, rowsChanged, groupsChanged, priorDirty)
            }
        } finally {
            // The token's markers are dropped whether or not the commit succeeded; cleanup failures are ignored.
            runCatching { db.delete("refresh_seen", "token=?", arrayOf(token)) }
        }
        // Reached only when the commit and marker cleanup threw nothing.
        identityDone(account, kind)
        return
    }

/*
 * Incrementally imports search records into a SQLite catalogue, one batch per transaction, and
 * skips rows whose stored values already match. For catalogue kinds other than "live", each flush
 * first snapshots the stored rows for the batch. It then uses refresh_seen to mark every key under
 * the caller's token, so only a key's first sighting is written in full. Group bases that need
 * rebuilding go to catalogue_dirty. refreshPresentation and finishImportCommit then run on the
 * same database before the batch is cleared.
 */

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

/*
 * Keeps a per-account catalogue index in SQLite and serves paged search and browse results from
 * it, 30 rows per page. `replace` rebuilds one kind for one account inside a single transaction.
 * It takes records from a producer callback and writes them into items through reused compiled
 * statements, and for live channels also into variants, then stamps the loaded table. `query` and
 * `browse` read items with the requested page clamped to the pages that exist. Writes run inside
 * `CombinedSearchPages.changing` with this database's path and all three kinds.
 */

    /**
     * Builds one SearchPage per kind in the scope, and `pages` picks the page for each kind. A
     * kind absent from `pages` gets page 0.
     */
    fun query(
        account: String,
        scope: SearchScope,
        query: String,
        pages: Map<String, Int>,
    ): List<SearchPage> {
        val tokens = SearchRules.tokens(query)
    
        return scope.kinds.map { kind ->
            if (tokens.isEmpty()) return@map SearchPage(kind, 0, 0, emptyList())
            val where = buildString {
                append("account=? AND kind=?")
                // The sport column is 1 only for live rows whose raw category name
                // `ChannelGrouping.sports` accepted during `replace`.
                if (scope == SearchScope.SPORT) append(" AND sport=1")
                append(kindFilter(kind))
    
                // Each token adds its own LIKE clause, and they are ANDed, so a row must match
                // every token; backslash is the escape character for the patterns from
                // `SearchRules.pattern`.
                tokens.forEach { append(" AND normal LIKE ? ESCAPE '\\'") }
            }
    
            // The bound values follow the placeholder order: account, kind, then one pattern per
            // token in the order of the LIKE clauses.
            val parameters = listOf(account, kind) + tokens.map { SearchRules.pattern(it) }
    
            val total =
                readableDatabase.rawQuery(
                    "SELECT COUNT(*) FROM items WHERE $where",
                    parameters.toTypedArray()
                ).use {
                    it.moveToFirst()
                    it.getInt(0)
                }
    
            val requestedPage = pages[kind] ?: 0
            // The last valid page is (total-1)/30. With 65 rows a request for page 5 becomes 2.
            // With 0 rows, -1/30 truncates to 0, so the page is 0.
            val boundedPage = requestedPage.coerceIn(0, ((total - 1) / 30).coerceAtLeast(0))
    
            // A row whose normal equals the whole normalized query sorts first, then rows sort by
            // normal, and item_key breaks ties so paging stays stable. The extra value is appended
            // last because `normal=?` comes after every WHERE placeholder.
            val results =
                readableDatabase.rawQuery(
                    "SELECT item_key,id,name,image,extension,category FROM items WHERE $where " +
                            "ORDER BY CASE WHEN normal=? THEN 0 ELSE 1 END,normal,item_key " +
                            "LIMIT 30 OFFSET ${boundedPage * 30}",
                    (parameters + SearchRules.normalize(query)).toTypedArray(),
                ).use { cursor ->
                    buildList(30) {
                        while (cursor.moveToNext()) add(
                            SearchResult(
                                kind,
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                            )
                        )
                    }
                }
    
            SearchPage(kind, total, boundedPage, results)
        }
    }

    /**
     * Rebuilds every row of one kind for one account. `produce` receives a sink and calls it once
     * per record. When `valid` returns false, the InterruptedException skips
     * `setTransactionSuccessful`, so `endTransaction` rolls back and the old rows stay.
     */
    fun replace(
        account: String,
        kind: String,
        categories: List<LiveCategory>,
        produce: ((SearchRecord) -> Unit) -> Unit,
        retainOtherAccounts: Boolean = false,
        valid: () -> Boolean = { true },
    ) {
        CombinedSearchPages.changing(path, listOf("live", "movie", "series")) {
            val db = writableDatabase
            // A record whose category id is not in `categories` uses the raw id as its category
            // name.
            val categoriesById = categories.associateBy(LiveCategory::id)
            db.beginTransaction()
            try {
                db.delete("items", "account=? AND kind=?", arrayOf(account, kind))
                // Variant rows only come from live records, so only a live rebuild clears them.
                if (kind == "live") db.delete("variants", "account=?", arrayOf(account))
                // With OR IGNORE, a record that conflicts with an existing row is dropped instead
                // of failing the batch.
                val insert = db.compileStatement(
                    "INSERT OR IGNORE INTO items(account,kind,item_key,id,name,normal,image,extension,category,sport,added,updated,rating,presentation_base,presentation_year,presentation_ready,catalogue_language,live_country) " +
                            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                )
                val variant = db.compileStatement("INSERT OR IGNORE INTO variants VALUES(?,?,?,?,?,?)")
                // Right after an insert that succeeded, image is already non-empty and this
                // matches nothing. It only takes effect when the insert was ignored and the kept
                // row has no image: that row then gets this image and its presentation fields are
                // reset.
                val presentation = db.compileStatement(
                    "UPDATE items SET image=?,presentation_base='',presentation_year=0,presentation_ready=0 " +
                            "WHERE account=? AND kind=? AND item_key=? AND image=''"
                )
                try {
                    produce { record ->
                        if (!valid()) throw InterruptedException()
                        val categoryName = categoriesById[record.category]?.name ?: record.category
                        val name = if (kind == "live") SearchRules.liveName(categoryName, record.name) else record.name
                        val display = ChannelGrouping.categoryName(categoryName)
                        // Live rows key on normalized display category plus normalized name, so
                        // the same channel under several ids in one group shares a key. Other
                        // kinds key on the record id.
                        val key = if (kind == "live") {
                            SearchRules.normalize(display) + "/" + SearchRules.normalize(name)
                        } else record.id
                        // Each statement is reused for every record, so old bindings are cleared
                        // first.
                        insert.clearBindings()
                        // This binds columns 1-9. The category column holds the grouped display
                        // name, not the raw id.
                        listOf(
                            account,
                            kind,
                            key,
                            record.id,
                            name,
                            SearchRules.normalize(name),
                            record.image,
                            record.extension,
                            display
                        )
                            .forEachIndexed { index, value -> insert.bindString(index + 1, value) }
                        insert.bindLong(10, if (kind == "live" && ChannelGrouping.sports(categoryName)) 1 else 0)
                        insert.bindLong(11, record.added)
                        insert.bindLong(12, record.updated)
                        insert.bindDouble(13, record.rating)
                        // For live rows the hint is given the raw category name, and for other
                        // kinds it is given the image.
                        val hint = CatalogueIdentity.hint(
                            kind,
                            name,
                            if (kind == "live") categoryName else record.image,
                        )
                        insert.bindString(14, hint.base)
                        insert.bindLong(15, hint.year.toLong())
                        insert.bindLong(16, 1)
                        insert.bindString(17, CatalogueLanguage.detect(name, categoryName))
                        insert.bindString(
                            18,
                            if (kind == "live") {
                                // The country is taken from the raw record name first, then from
                                // the composed live name if that gives nothing.
                                LiveGuideRules.country(record.name, categoryName)
                                    .ifEmpty { LiveGuideRules.country(name, categoryName) }
                            } else {
                                ""
                            }
                        )
                        insert.executeInsert()
                        if (record.image.isNotEmpty()) {
                            presentation.clearBindings()
                            listOf(record.image, account, kind, key).forEachIndexed { index, value ->
                                presentation.bindString(index + 1, value)
                            }
                            presentation.executeUpdateDelete()
                        }
                        if (kind == "live") {
                            // Variants store the raw category id and a numeric quality next to the
                            // shared key, one row per source id.
                            val (familyName, quality) = SearchRules.variant(categoryName, record.name)
                            variant.clearBindings()
                            listOf(account, key, record.id, familyName, record.category).forEachIndexed { index, value ->
                                variant.bindString(index + 1, value)
                            }
                            variant.bindLong(6, quality.toLong())
                            variant.executeInsert()
                        }
                    }
                } finally {
                    // The statements are closed even when `produce` or `valid` throws.
                    insert.close()
                    variant.close()
                    presentation.close()
                }
                // A cancellation during the last record still aborts before anything is committed.
                if (!valid()) throw InterruptedException()
                // `fresh` reads this timestamp.
                db.execSQL("INSERT OR REPLACE INTO loaded VALUES(?,?,?)", arrayOf(account, kind, System.currentTimeMillis()))
                // Unless asked to keep them, rows of every other account are removed in the same
                // transaction.
                if (!retainOtherAccounts) listOf("items", "variants", "loaded").forEach {
                    db.delete(it, "account<>?", arrayOf(account))
                }
                // This runs inside the transaction, so it commits or rolls back together with the
                // rebuild.
                refreshPresentation(db)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // This runs only after the transaction has closed without an exception.
            identityDone(account, kind)
        }
    }

    /**
     * Lists every item of one kind alphabetically without any token filter. A kind outside the
     * three names throws IllegalArgumentException.
     */
    fun browse(account: String, kind: String, page: Int): SearchPage {
        require(kind in listOf("live", "movie", "series"))
        val parameters = arrayOf(account, kind)
        val filter = kindFilter(kind)
        val total = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM items WHERE account=? AND kind=?$filter",
            parameters,
        ).use {
            it.moveToFirst()
            it.getInt(0)
        }
        // The page is clamped the same way as in `query`, so an empty kind gives page 0.
        val boundedPage = page.coerceIn(
            0,
            ((total - 1) / 30).coerceAtLeast(0),
        )
        return SearchPage(
            kind,
            total,
            boundedPage,
            readableDatabase.rawQuery(
                "SELECT item_key,id,name,image,extension,category FROM items " +
                    "WHERE account=? AND kind=?$filter ORDER BY normal,item_key " +
                    "LIMIT 30 OFFSET ${boundedPage * 30}",
                parameters,
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            SearchResult(
                                kind,
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                            ),
                        )
                    }
                }
            },
        )
    }

    /**
     * Empties all six tables in one transaction and returns the writable database.
     */
    fun clear(): SQLiteDatabase = CombinedSearchPages.changing(path, listOf("live", "movie", "series")) {
        writableDatabase.apply {
            beginTransaction()
            try {
                delete("items", null, null)
                delete("variants", null, null)
                delete("loaded", null, null)
                delete("verified_facts", null, null)
                delete("catalogue_groups", null, null)
                delete("catalogue_dirty", null, null)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    // A cached kind is fresh for six hours after it was loaded.
    fun fresh(account: String, kind: String, now: Long = System.currentTimeMillis()) = readableDatabase.rawQuery(
        "SELECT time FROM loaded WHERE account=? AND kind=?",
        arrayOf(account, kind),
    ).use { cursor ->
        cursor.moveToFirst() && now - cursor.getLong(0) in 0 until 21_600_000L
    }

/*
 * Reads live-channel variants from a SQLite catalogue and pages search results over it. A
 * single-row lookup reads the variants table directly. A combined lookup first finds a row's
 * presentation_base in items, then gathers variants from every allowed provider sharing that base.
 * It interleaves them per provider, capped at 32. The page form does the same for up to 30 rows in
 * one UNION ALL query, inside CatalogueReadPriority.read and CataloguePerf timing, and can be
 * cancelled through a CancellationSignal.
 */

    /**
     * Returns at most 32 variants ordered by rank then id, and an empty list when none match. Only
     * three columns are read, so callers that need the provider set it themselves, as
     * combinedVariants does.
     */
    fun variants(account: String, key: String): List<ChannelVariant> = readableDatabase.rawQuery(
        "SELECT id,label,category FROM variants WHERE account=? AND item_key=? ORDER BY rank,id LIMIT 32",
        arrayOf(account, key)
    ).use {
        val out = mutableListOf<ChannelVariant>()
        while (it.moveToNext()) out += ChannelVariant(it.getString(0), it.getString(1), it.getString(2))
        out
    }

    /** Variants sharing this row's presentation base across the allowed providers. */
    fun combinedVariants(providers: List<String>, row: SearchResult): List<ChannelVariant> {
        val keys = ProviderLibraryRules.keys(providers)
        // No allowed provider keys means no provider may contribute, so there is nothing to
        // combine.
        if (keys.isEmpty()) return emptyList()
        val base = readableDatabase.rawQuery(
            "SELECT presentation_base FROM items WHERE account=? AND kind='live' AND item_key=?",
            arrayOf(row.providerKey, row.key)
        ).use { if (it.moveToFirst()) it.getString(0) else "" }
        // A missing item row or a blank base falls back to the row's own variants, stamped with
        // its provider key.
        if (base.isBlank()) return variants(row.providerKey, row.key).map { it.copy(providerKey = row.providerKey) }
        val placeholders = keys.joinToString(",") { "?" }
        val all = readableDatabase.rawQuery(
            "SELECT v.id,v.label,v.category,v.account FROM items i JOIN variants v ON i.account=v.account AND i.item_key=v.item_key " +
                "WHERE i.presentation_base=? AND i.kind='live' AND i.account IN($placeholders) " +
                "ORDER BY CASE WHEN i.account=? AND i.item_key=? THEN 0 ELSE 1 END,v.rank,i.account,v.id LIMIT 256",
            (listOf(base) + keys + row.providerKey + row.key).toTypedArray()
        ).use {
            val out = mutableListOf<ChannelVariant>()
            while (it.moveToNext()) out += ChannelVariant(it.getString(0), it.getString(1), it.getString(2), it.getString(3))
            out
        }
        // Duplicates are dropped by provider and id. groupBy keeps first-seen order, so the row's
        // own provider usually leads. Example: A has a1,a2,a3 and B has b1, which gives
        // a1,b1,a2,a3.
        val groups = all.distinctBy { "${it.providerKey}:${it.id}" }.groupBy { it.providerKey }.values.toList()
        // Round-robin across providers, keeping each provider's rank order, capped at 32.
        return buildList {
            for (index in 0 until 32) groups.forEach { if (size < 32) it.getOrNull(index)?.let(::add) }
        }
    }

    /** Variants for a page of live rows in a single query. */
    fun combinedVariantsPage(providers: List<String>, rows: List<SearchResult>, signal: CancellationSignal? = null): Map<String, List<ChannelVariant>> = CatalogueReadPriority.read(path) {
        CataloguePerf.measure("sql.variants.page") {
        // Violating either limit throws IllegalArgumentException before any query runs.
        require(rows.size <= 30 && rows.all { it.kind == "live" })
        val keys = ProviderLibraryRules.keys(providers)
        val unique = rows.distinctBy(::rowKey)
        // Every unique row gets an entry, empty by default, so callers can look up any row they
        // passed.
        val result = unique.associate { rowKey(it) to emptyList<ChannelVariant>() }.toMutableMap()
        if (keys.isEmpty() || unique.isEmpty()) return@measure result
        val parts = mutableListOf<String>()
        val args = mutableListOf<String>()
        unique.forEachIndexed { index, row ->
            if (row.providerKey !in keys) return@forEachIndexed
            val providerPlaceholders = keys.joinToString(",") { "?" }
            val proofBase = "SELECT presentation_base FROM items WHERE account=? AND kind='live' AND item_key=?"
            // Each row adds two subqueries tagged with its index as page_row. This one resolves
            // the base inline and is skipped when the base is blank.
            parts += "SELECT $index AS page_row,id,label,category,provider,preferred,rank FROM (" +
                "SELECT v.id,v.label,v.category,v.account AS provider,CASE WHEN i.account=? AND i.item_key=? THEN 0 ELSE 1 END AS preferred,v.rank " +
                "FROM items i INDEXED BY catalogue_base JOIN variants v ON i.account=v.account AND i.item_key=v.item_key " +
                "WHERE i.presentation_base=($proofBase) AND i.presentation_base<>'' AND i.kind='live' AND i.account IN($providerPlaceholders) " +
                "ORDER BY preferred,v.rank,i.account,v.id LIMIT 256)"
            // The order is the CASE pair, then the base-lookup pair, then the IN keys.
            args += listOf(row.providerKey, row.key, row.providerKey, row.key) + keys
            // Rows without a presentation base keep their own variants.
            parts += "SELECT $index AS page_row,id,label,category,provider,0 AS preferred,rank FROM (" +
                "SELECT id,label,category,account AS provider,rank FROM variants WHERE account=? AND item_key=? AND COALESCE(($proofBase),'')='' ORDER BY rank,id LIMIT 32)"
            args += listOf(row.providerKey, row.key, row.providerKey, row.key)
        }
        if (parts.isEmpty()) return@measure result
        val found = Array(unique.size) { mutableListOf<ChannelVariant>() }
        readableDatabase.rawQuery(
            parts.joinToString(" UNION ALL ") + " ORDER BY page_row,preferred,rank,provider,id",
            args.toTypedArray(),
            signal
        ).use {
            // Column 0 is page_row, which maps each result back to its row's bucket in found.
            while (it.moveToNext()) found[it.getInt(0)].add(ChannelVariant(it.getString(1), it.getString(2), it.getString(3), it.getString(4)))
        }
        unique.forEachIndexed { index, row ->
            val groups = found[index].distinctBy { "${it.providerKey}:${it.id}" }.groupBy { it.providerKey }.values.toList()
            // Same dedupe and round-robin interleave as combinedVariants, capped at 32 per row.
            result[rowKey(row)] = buildList { for (variant in 0 until 32) groups.forEach { if (size < 32) it.getOrNull(variant)?.let(::add) } }
        }
        result
        }
    }

    fun combined(
        providers: List<String>, scope: SearchScope, query: String,
        pages: Map<String, Int>, cancellation: CancellationSignal? = null,
        reusePages: Boolean = false,
        earlyRows: Boolean = false,
        progress: ((List<SearchPage>) -> Unit)? = null
    ): List<SearchPage> = CatalogueReadPriority.read(path) { combinedMeasured(providers, scope, query, pages, cancellation, progress, reusePages, earlyRows) }

    /**
     * The key always embeds "live", which matches the require above that restricts pages to live
     * rows.
     */
    private fun rowKey(row: SearchResult) = "${row.providerKey}:live:${row.id}"

/*
 * Runs one search across several result kinds and returns one 30-row page per kind, each with its
 * exact match count. For each kind, pageResult builds a shared WHERE clause and its arguments,
 * then reads the page from CombinedSearchPages or from rows and total. When the early-rows mode
 * applies, first pages are reported with count -1 and their totals are queued in deferredTotals.
 * Each queued total replaces its section in completePages after every kind has its rows. The
 * progress callback always receives a fresh copy of the pages finished so far.
 */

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
        readableDatabase.rawQuery(CatalogueReadSql.prepare(BoundedSearchSql.page(table, where, indexed = true)), values + values, cancellation).use { cursor ->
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
                        val finished = provisional.copy(total = total(kind, table, clause, values, merged, owner, cancellation, reusePages, evaluatedAt))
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

/*
 * Builds and runs SQL reads over a local catalogue of live channels, movies and series, which are
 * split by provider account, for search and browse screens. The public reads each turn a provider
 * list into account keys through ProviderLibraryRules.keys. combinedFilter then builds one shared
 * WHERE clause and its argument array, and counts and poster pages reuse it. Most reads go through
 * CatalogueReadPriority.read and CataloguePerf.measure, both keyed by the database path. Exact
 * counts can be cached in CombinedSearchPages for a short time.
 */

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

/*
 * Reads browse rows for a set of providers from SQLite, filtering, sorting and paging them by the
 * requested order. When a merged table exists for the kind, rows sharing a logical key fold into
 * one row per group that carries its provider count. For the first browse page of movies or
 * series, the row reader first tries a bounded probe query and falls back to the full query unless
 * the probe proves its page. combinedSnapshot counts matches, clamps the page, and assembles the
 * categories, the browse page and, outside live and sport scopes, the recent and rated lists.
 */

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
                val sql = BoundedSearchSql.page(table, where, indexed = true, browse = true, kind = kind)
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
            recent = if (guideless) emptyList()
            else combinedRows(providers, scope, "", "recent", 0, null, cancellation),
            rated = if (guideless) emptyList()
            else combinedRows(providers, scope, "", "rated", 0, null, cancellation),
            total = total,
            page = effectivePage,
            message = "",
        )
    }

    /**
     * Keeps only each candidate's result, preserving candidate order.
     */
    fun presentationMembers(providers: List<String>, item: SearchResult): List<SearchResult> =
        presentationCandidates(providers, item).map { it.result }

/*
 * Reads search candidates from a SQLite database opened at schema version 5.
 * presentationCandidates looks up the stored row for a movie or series and gathers the row ids of
 * related items. Items are related by a shared presentation base or, for "verified:" keys, by
 * fingerprint. It returns up to 48 matching rows across the allowed accounts, with any unexpired
 * verified facts attached. sportsCandidates runs a simpler token search over one account's live
 * items. Both methods only read and close their cursors through use.
 */

    fun presentationCandidates(providers: List<String>, item: SearchResult): List<SourceCandidate> {
        // With no account keys, or a kind other than movie or series, the item comes back alone
        // with a null identity. If the anchor row is missing, the result is an empty list instead.
        val accounts = ProviderLibraryRules.keys(providers).ifEmpty { return listOf(SourceCandidate(item, null)) }
        if (item.kind !in setOf("movie", "series")) return listOf(SourceCandidate(item, null))
        val table = mergedTable()
        val anchor = readableDatabase.rawQuery(
            "SELECT logical_key,presentation_base,source_rowid FROM $table WHERE account=? AND kind=? AND item_key=?",
            arrayOf(item.providerKey, item.kind, item.key)
        ).use { if (it.moveToFirst()) Triple(it.getString(0), it.getString(1), it.getLong(2)) else null } ?: return emptyList()
        val (logical, base, source) = anchor
        // Bind arguments are appended in the same order as the placeholders added to
        // basePredicate. The first ? is the anchor's own source rowid.
        val value = mutableListOf<String>(source.toString())
        // Row ids of the anchor itself, of items sharing its presentation base and, for verified keys, of fingerprint matches.
        val basePredicate = StringBuilder("SELECT ?")
        if (base.isNotEmpty()) {
            basePredicate.append(" UNION SELECT rowid FROM items WHERE presentation_base=?")
            value += base
        }
        if (logical.startsWith("verified:")) {
            val fingerprint = logical.removePrefix("verified:").substringBefore(':')
            basePredicate.append(
                " UNION SELECT x.rowid FROM catalogue_groups g JOIN items x ON x.presentation_base=g.base" +
                    " WHERE g.strong_fp=? UNION SELECT x.rowid FROM verified_facts f JOIN items x" +
                    " ON x.account=f.account AND x.kind=f.kind AND x.item_key=f.id" +
                    " WHERE f.kind=? AND f.fingerprint=?"
            )
            value += listOf(fingerprint, item.kind, fingerprint)
        }
        val now = System.currentTimeMillis()
        // The time bounds are inlined as literals rather than bound, so they do not shift the
        // order of the argument list.
        val facts = "(SELECT f.facts FROM verified_facts f WHERE ${boundItems()} AND f.checked BETWEEN ${now - FACT_TTL} AND $now)"
        val marks = accounts.joinToString(",") { "?" }
        // Argument order is the basePredicate values, then the accounts, kind and logical key. The
        // provider key and item key come last for ORDER BY, which puts the anchor row first.
        return readableDatabase.rawQuery(
            "SELECT i.item_key,i.id,i.name,i.image,i.extension,i.category,i.account,$facts,i.catalogue_language FROM $table i" +
                " WHERE i.source_rowid IN($basePredicate) AND i.account IN($marks) AND i.kind=? AND logical_key=?" +
                " ORDER BY CASE WHEN i.account=? AND i.item_key=? THEN 0 ELSE 1 END,i.account,i.name,i.id LIMIT 48",
            (value + accounts + item.kind + logical + item.providerKey + item.key).toTypedArray()
        ).use { cursor ->
            buildList {
                // Null or unparseable facts JSON yields a null identity through runCatching
                // instead of throwing.
                while (cursor.moveToNext()) add(SourceCandidate(SearchResult(item.kind, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)), runCatching { ContentIdentity.read(JSONObject(cursor.getString(7))) }.getOrNull(), cursor.getString(8)))
            }
        }
    }

    fun sportsCandidates(account: String, terms: List<String>): List<SearchResult> {
        // Tokens shorter than three characters after normalizing are dropped, duplicates are
        // removed and at most eight are kept. An empty result skips the query.
        val tokens = terms.map(SearchRules::normalize).filter { it.length>=3 }.distinct().take(8).ifEmpty { return emptyList() }
        // Each token gets its own LIKE clause with a backslash escape, joined by OR. The matching
        // argument comes from SearchRules.pattern in the same order.
        val filter = tokens.joinToString(" OR ") { "normal LIKE ? ESCAPE '\\'" }
        return readableDatabase.rawQuery(
            "SELECT item_key,id,name,image,extension,category FROM items WHERE account=? AND kind='live' AND ($filter) ORDER BY normal LIMIT 12",
            (listOf(account) + tokens.map(SearchRules::pattern)).toTypedArray()
        ).use { c -> buildList { while (c.moveToNext()) add(SearchResult("live", c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5))) } }
    }


    companion object {
        // This set lives in the companion, so every instance shares it. LinkedHashSet keeps paths
        // in insertion order.
        private val opened: MutableSet<String> = LinkedHashSet()
        /**
         * Records are buffered up to this count before a flush; 600 records flush at 250 and 500,
         * and the last 100 flush after produce returns.
         */
        private const val BATCH = 250
        /**
         * Expects columns account, kind, id, name, image, stored base, stored year and visible
         * flag. It stops at 512 changes, and because the key is account:kind:id a repeated item
         * overwrites its earlier entry. If valid() fails mid-scan, the entries gathered so far
         * stay in the map.
         */
        private fun prepareVisibleAliasesCollect(db: SQLiteDatabase, changes: LinkedHashMap<String, VisibleAlias>, valid: () -> Boolean, families: MutableSet<Pair<String, String>>, sql: String, arguments: Array<String>, discover: Boolean = false): Unit = db.rawQuery(sql, arguments).use { cursor ->
            while (cursor.moveToNext() && changes.size < 512) {
                if (!valid()) return
                val account = cursor.getString(0)
                val kind = cursor.getString(1)
                val id = cursor.getString(2)
                val name = cursor.getString(3)
                val image = cursor.getString(4)
                val hint = CatalogueIdentity.hint(kind, name, image)
                val visible = cursor.getInt(7) != 0
                if (hint.base == cursor.getString(5) && hint.year == cursor.getInt(6) && visible) continue
                changes["$account:$kind:$id"] = VisibleAlias(account, kind, id, name, image, hint)
                // Records each non-blank stored base, so rows that shared the old base can be
                // found later.
                if (discover && cursor.getString(5).isNotBlank()) families += kind to cursor.getString(5)
            }
        }

        /**
         * Writes all aliases in one transaction and sets changed only when at least one row was
         * really updated.
         */
        private fun prepareVisibleAliasesBatch(db: SQLiteDatabase, valid: () -> Boolean, changed: Ref.BooleanRef, aliases: List<VisibleAlias>): Unit {
            db.beginTransaction()
            try {
                if (!valid()) return
                var presentationChanged = false
                // Matching name and image skips rows edited since they were read. The final clause
                // skips rows that already match, so the update count reflects real changes.
                db.compileStatement("" +
                            "UPDATE items SET presentation_base=?,presentation_year=?,presentation_ready=1 " +
                            "WHERE account=? AND kind=? AND item_key=? AND name=? AND image=? " +
                            "AND (presentation_base<>? OR presentation_year<>? OR presentation_ready=0)").use { statement ->
                            aliases.forEach { alias ->
                        statement.clearBindings()
                        statement.bindString(1, alias.hint.base)
                        statement.bindLong(2, alias.hint.year.toLong())
                        arrayOf(alias.account, alias.kind, alias.id, alias.name, alias.image).forEachIndexed { index, value -> statement.bindString(index + 3, value) }
                        statement.bindString(8, alias.hint.base)
                        statement.bindLong(9, alias.hint.year.toLong())
                        if (statement.executeUpdateDelete() > 0) presentationChanged = true
                    }
                }
                // Returning here without setTransactionSuccessful makes endTransaction roll back
                // every update in the batch.
                if (!valid()) return
                if (presentationChanged) CataloguePresentation.refresh(db)
                db.setTransactionSuccessful()
                // The OR keeps a true left by an earlier batch.
                changed.element = changed.element || presentationChanged
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Maps the nine shared columns in order. Unparseable facts JSON gives a null identity
         * instead of an exception, and catalogue_language from column 7 is passed last.
         */
        private fun sourceCandidatesRead(kind: String, source: SearchDatabase, cursor: Cursor): SourceCandidate = SourceCandidate(
            SearchResult(kind, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6)),
            if (cursor.isNull(8)) null else runCatching { ContentIdentity.read(JSONObject(cursor.getString(8))) }.getOrNull(),
            cursor.getString(7))
    }
}
