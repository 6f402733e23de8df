/*
 * Keeps per-account sync records and numeric metadata in a local SQLite database, keyed by account
 * and id. put writes or replaces a record after checking its size and, for new ids, a 2000-row
 * limit per account, then bumps an in-memory per-account counter when CloudRules.isProviderKind
 * accepts the kind. acknowledge clears the dirty flag only while the stored mutation still
 * matches. rows and find read records back and parse the cipher column as JSON, and providerStamp
 * digests provider and playlist records into a hex string.
 */
package org.minerix.launcher

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong

class CloudDatabase(context: Context) : SQLiteOpenHelper(
    context,
    "cloud-continuity.db",
    null,
    1
), Closeable {
    data class Row(
        val id: String,
        val kind: String,
        val cipher: JSONObject,
        val version: Long,
        val mutation: String,
        val dirty: Boolean
    )

    // Hashes every provider/playlist id and cipher, each prefixed with its byte length.
    fun providerStamp(account: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        readableDatabase.rawQuery(
            "SELECT id,cipher FROM records WHERE account=? AND kind IN ('provider','playlist') ORDER BY id",
            arrayOf(account)
        ).use {
            // repeat(2) feeds column 0 (id) and then column 1 (cipher) of each row, and ORDER BY
            // id makes the digest independent of storage order.
            while (it.moveToNext()) repeat(2) { index ->
                val value = it.getString(index).toByteArray(Charsets.UTF_8)
                // The length and zero-byte separator keep value boundaries unambiguous, so id "ab"
                // with cipher "c" hashes differently from "a" with "bc".
                digest.update(value.size.toString().toByteArray(Charsets.UTF_8))
                digest.update(0.toByte())
                digest.update(value)
            }
        }
        /**
         * Each digest byte becomes two lowercase hex digits, giving a 64-character string.
         */
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    override fun close() {
        super.close()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE records(account TEXT NOT NULL,id TEXT NOT NULL,kind TEXT NOT NULL,cipher TEXT NOT NULL,version INTEGER NOT NULL,mutation TEXT NOT NULL,dirty INTEGER NOT NULL,PRIMARY KEY(account,id))")
        db.execSQL("CREATE TABLE metadata(account TEXT NOT NULL,key TEXT NOT NULL,value INTEGER NOT NULL,PRIMARY KEY(account,key))")
    }

    /**
     * Opening a database whose version differs from 1 throws here instead of migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Unit =
        error("Unsupported cloud database migration")

    /**
     * A key with no stored row reads as 0.
     */
    fun number(account: String, key: String) = readableDatabase.rawQuery(
        "SELECT value FROM metadata WHERE account=? AND key=?",
        arrayOf(account, key)
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * INSERT OR REPLACE overwrites any earlier value for the same account and key.
     */
    fun number(account: String, key: String, value: Long) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO metadata(account,key,value) VALUES(?,?,?)",
            arrayOf<Any>(account, key, value)
        )
    }

    /**
     * Only account is bound as a parameter, and the filters are fixed text. The query returns at
     * most 2000 rows, in whatever order SQLite yields them, because it has no ORDER BY.
     */
    fun rows(
        account: String,
        dirtyOnly: Boolean = false,
        providersOnly: Boolean = false
    ) = readableDatabase.rawQuery(
        "SELECT id,kind,cipher,version,mutation,dirty FROM records WHERE account=?${if (dirtyOnly) " AND dirty=1" else ""}${if (providersOnly) " AND kind IN ('provider','playlist')" else ""} LIMIT 2000",
        arrayOf(account)
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(
                Row(
                    cursor.getString(0),
                    cursor.getString(1),
                    JSONObject(cursor.getString(2)),
                    cursor.getLong(3),
                    cursor.getString(4),
                    cursor.getInt(5) == 1
                )
            )
        }
    }

    fun find(account: String, id: String) = readableDatabase.rawQuery(
        "SELECT id,kind,cipher,version,mutation,dirty FROM records WHERE account=? AND id=?",
        arrayOf(account, id)
    ).use {
        // Returns null when the account has no record with this id.
        if (!it.moveToFirst()) null else Row(
            it.getString(0),
            it.getString(1),
            JSONObject(it.getString(2)),
            it.getLong(3),
            it.getString(4),
            it.getInt(5) == 1
        )
    }

    fun put(account: String, row: Row) {
        // require throws IllegalArgumentException when the serialized cipher is longer than 12,000
        // characters.
        require(row.cipher.toString().length <= 12_000)
        // The count limit applies only to new ids, so replacing an existing id still succeeds at
        // 2000 rows. When the limit is reached, check throws IllegalStateException with this
        // message.
        if (find(account, row.id) == null) check(readableDatabase.rawQuery("SELECT COUNT(*) FROM records WHERE account=?",arrayOf(account)).use{it.moveToFirst();it.getInt(0)}<2000) { "Local sync queue is full. Local history is still available." }
        // CONFLICT_REPLACE on the primary key (account,id) replaces the whole existing record.
        writableDatabase.insertWithOnConflict(
            "records",
            null,
            ContentValues().apply {
                put("account", account)
                put("id", row.id)
                put("kind", row.kind)
                put("cipher", row.cipher.toString())
                put("version", row.version)
                put("mutation", row.mutation)
                put("dirty", if (row.dirty) 1 else 0)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
        // The counter lives in the companion object, so every instance in the process shares it.
        // Callers can compare providerVersion values to detect provider writes without querying.
        if (CloudRules.isProviderKind(row.kind)) providerVersions.getOrPut(account) { AtomicLong() }.incrementAndGet()
    }

    fun acknowledge(account: String, id: String, mutation: String) {
        // A newer put with a different mutation leaves the record dirty.
        writableDatabase.execSQL(
            "UPDATE records SET dirty=0 WHERE account=? AND id=? AND mutation=?",
            arrayOf<Any>(account, id, mutation)
        )
    }

    companion object {
        /**
         * The counters exist only in memory, so providerVersion returns 0 for every account after
         * the process restarts.
         */
        private val providerVersions = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicLong>()
        fun providerVersion(account: String) = providerVersions[account]?.get() ?: 0L
    }
}
