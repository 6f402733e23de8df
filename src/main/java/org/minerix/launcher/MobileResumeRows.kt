/*
 * Builds horizontally scrolling resume shelves. add puts a heading and a scroll viewport into a
 * vertical body, and appendCards fills the inner row with poster cards in batches. Cards are built
 * lazily: a screenful first, then three more each time the user scrolls near the end. The row's
 * child count doubles as the index of the next entry to build, so the row must hold nothing but
 * these cards.
 */
package org.minerix.launcher

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlin.math.min

object MobileResumeRows {
    /**
     * One resume card. Position and duration only matter as a ratio, so any unit works if both use
     * it. open runs when the card is tapped.
     */
    data class Entry(
        val key: String,
        val title: String,
        val detail: String,
        val image: String,
        val kind: String,
        val position: Long,
        val duration: Long,
        val open: () -> Unit,
    )

    /**
     * An empty list adds nothing, not even the heading. safeImage transforms each image string
     * before it reaches loader, and with a null loader cards show only the kind symbol.
     */
    fun add(body: LinearLayout, title: String, entries: List<Entry>, loader: PosterLoader?, safeImage: (String) -> String) {
        if (entries.isEmpty()) return
        val context = body.context
        body.addView(MobileUi.text(context, title, 21f))
        val viewport = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            isFocusable = false
            tag = "resume-shelf:$title"
        }
        val row = LinearLayout(context)
        viewport.addView(row)
        body.addView(viewport, LinearLayout.LayoutParams(-1, dp(context, 240)))
        /**
         * At most ten entries ever become cards, and the scroll listener compares against this
         * capped list. For a 411dp-wide screen the first batch is 411/152 = 2, plus 1, so 3 cards;
         * at 1000dp it is 6 + 1 = 7.
         */
        val bounded = entries.take(10)
        // First batch: as many cards as fit the screen width, between 3 and 7
        appendCards(
            bounded, row, context, loader, safeImage,
            ((context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density / 152).toInt() + 1).coerceIn(3, 7),
        )
        /**
         * When the visible right edge comes within 160dp of the row's end and entries remain,
         * three more cards are appended. Repeated scroll events keep adding batches until every
         * bounded entry is shown.
         */
        viewport.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            if (scrollX + viewport.width >= row.width - dp(context, 160) && row.childCount < bounded.size) {
                appendCards(bounded, row, context, loader, safeImage)
            }
        }
    }

    private fun appendCards(
        bounded: List<Entry>,
        row: LinearLayout,
        context: Context,
        loader: PosterLoader?,
        safeImage: (String) -> String,
        batch: Int = 3,
    ) {
        // Starts from the row's current child count, so repeated calls continue where the last one
        // stopped and never run past the list.
        val end = min(bounded.size, row.childCount + batch)
        while (row.childCount < end) {
            val item = bounded[row.childCount]
            // The button's own children are cleared so the custom layout replaces its empty label,
            // while the click action and focus outline stay.
            val card = CinemaUi.button(context, "") { item.open() }.apply {
                tag = "mobile-resume:${item.key}"
                contentDescription = "Resume ${item.title}, ${item.detail}"
                foreground = CinemaUi.focusOutline(context)
                removeAllViews()
            }
            val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(context, 5), dp(context, 5), dp(context, 5), dp(context, 5)) }
            val art = android.widget.FrameLayout(context).apply { setBackgroundColor(0xFF10273F.toInt()) }
            // The dimmed kind symbol sits beneath the image, so it shows whenever no poster has
            // been drawn over it.
            val symbol = SymbolView(context, item.kind).apply { alpha = 0.35f; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            art.addView(symbol, android.widget.FrameLayout.LayoutParams(dp(context, 44), dp(context, 44), Gravity.CENTER))
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            art.addView(image, android.widget.FrameLayout.LayoutParams(-1, -1))
            loader?.load(image, safeImage(item.image))
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                // Progress is in thousandths: position 30000 of duration 120000 gives 250. A zero
                // or negative duration gives 0, and overshoot is clamped to 1000.
                max = 1000; progress = if (item.duration > 0L) ((item.position.toDouble() / item.duration * 1000).toInt()).coerceIn(0, 1000) else 0
                progressTintList = android.content.res.ColorStateList.valueOf(0xFF66DAFF.toInt())
                contentDescription = item.detail
            }
            art.addView(bar, android.widget.FrameLayout.LayoutParams(-1, dp(context, 4), Gravity.BOTTOM))
            content.addView(art, LinearLayout.LayoutParams(-1, dp(context, 164)))
            val name = MobileUi.text(context, item.title, 15f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(context, 3), dp(context, 7), dp(context, 3), 0) }
            content.addView(name, LinearLayout.LayoutParams(-1, dp(context, 44)))
            val detail = MobileUi.text(context, item.detail, 12f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setTextColor(0xFFABC7E1.toInt()); setPadding(dp(context, 3), dp(context, 2), 0, 0) }
            content.addView(detail, LinearLayout.LayoutParams(-1, dp(context, 22)))
            card.addView(content, android.widget.FrameLayout.LayoutParams(-1, -1))
            // Fixed 142x238dp cards fit inside the 240dp-tall viewport, and the right margin
            // spaces them apart.
            val params = LinearLayout.LayoutParams(dp(context, 142), dp(context, 238)); params.rightMargin = dp(context, 10)
            row.addView(card, params)
        }
    }

    private fun dp(context: Context, value: Int): Int = MobileUi.dp(context, value)
}
