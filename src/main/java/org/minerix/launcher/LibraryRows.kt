/*
 * Keeps, per library kind, which genre rows to show, stored as a JSON array of genre names in a
 * shared preferences file, where an empty string means no saved choice. save writes that value,
 * sections reads it to filter the genre sections built from live categories, and choose opens a
 * checkbox dialog whose buttons call save and then the changed callback.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

internal class LibraryRows(context: Context, private val kind: String) {
    init {
        // Kind becomes part of the preference key, so only these two values are allowed; anything
        // else throws IllegalArgumentException.
        require(kind == "movie" || kind == "series")
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        ProfileStore.preferences(context, "library_rows"),
        Context.MODE_PRIVATE
    )

    /**
     * Raw stored value, empty when nothing was saved or defaults were chosen.
     */
    val signature: String
        get() = prefs.getString("rows.$kind", "").orEmpty()

    fun save(names: List<String>?) {
        require(names == null || (
            names.size <= MovieGenres.names.size &&
                names.all { it in MovieGenres.names }
        ))
        // Null is stored as an empty string, but an empty list becomes "[]", which sections reads
        // as a selection with no rows; duplicates are dropped, so ["A","A"] is stored as ["A"].
        prefs.edit()
            .putString("rows.$kind", names?.distinct()?.let { JSONArray(it).toString() } ?: "")
            .apply()
    }

    fun sections(categories: List<LiveCategory>): List<MovieGenres.Section> {
        val available = MovieGenres.available(categories)
        val selected = runCatching {
            if (signature.isEmpty()) null else JSONArray(signature).let { array ->
                (0 until array.length()).map(array::getString).toSet()
            }
        }.getOrNull()
        // Without a saved (or readable) selection, show the first 8 rows.
        return if (selected == null) {
            available.take(8)
        } else {
            // Keeps the order of available, not the stored order.
            available.filter { it.name in selected }
        }
    }

    fun choose(activity: Activity, changed: () -> Unit = { activity.recreate() }): AlertDialog {
        val choices = MovieGenres.names
        val checked = if (signature.isEmpty()) {
            // With no saved choice every genre starts checked, and unreadable JSON falls back the
            // same way.
            choices.toMutableSet()
        } else {
            runCatching {
                JSONArray(signature).let { array ->
                    (0 until array.length()).map(array::getString).toMutableSet()
                }
            }.getOrElse { choices.toMutableSet() }
        }
        var edited = false
        return AlertDialog.Builder(activity)
            .setTitle(if (kind == "movie") "Movie genre rows" else "TV show genre rows")
            .setMultiChoiceItems(
                choices.toTypedArray<CharSequence>(),
                choices.map { it in checked }.toBooleanArray()
            ) { _, index, selected ->
                if (selected) checked += choices[index] else checked -= choices[index]
                edited = true
            }
            .setPositiveButton("Save") { _, _ ->
                if (edited) save(choices.filter { it in checked })
                changed()
            }
            .setNeutralButton("Use defaults") { _, _ ->
                save(null)
                changed()
            }
            .setNegativeButton("Cancel", null)
            .show()
            .also { it.listView.requestFocus() }
    }
}
