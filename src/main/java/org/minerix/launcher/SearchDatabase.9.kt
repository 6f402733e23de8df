/*
 * Reads live-channel variants from a SQLite catalogue and pages search results over it. A
 * single-row lookup reads the variants table directly. A combined lookup first finds a row's
 * presentation_base in items, then gathers variants from every allowed provider sharing that base.
 * It interleaves them per provider, capped at 32. The page form does the same for up to 30 rows in
 * one UNION ALL query, inside CatalogueReadPriority.read and CataloguePerf timing, and can be
 * cancelled through a CancellationSignal.
 */
package org.minerix.launcher

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import java.io.Closeable

class SearchDatabase(
    context: Context,
    private val path: String
) : SQLiteOpenHelper(context, path, null, 1), Closeable {
    private class Owner(
        val query: String,
        val account: String,
        val key: String,
        val token: SourceQualifiedCatalogueToken
    )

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
}
