/*
 * The Watch Together catalogue browser: a dialog over MirrorCatalogue rows, on the TV itself or on
 * a joined phone. It asks source for {kind, page, query} (30 rows a page) or, inside a show, for
 * {kind: "episodes", series, page}; source answers on its own thread, and only the answer to the
 * latest request is shown. A show opens its episodes; any other row goes to select and closes the
 * dialog.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

object MirrorBrowse {
    /**
     * Builds the dialog, shows it, then makes the first load. source gets each request and a
     * callback it may call from any thread. select gets the chosen row's token after the dialog is
     * dismissed.
     */
    fun show(activity: Activity, source: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit, select: (String) -> Unit) {
        fun dp(value: Int) = TvUi.dp(activity, value)
        // State shared by load and every button handler. series holds the token of the open show,
        // or is empty when none is open. page is zero-based, and request counts loads so that
        // stale answers can be recognised.
        var kind = "movie"; var page = 0; var series = ""; var showName = ""; var total = 0; var request = 0
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        val kinds = LinearLayout(activity)
        val query = EditText(activity).apply {
            hint = "Search this section"; setSingleLine(); imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        val status = TvUi.label(activity, "Loading…", 15f)
        val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val paging = LinearLayout(activity)
        val dialog = AlertDialog.Builder(activity).setTitle("Browse Live TV, Movies & Shows").setView(root)
            .setNegativeButton("Close", null).create()

        fun load() {
            // Each load takes a new number. An answer whose number no longer equals request has
            // been superseded by a later load and is dropped.
            val wanted = ++request
            status.text = "Loading…"
            // Inside a show, the section kind and the query are not sent. A query is trimmed and
            // cut to 100 characters.
            val data = if (series.isNotEmpty()) JSONObject().put("kind", "episodes").put("series", series).put("page", page)
                else JSONObject().put("kind", kind).put("page", page).put("query", query.text.toString().trim().take(100))
            source(data) { result ->
                activity.runOnUiThread {
                    // Also drops answers that arrive after the dialog has been closed.
                    if (wanted != request || !dialog.isShowing) return@runOnUiThread
                    rows.removeAllViews(); paging.removeAllViews()
                    result.onFailure { status.text = "The catalogue is unavailable. Close Browse and try again." }.onSuccess { answer ->
                        total = answer.optInt("total"); page = answer.optInt("page")
                        val list = answer.optJSONArray("rows")
                        // Ceiling of total over 30, with at least one page: a total of 61 gives
                        // (61+29)/30 = 3 pages, and a total of 0 gives 1.
                        val pages = ((total + 29) / 30).coerceAtLeast(1)
                        // The status shows the show name (inside a show), the count line and any
                        // message from the source, with blank lines left out.
                        status.text = listOf(if (series.isNotEmpty()) showName else "", if (total == 0) "Nothing found." else "Page ${page + 1} of $pages · $total titles",
                            answer.optString("message")).filter(String::isNotBlank).joinToString("\n")
                        for (index in 0 until (list?.length() ?: 0)) {
                            // The loop runs zero times when rows is missing, so list is non-null
                            // here.
                            val row = list!!.getJSONObject(index)
                            val token = row.getString("token")
                            rows.addView(TvUi.button(activity, row.optString("name")) {
                                // A series row opens its episodes from page 0 instead of selecting
                                // it.
                                if (row.optString("kind") == "series") { series = token; showName = row.optString("name"); page = 0; load() }
                                else { dialog.dismiss(); select(token) }
                            }.apply { textSize = 16f }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
                        }
                        if (series.isNotEmpty()) paging.addView(TvUi.button(activity, "‹ Shows") { series = ""; page = 0; load() })
                        // Previous appears only after the first page, and Next only while page + 1
                        // < pages. For example, page index 1 of 3 shows both.
                        if (page > 0) paging.addView(TvUi.button(activity, "Previous") { page--; load() })
                        if (page + 1 < pages) paging.addView(TvUi.button(activity, "Next") { page++; load() })
                    }
                }
            }
        }

        // Switching section leaves any open show and restarts at page 0, but keeps the query text.
        listOf("live" to "Live TV", "movie" to "Movies", "series" to "Shows").forEach { (value, label) ->
            kinds.addView(TvUi.button(activity, label) { kind = value; series = ""; page = 0; load() },
                LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(6) })
        }
        query.setOnEditorActionListener { _, action, event ->
            val search = action == EditorInfo.IME_ACTION_SEARCH || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            if (search) { series = ""; page = 0; load() }
            search
        }
        root.addView(kinds)
        root.addView(query, LinearLayout.LayoutParams(-1, -2))
        root.addView(status)
        root.addView(ScrollView(activity).apply { addView(rows) }, LinearLayout.LayoutParams(-1, dp(320)))
        root.addView(paging)
        // Shown before the first load, so isShowing is already true when the first answer arrives
        // and it is not dropped.
        dialog.show()
        load()
    }
}
