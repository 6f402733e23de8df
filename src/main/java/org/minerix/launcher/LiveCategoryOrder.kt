/*
 * Keeps, for each guide view, an ordered list of category keys and a subcategory (folder) layout
 * in shared preferences, and offers a dialog to edit both. `saved()` and `layout()` parse the two
 * stored values, and `ordered()` and `visible()` hand them to `LiveGuideCategories.ordered`.
 * `edit()` builds a mutable `draft` layout and `keys` list, and nested dialogs change them in
 * place. Each change is followed by `refresh()`, which rebuilds the labels. Nothing is written
 * until "Save layout" stores both values together, so cancelling discards every change.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.view.KeyEvent
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import org.json.JSONArray
import java.util.UUID

// Category order and subcategory layout, stored separately for each view (live or sports, per country).
class LiveCategoryOrder(private val context: Context, country: String, sports: Boolean) {
    /**
     * The file name is resolved through `ProfileStore.preferences`, and all views share it. Views
     * are kept apart only by the key suffix below.
     */
    private val prefs = context.getSharedPreferences(
        ProfileStore.preferences(context, "live_guide"), Context.MODE_PRIVATE
    )
    /**
     * An empty country maps to "all", so a live view with no country uses "live.all" and a sports
     * view for "DE" uses "sport.DE".
     */
    private val suffix = (if (sports) "sport." else "live.") + country.ifEmpty { "all" }
    /**
     * The order key and the folders key share one suffix, so each view's order and folders always
     * travel as a pair.
     */
    private val field = "category_order.$suffix"
    private val foldersField = "category_folders.$suffix"

    /**
     * A missing value parses as "[]". At most 500 entries are read, and later duplicates are
     * dropped. Any parse failure gives an empty list rather than an exception.
     */
    fun saved(): List<String> = runCatching {
        val array = JSONArray(prefs.getString(field, "[]"))
        (0 until array.length().coerceAtMost(500)).map { array.getString(it) }.distinct()
    }.getOrDefault(emptyList())

    /**
     * The layout is parsed again on every call, so each caller sees what was last saved.
     */
    private fun layout() =
        GuideCategoryLayout.read(prefs.getString(foldersField, "{}").orEmpty())

    /**
     * `ordered()` applies only the saved order. `visible()` first narrows to the entries whose
     * parent matches (main list by default) and then applies the same order.
     */
    fun ordered(groups: List<GuideCategory>) = LiveGuideCategories.ordered(groups, saved())
    fun visible(groups: List<GuideCategory>, parent: String = "") =
        LiveGuideCategories.ordered(layout().visible(groups, parent), saved())
    fun hasFolder(key: String) = layout().folders.any { it.key == key }

    fun edit(activity: Activity, defaults: List<GuideCategory>, selected: String?, changed: () -> Unit) {
        if (defaults.isEmpty()) {
            Toast.makeText(activity, "Load some guide categories first.", Toast.LENGTH_SHORT).show()
            return
        }

        // `draft` and `keys` are edited by every nested dialog and are only persisted by the
        // positive button.
        val draft = layout()
        // Folder keys sit in the same list as categories, so folders can be moved with the D-pad
        // like any entry.
        val keys = ordered(defaults + draft.folders).map { it.key }.toMutableList()
        val labels = mutableListOf<String>()
        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, labels)
        // A null or unknown `selected` gives -1, which becomes the first row.
        var position = keys.indexOf(selected).coerceAtLeast(0)
        // Tapping a row toggles `moving`, and while it is on the D-pad up and down keys move that
        // row.
        var moving = false
        // The `lateinit` is needed because the closures below refer to `dialog` before it is
        // built. `refresh()` therefore only runs from listeners that fire after creation.
        lateinit var dialog: AlertDialog

        fun refresh() {
            val names = (defaults + draft.folders).associate { it.key to it.name }
            labels.clear()
            labels += keys.map {
                // Example: a category "News" whose parent is a folder named "Sport" is shown as
                // "Sport › News".
                val parent = draft.folders.firstOrNull { folder -> folder.key == draft.parents[it] }
                // Folders get a marker, other entries show the folder they belong to
                val path = if (draft.folders.any { folder -> folder.key == it }) "▸ "
                else parent?.let { folder -> "${folder.name} › " }.orEmpty()
                "$path${names[it].orEmpty()}"
            }
            adapter.notifyDataSetChanged()
            // This clamps after deletions or a reset. An empty list keeps the position at 0.
            position = position.coerceIn(0, keys.lastIndex.coerceAtLeast(0))
            dialog.listView.setItemChecked(position, true)
            dialog.listView.setSelection(position)
        }

        fun editName(existing: GuideCategory? = null, selectedKeys: List<String> = emptyList()) {
            // The cap applies only to new folders, so renaming still works at 20.
            if (existing == null && draft.folders.size >= 20) {
                Toast.makeText(activity, "Maximum 20 subcategories per view.", Toast.LENGTH_LONG).show()
                return
            }
            val input = EditText(activity).apply {
                setSingleLine()
                setText(existing?.name.orEmpty())
                hint = "For example: My sports"
                filters = arrayOf(InputFilter.LengthFilter(40))
            }
            val nameDialog = AlertDialog.Builder(activity)
                .setTitle(if (existing == null) "New subcategory" else "Rename subcategory")
                .setView(input)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create()
            // The Save listener is replaced after show so that a failed check leaves the dialog
            // open. A listener set through the builder would always dismiss it.
            nameDialog.setOnShowListener {
                nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // Runs of whitespace collapse to one space, so "  My   sports " becomes "My
                    // sports".
                    val name = input.text.toString().replace(Regex("\\s+"), " ").trim()
                    // Names are compared through `LiveGuideCategories.key`, skipping the folder
                    // being renamed so that it may keep its own name.
                    val duplicate = draft.folders.any {
                        it.key != existing?.key && LiveGuideCategories.key(it.name) == LiveGuideCategories.key(name)
                    }
                    if (name.isEmpty() || duplicate) {
                        input.error = "Enter a unique subcategory name"; return@setOnClickListener
                    }
                    if (existing != null) {
                        // The index is valid because `existing` was taken from `draft.folders`.
                        val index = draft.folders.indexOfFirst { it.key == existing.key }
                        draft.folders[index] = existing.copy(name = name)
                    } else {
                        // The "@folder:" prefix plus a random UUID keeps folder keys apart from
                        // category keys. The new folder is appended at the end of `keys`.
                        val folder = GuideCategory("@folder:${UUID.randomUUID()}", name, emptyList(), true)
                        draft.folders += folder
                        keys += folder.key
                        // When called from the menu `selectedKeys` is empty, so the folder starts
                        // with no categories.
                        draft.assign(selectedKeys, folder.key)
                    }
                    moving = false
                    dialog.setTitle("Categories · OK to move · Options for groups")
                    refresh()
                    nameDialog.dismiss()
                }
            }
            nameDialog.show()
        }

        // An empty string as the target means the main list.
        fun chooseTarget(selectedKeys: List<String>) {
            // First entry is the main list, the last one creates a new subcategory
            val targets = listOf("Main categories") + draft.folders.map { it.name } + "New subcategory…"
            AlertDialog.Builder(activity)
                .setTitle(if (selectedKeys.size == 1) "Move category" else "Move ${selectedKeys.size} categories")
                .setItems(targets.toTypedArray()) { _, which ->
                    when (which) {
                        0 -> draft.assign(selectedKeys, "")
                        // The index 0 is tested first. With no folders the list has two entries,
                        // so index 1 still means "new". Middle indices map to folders shifted by
                        // one, for example which = 2 gives `folders[1]`.
                        targets.lastIndex -> editName(selectedKeys = selectedKeys)
                        else -> draft.assign(selectedKeys, draft.folders[which - 1].key)
                    }
                    // This also runs when the name dialog opens, before any folder exists.
                    // `editName` refreshes again once the folder is saved.
                    refresh()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        fun selectMultiple() {
            // Only default categories can be ticked, so folders cannot be nested. The rows follow
            // the current order in `keys`.
            val available = defaults.associateBy { it.key }
            val categories = keys.mapNotNull { available[it] }
            val fallback = keys.getOrNull(position)
            // The highlighted row starts ticked. If it is a folder, nothing is ticked.
            val checked = BooleanArray(categories.size) { categories[it].key == fallback }
            val names = categories.map {
                val folder = draft.folders.firstOrNull { parent -> parent.key == draft.parents[it.key] }
                folder?.let { parent -> "${parent.name} › " }.orEmpty() + it.name
            }.toTypedArray()
            lateinit var picker: AlertDialog
            // This is called only from listeners after show, because before that the dialog has no
            // buttons. It disables Move while nothing is ticked.
            fun ticked() {
                val count = checked.count { it }
                picker.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                    text = "Move selected ($count)"; isEnabled = count > 0
                }
                picker.getButton(AlertDialog.BUTTON_NEUTRAL).text =
                    if (checked.all { it }) "Clear ticks" else "Select all"
            }
            picker = AlertDialog.Builder(activity)
                .setTitle("Tick categories · OK to toggle")
                .setMultiChoiceItems(names, checked) { _, item, isChecked ->
                    checked[item] = isChecked; ticked()
                }
                .setPositiveButton("Move selected", null)
                .setNeutralButton("Select all", null)
                .setNegativeButton("Cancel", null)
                .create()
            picker.setOnShowListener {
                picker.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val selectedKeys = categories.filterIndexed { i, _ -> checked[i] }.map { it.key }
                    if (selectedKeys.isNotEmpty()) {
                        picker.dismiss()
                        chooseTarget(selectedKeys)
                    }                }
                picker.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    // If every row is ticked, all ticks are cleared; otherwise all are set. The
                    // list view is updated too, because changing the array alone does not redraw
                    // it.
                    val all = !checked.all { it }
                    checked.indices.forEach { item -> checked[item] = all; picker.listView.setItemChecked(item, all) }
                    ticked()
                }
                ticked()
                picker.listView.requestFocus()            }
            picker.show()
        }

        fun options() {
            // `selectedItemPosition` is the D-pad highlight, which can differ from the checked
            // row. -1 is ignored because it is not in `keys.indices`.
            dialog.listView.selectedItemPosition.takeIf { it in keys.indices }?.let { position = it }
            moving = false
            dialog.setTitle("Categories · OK to move · Options for groups")
            val current = keys.getOrNull(position)
            val selectedFolder = draft.folders.firstOrNull { it.key == current }
            // The `when` below matches on these exact strings, so the labels and the branches must
            // be changed together.
            val actions = if (selectedFolder != null) arrayOf(
                "Move multiple categories…", "Rename subcategory",
                "Delete subcategory (keep categories)", "New subcategory", "Restore default layout"
            ) else arrayOf(
                "Move to subcategory / main list", "Move multiple categories…",
                "New subcategory", "Restore default layout"
            )
            AlertDialog.Builder(activity).setTitle("Category options").setItems(actions) { _, which ->
                when (actions[which].toString()) {
                    "Move multiple categories…" -> selectMultiple()
                    "Rename subcategory" -> editName(selectedFolder)
                    "Delete subcategory (keep categories)" -> {
                        // Deleting a folder clears the parent link of its categories, so they
                        // return to the main list. The folder's key is also dropped from the
                        // order.
                        draft.folders.removeAll { it.key == current }
                        draft.parents.entries.removeAll { it.value == current }
                        current?.let { keys.remove(it) }
                        refresh()
                    }
                    "New subcategory" -> editName()
                    "Restore default layout" -> {
                        // Restoring changes only the draft, and the title says nothing is stored
                        // until Save.
                        draft.folders.clear()
                        draft.parents.clear()
                        keys.clear()
                        keys += defaults.map { it.key }
                        position = 0
                        refresh()
                        dialog.setTitle("Default layout · Save to apply")
                    }
                    else -> current?.let { chooseTarget(listOf(it)) }
                }
            }.setNegativeButton("Back", null).show()
        }

        // Each tap on a row toggles between choosing and moving that row.
        dialog = AlertDialog.Builder(activity)
            .setTitle("Categories · OK to move · Options for groups")
            .setSingleChoiceItems(adapter, position) { _, which ->
                position = which
                moving = !moving
                dialog.setTitle(if (moving) "Move ${labels[which]} · ↑↓ then OK" else "Organise categories")
            }
            .setPositiveButton("Save layout") { _, _ ->
                prefs.edit().putString(field, JSONArray(keys).toString()).putString(foldersField, draft.json()).apply()
                // The cloud notice comes after the write, so it reflects the saved layout.
                // `changed()` then lets the caller reload.
                CloudSync.guideChanged(context)
                changed()
            }
            .setNeutralButton("Options", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            val list = dialog.listView
            // Menu opens Options on key up but consumes both down and up events. Up and down are
            // consumed only while moving.
            list.setOnKeyListener { _, code, event -> when {
                code == KeyEvent.KEYCODE_MENU -> {
                    if (event.action == KeyEvent.ACTION_UP) options()
                    true
                }
                moving && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) -> {
                    // Acting on key down lets a held key move the row repeatedly. For example, up
                    // from position 3 asks `move` for position 2 and keeps the position it
                    // returns.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        position = LiveGuideCategories.move(
                            keys, position, position + if (code == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                        )
                        refresh()
                    }
                    true
                }
                else -> false } }
            // The Options listener is replaced after show so that pressing it does not dismiss the
            // main dialog.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { options() }
            // `labels` stays empty until this first refresh fills it.
            refresh()
            list.requestFocus()
            list.setSelection(position)
        }
        dialog.show()
    }
}
