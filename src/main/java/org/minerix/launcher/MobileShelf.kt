/*
 * Shows up to 14 poster cards in a horizontal scrolling row and builds the card views lazily,
 * three at a time. Nothing is built until the page reports that the viewport is near, which sets
 * ready. After that, scrolling close to the row's end appends three more cards. bind swaps in new
 * data, but only when something a card shows has changed. It then removes the cards it appended,
 * rebuilds them and restores the scroll offset. The optional presence UI gets a continuing row,
 * decorates each poster and handles clicks.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlin.math.min

internal class MobileShelf(
    private val activity: Activity,
    private val page: MobilePage,
    private val loader: PosterLoader,
    private val parent: LinearLayout = page.body,
    private val presence: MirrorPresenceUi? = null,
    // Kind handed to the presence UI for its continuing row; null skips it.
    private val continuingKind: String? = null,
) {
    val viewport = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        clipToPadding = false
    }
    private val row = LinearLayout(activity)
    private var cards: List<MobileCard> = emptyList()
    /**
     * Joined key, title, image, position and duration of the bound cards. An unchanged list gives
     * the same text and is skipped.
     */
    private var signature = ""
    /**
     * Number of cards appended to row so far. It is also the index of the next card in cards to
     * build.
     */
    private var added = 0
    /**
     * Stays false until the page's whenNear callback fires. Before that, append does nothing.
     */
    private var ready = false

    init {
        viewport.addView(row)
        parent.addView(viewport, LinearLayout.LayoutParams(-1, dp(232)))
        page.whenNear(viewport) { ready = true; append(3) }
        // Example: width 400 and scrollX 300 give 700, and row width 840 gives 840 - 160 = 680.
        // Since 700 is at least 680, three more cards are appended.
        viewport.setOnScrollChangeListener { _, x, _, _, _ ->
            if (viewport.width + x >= row.width - dp(160)) append(3)
        }
        // At construction cards is empty, so the presence UI receives an empty key set and a count
        // of 0.
        attachContinuing()
    }

    private fun attachContinuing() {
        // Does nothing unless both a kind and a presence host were supplied.
        val shelfKind = continuingKind ?: return
        val host = presence ?: return
        host.attachContinuing(
            row,
            viewport,
            shelfKind,
            cards.mapNotNull { MirrorCardKey.parse(it.key) }.toSet(),
            cards.size,
        )
    }

    fun bind(values: List<MobileCard>) {
        val next = values.take(14)
        val id = next.joinToString("|") { listOf(it.key, it.title, it.image, it.position, it.duration).joinToString("\u0001") }
        if (signature == id) return
        signature = id
        cards = next
        // Children are removed below, so the scroll offset is saved here. The post at the end
        // restores it after the next layout.
        val scroll = viewport.scrollX
        // Removes as many trailing children as cards were appended, then restarts counting from
        // zero.
        repeat(added) { row.removeViewAt(row.childCount - 1) }
        added = 0
        if (ready) append(3)
        attachContinuing()
        // Registers a first-visibility callback only when data exists and the row has not yet been
        // shown. The inner check stops a second callback from appending again once ready is set.
        if (!ready && cards.isNotEmpty()) page.whenNear(viewport) { if (!ready) { ready = true; append(3) } }
        viewport.post { viewport.scrollTo(scroll, 0) }
    }

    private fun append(count: Int) {
        if (!ready) return
        // Example: added 3, count 3 and 5 cards give end 5, so cards at index 3 and 4 are built.
        val end = min(cards.size, added + count)
        while (added < end) {
            val item = cards[added++]
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = MobileChrome.surface()
                isClickable = true
                isFocusable = true
                contentDescription = item.title
                clipToOutline = true
                setOnClickListener {
                    val host = presence
                    if (host == null) {
                        item.open()
                    } else {
                        // The presence host gets the parsed key, which may be null, along with the
                        // card's own open action.
                        host.open(MirrorCardKey.parse(item.key), item.open)
                    }
                }
            }
            val art = FrameLayout(activity).apply { setBackgroundColor(0xFF10243D.toInt()) }
            art.addView(SymbolView(activity, item.kind).apply { alpha = 0.25f }, FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER))
            val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            art.addView(image, FrameLayout.LayoutParams(-1, -1))
            loader.load(image, item.image)
            PosterBadges.bind(art, item.title, item.key, quality = true)
            if (item.duration > 0) art.addView(
                ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    // Progress is scaled to 0..1000. Position 450 of duration 1800 gives 250.
                    // Values outside the range are clamped, and the duration > 0 check above
                    // avoids division by zero.
                    max = 1000; progress = (item.position.toDouble() / item.duration * 1000).toInt().coerceIn(0, 1000); progressTintList = ColorStateList.valueOf(0xFF70DEFF.toInt())
                },
                FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM),
            )
            presence?.bind(art, MirrorCardKey.parse(item.key))
            card.addView(art, LinearLayout.LayoutParams(-1, dp(164)))
            card.addView(MobileChrome.label(activity, item.title, 13.5f, bold = true).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(8), dp(8), dp(6), 0)
            }, LinearLayout.LayoutParams(-1, dp(43)))
            // Falls back to the kind when the detail is blank.
            card.addView(MobileChrome.label(activity, item.detail.ifBlank { item.kind }, 11f).apply {
                setTextColor(0xFFABC3DE.toInt()); maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(8), dp(3), dp(6), 0)
            }, LinearLayout.LayoutParams(-1, dp(21)))
            row.addView(card, LinearLayout.LayoutParams(dp(120), dp(232)).apply { rightMargin = dp(10) })
        }
    }

    private fun dp(value: Int): Int = MobileChrome.dp(activity, value)
}
