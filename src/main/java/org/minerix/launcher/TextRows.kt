/*
 * Backs an adapter view with a fixed list of labels, one TextView row per entry, using the
 * position as the item ID.
 */
package org.minerix.launcher

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class TextRows(private val context: Context, private val labels: List<String>) : BaseAdapter() {
    override fun getCount(): Int = labels.size
    override fun getItem(position: Int): String = labels[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
        // A recycled view is reused only if it is a TextView; otherwise a new row is built that is
        // at least 48dp high and shows at most two lines, ellipsized at the end.
        val text = recycled as? TextView
            ?: TvUi.label(context, "", 16f).apply {
                minHeight = TvUi.dp(context, 48)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(TvUi.dp(context, 10), 0, TvUi.dp(context, 8), 0)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
        text.text = labels[position]
        return text
    }
}
