/*
 * Keeps a per-profile live TV country choice in shared preferences and applies it in three ways:
 * as a test on a channel's detected country, as a clause appended to SQL over items, and as a
 * picker dialog. selected is the only reader, so every path sees the same normalised value. The
 * sentinel "unknown" stands for channels whose detected country is empty. migrate adds and
 * backfills the live_country column, and sql() depends on that column.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase

internal class LiveCountryFilter(
    private val context: Context,
    profileId: String? = null
) {
    /**
     * A given profileId picks a file named by ProfileRules; otherwise ProfileStore chooses the
     * preferences name.
     */
    private val prefs = context.getSharedPreferences(
        profileId?.let { ProfileRules.file("live_guide", it) }
            ?: ProfileStore.preferences(context, "live_guide"),
        Context.MODE_PRIVATE
    )

    /**
     * A stored value that is missing or not a key of LiveGuideRules.countries reads as empty,
     * which every caller treats as no filter.
     */
    val selected: String get() =
        prefs.getString("country", "")
            ?.takeIf { it in LiveGuideRules.countries }
            .orEmpty()

    val label: String get() =
        "Country: ${if (selected.isEmpty()) "All" else LiveGuideRules.short(selected)}"

    fun accepts(name: String, category: String = ""): Boolean =
        acceptsDetected(LiveGuideRules.country(name, category))

    /**
     * An empty selection accepts all. "unknown" matches only an empty detected country. Any other
     * selection needs an exact match: with "gb" selected, "gb" passes and "" fails.
     */
    fun acceptsDetected(country: String): Boolean {
        val selected = this.selected
        return selected.isEmpty() || country == if (selected == "unknown") "" else selected
    }

    fun choose(activity: Activity, available: List<String>, changed: () -> Unit) {
        // Empty detected codes become "unknown" so they line up with that key.
        val detected = available.map { it.ifEmpty { "unknown" } }.toSet()
        // Options keep the key order of LiveGuideRules.countries, restricted to detected
        // countries, the current choice and gb, us and pk. "" (all countries) always comes first.
        val values = listOf("") + LiveGuideRules.countries.keys.filter {
            it in detected || it == selected || it in setOf("gb", "us", "pk")
        }
        val labels = values.map {
            when {
                it.isEmpty() -> "All countries"
                // These two keys show only their full name, without a short code.
                it in setOf("unknown", "multi") -> LiveGuideRules.countries.getValue(it)
                else -> "${LiveGuideRules.short(it)} · ${LiveGuideRules.countries.getValue(it)}"
            }
        }
        AlertDialog.Builder(activity)
            .setTitle("Live TV country")
            .setSingleChoiceItems(labels.toTypedArray(), values.indexOf(selected)) { dialog, which ->
                if (values[which] != selected) {
                    // Only a real change saves, syncs and calls back. Tapping the current row just
                    // closes the dialog.
                    prefs.edit().putString("country", values[which]).apply()
                    dialog.dismiss()
                    CloudSync.guideChanged(context)
                    changed()
                } else dialog.dismiss()
            }
            .setNegativeButton("Back", null)
            .show()
            .listView
            .requestFocus()
    }

    /**
     * Non-live rows always pass. With "unknown" selected, the clause becomes live_country='',
     * matching rows whose migration found no country.
     */
    fun sql(): String = selected.takeIf { it.isNotEmpty() }?.let {
        val value = if (it == "unknown") "" else it
        " AND (kind<>'live' OR live_country='$value')"
    }.orEmpty()

    companion object {
        // SQLite rejects adding an existing column, so this must run once per database.
        fun migrate(db: SQLiteDatabase) {
            db.execSQL("ALTER TABLE items ADD COLUMN live_country TEXT NOT NULL DEFAULT ''")
            var last = 0L
            // Pages by rowid in batches of 250, each starting after the last rowid seen. This
            // keeps each cursor small and never rereads rows.
            while (true) {
                val rows = db.rawQuery(
                    "SELECT rowid,name,category FROM items WHERE kind='live' AND rowid>? ORDER BY rowid LIMIT 250",
                    arrayOf(last.toString())
                ).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) add(Triple(cursor.getLong(0), cursor.getString(1), cursor.getString(2).orEmpty()))
                    }
                }
                if (rows.isEmpty()) return
                val statement = db.compileStatement("UPDATE items SET live_country=? WHERE rowid=?")
                statement.use {
                    rows.forEach { row ->
                        val country = LiveGuideRules.country(row.second, row.third)
                        // Rows with no detected country keep the column default ''.
                        if (country.isNotEmpty()) {
                            it.clearBindings()
                            it.bindString(1, country)
                            it.bindLong(2, row.first)
                            it.executeUpdateDelete()
                        }
                    }
                }
                // Moves past this batch. The loop ends when a query returns no rows.
                last = rows.last().first
            }
        }
    }
}
