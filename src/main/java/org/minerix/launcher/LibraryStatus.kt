/*
 * Moves status TextViews into a hidden holder inside a column, adds a Library Status button after
 * them, and shows their combined text in a dialog that updates while it is open. footer moves the
 * views and adds the button, and listFooter builds such a column as a ListView footer.
 * contentAdapter then gives back the list's own adapter once the footer has wrapped it.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.HeaderViewListAdapter
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

internal object LibraryStatus {
    /**
     * Adding a footer makes ListView wrap its adapter in a HeaderViewListAdapter, so this unwraps
     * it or returns the adapter as is.
     */
    fun contentAdapter(list: ListView): ListAdapter =
        (list.adapter as? HeaderViewListAdapter)?.wrappedAdapter ?: list.adapter

    fun listFooter(activity: Activity, list: ListView, vararg sources: TextView) {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        footer(activity, content, *sources)
        list.addFooterView(content, null, true)
    }

    /**
     * Trimmed, non-blank, distinct texts are joined by blank lines, so sources reading "Syncing",
     * " " and "Syncing" give just "Syncing", and all-blank sources give the fallback text.
     */
    private fun showMessage(sources: Array<out TextView>) = sources
        .map { it.text.toString().trim() }
        .filter(String::isNotEmpty)
        .distinct()
        .joinToString("\n\n")
        .ifBlank { "Your library is ready. No background update is currently reported." }

    fun show(activity: Activity, vararg sources: TextView) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Library Status")
            .setMessage(showMessage(sources))
            .setPositiveButton("Close", null)
            .create()
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (dialog.isShowing) dialog.setMessage(showMessage(sources))
            }

            override fun afterTextChanged(s: Editable?) = Unit
        }
        // Listeners are removed on dismiss so the TextViews stop updating a closed dialog.
        dialog.setOnDismissListener {
            sources.forEach { source -> source.removeTextChangedListener(watcher) }
        }
        dialog.show()
        // Listeners are attached only after show, and onTextChanged still checks isShowing before
        // it rewrites the message.
        sources.forEach { source -> source.addTextChangedListener(watcher) }
    }

    fun footer(activity: Activity, column: LinearLayout, vararg sources: TextView) {
        column.addView(
            LinearLayout(activity).apply {
                visibility = View.GONE
                tag = "library-status-data"
                sources.forEach { source ->
                    (source.parent as? ViewGroup)?.removeView(source)
                    addView(source)
                }
            },
            LinearLayout.LayoutParams(0, 0)
        )
        val button = CinemaUi.button(activity, "Library Status") {
            show(activity, *sources)
        }.apply { tag = "library-status-button" }
        column.addView(
            button,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TvUi.dp(activity, 38)).apply {
                topMargin = TvUi.dp(activity, 12)
                bottomMargin = TvUi.dp(activity, 8)
            }
        )
        // Keep the status button as the last child whenever views are added.
        column.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                // The button is only moved when it still belongs to this column and another child
                // now follows it.
                if (button.parent === column && column.indexOfChild(button) != column.childCount - 1) {
                    column.bringChildToFront(button)
                    column.requestLayout()
                }
            }

            override fun onChildViewRemoved(parent: View?, child: View?) = Unit
        })
    }
}
