/*
 * Keeps the catalogue language filter in shared preferences, using a per-profile file when a
 * profile id is given. It exposes the filter as a label, a match test and an SQL fragment, and
 * offers a dialog to change it. The include-unlabelled flag is stored per language under
 * "unlabelled.<code>", so each language keeps its own setting. The companion adds a
 * catalogue_language column and fills it in batches, so queries can filter on a stored detected
 * language.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class LanguageFilter(private val context: Context, profileId: String? = null) {
    private val prefs = context.getSharedPreferences(
        profileId?.let { ProfileRules.file("catalogue_language", it) }
            ?: ProfileStore.preferences(context, "catalogue_language"),
        Context.MODE_PRIVATE
    )

    /**
     * A stored code that is not a key of CatalogueLanguage.names reads as empty, which means no
     * filter.
     */
    val selected: String
        get() = prefs.getString("selected", "").orEmpty().takeIf { it in CatalogueLanguage.names }.orEmpty()

    val includeUnknown: Boolean
        get() = prefs.getBoolean("unlabelled.$selected", false)

    val detail: String
        get() = when {
            selected.isEmpty() -> "All catalogue content"
            includeUnknown -> "Including unlabelled titles"
            else -> "Matched labels only"
        }

    val label: String
        get() = "Language: ${CatalogueLanguage.names[selected] ?: "All"}"

    /**
     * Two signatures differ whenever either the language or the unlabelled flag differs.
     */
    val signature: String
        get() = "$selected:$includeUnknown"

    fun accepts(title: String, category: String = ""): Boolean =
        CatalogueLanguage.matches(CatalogueLanguage.detect(title, category), selected, includeUnknown)

    fun acceptsDetected(language: String): Boolean = CatalogueLanguage.matches(language, selected, includeUnknown)

    fun sql(): String = CatalogueLanguage.sql(selected, includeUnknown)

    fun choose(activity: Activity, changed: () -> Unit) {
        // Index zero is the empty "All languages" entry; both lists come from the same map, so
        // index i in labels names code i.
        val codes = listOf("") + CatalogueLanguage.names.keys
        val labels = listOf("All languages") + CatalogueLanguage.names.values
        var next = selected
        var unknown = includeUnknown
        val dialog = AlertDialog.Builder(activity)
            .setTitle("IPTV language · provider labels")
            .setSingleChoiceItems(labels.toTypedArray(), codes.indexOf(selected)) { choice, index ->
                val code = codes[index]
                // Moving to another language loads that language's saved flag, and reselecting the
                // same one keeps the pending toggle.
                if (code != next) unknown = prefs.getBoolean("unlabelled.$code", false)
                next = code
                // Any pick closes the dialog, and the dismiss listener saves it.
                choice.dismiss()
            }
            .setNeutralButton(if (unknown) "Unlabelled: shown" else "Unlabelled: hidden", null)
            .setNegativeButton("Back", null)
            .create()
        dialog.setOnDismissListener {
            // Runs on every close, Back included, so a toggled flag is saved even without picking;
            // nothing is written or announced if both values are unchanged.
            if (next != selected || unknown != includeUnknown) {
                prefs.edit().putString("selected", next).putBoolean("unlabelled.$next", unknown).apply()
                CloudSync.guideChanged(context)
                changed()
            }
        }
        dialog.show()
        dialog.listView.requestFocus()
        // The toggle is disabled when the filter is All, since the flag only matters with a
        // language selected.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = selected.isNotEmpty()
        // Replacing the listener after show keeps a neutral click from closing the dialog; it only
        // flips the pending flag.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            unknown = !unknown
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text =
                if (unknown) "Unlabelled: shown" else "Unlabelled: hidden"
        }
    }

    companion object {
        fun migrate(db: SQLiteDatabase, table: String) {
            // The table name goes into SQL text unbound, so only these two tables are accepted.
            require(table in setOf("items", "shows"))
            // Existing rows start with an empty language until the backfill sets them.
            db.execSQL("ALTER TABLE $table ADD COLUMN catalogue_language TEXT NOT NULL DEFAULT ''")
            backfill(db, table)
        }

        // Re-detects the language of rows in rowid batches of 250 and writes only changed values;
        // with newSeparatorsOnly, just rows with separator glyphs or MULTI/DUAL prefixes are visited.
        fun backfill(db: SQLiteDatabase, table: String, newSeparatorsOnly: Boolean = false) {
            require(table in setOf("items", "shows"))
            var after = 0L
            while (true) {
                data class Row(val id: Long, val name: String, val category: String, val language: String)
                val extra = if (newSeparatorsOnly) " AND (name GLOB ? OR category GLOB ? OR upper(name) LIKE 'MULTI %' OR upper(name) LIKE 'DUAL %' OR upper(category) LIKE 'MULTI %' OR upper(category) LIKE 'DUAL %')" else ""
                val args = if (newSeparatorsOnly)
                    // Argument order follows the placeholders: the rowid bound, then the name
                    // pattern, then the category pattern.
                    arrayOf(after.toString(), "*[¦│┃▏▎▍▌▕｜]*", "*[¦│┃▏▎▍▌▕｜]*")
                else arrayOf(after.toString())
                val batch = db.rawQuery(
                    "SELECT rowid,name,category,catalogue_language FROM $table WHERE rowid>?$extra ORDER BY rowid LIMIT 250",
                    args
                ).use { c ->
                    buildList {
                        // A null category or language is read as an empty string.
                        while (c.moveToNext()) add(
                            Row(
                                c.getLong(0), c.getString(1), c.getString(2).orEmpty(), c.getString(3).orEmpty()
                            )
                        )
                    }
                }
                if (batch.isEmpty()) return
                db.compileStatement(
                    "UPDATE $table SET catalogue_language=? WHERE rowid=?"
                ).use { statement ->
                    batch.forEach { row ->
                        val detected = CatalogueLanguage.detect(row.name, row.category)
                        // Rows whose stored value already matches are skipped, so a rerun writes
                        // only real changes.
                        if (detected != row.language) {
                            statement.clearBindings()
                            statement.bindString(1, detected)
                            statement.bindLong(2, row.id)
                            statement.executeUpdateDelete()
                        }
                    }
                }
                // Paging by last rowid: a batch ending at rowid 250 makes the next query ask for
                // rowid greater than 250, so no row is visited twice.
                after = batch.last().id
            }
        }
    }
}
