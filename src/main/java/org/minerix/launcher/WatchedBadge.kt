/*
 * Builds a rounded, non-interactive label and pins it over a poster cell, and separately checks a
 * series' episode list against a set of completed ids.
 */
package org.minerix.launcher

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Watch-progress marker for tiles: the badge added to a poster cell, and the rule for when a series
 * counts as fully watched.
 */
object WatchedBadge {

    /**
     * Stamps the "Watched" badge in the top-end corner of one poster cell. Non-focusable and unread by
     * accessibility because it is a secondary state marker.
     */
    fun add(frame: FrameLayout) {
        val context = frame.context
        val badge = CinemaUi.label(context, "✓ Watched", 11f, true).apply {
            setTextColor(0xFFE3FFFF.toInt())
            // Padding, corner radius and margins all pass through TvUi.dp with the same context,
            // so the badge's sizes stay in one unit.
            setPadding(TvUi.dp(context, 6), TvUi.dp(context, 4), TvUi.dp(context, 6), TvUi.dp(context, 4))
            background = GradientDrawable().apply {
                setColor(0xEE123E4B.toInt())
                cornerRadius = TvUi.dp(context, 6).toFloat()
            }
            // The badge never takes focus, so focus moves between poster cells without stopping on
            // it.
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // The tag string lets other code find this view inside the frame, for example with
            // findViewWithTag.
            tag = "watched-badge"
        }
        // Added after the frame's existing children, the badge draws above them, and the margins
        // inset it from the top and right edges.
        frame.addView(
            badge,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END,
            ).apply { setMargins(0, TvUi.dp(context, 5), TvUi.dp(context, 5), 0) },
        )
    }

    /**
     * Whether every episode of [details] has been finished, given the set of completed episode ids. An
     * empty series is never reported as watched.
     */
    fun seriesComplete(details: SeriesDetails?, completed: Set<String>): Boolean =
        details != null && details.episodes.isNotEmpty() && details.episodes.all { it.item.id in completed }
}
