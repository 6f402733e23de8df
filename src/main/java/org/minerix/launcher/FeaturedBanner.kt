/*
 * Shows a featured carousel of at most five entries, with text and controls on the left and
 * artwork on the right. submit loads the entries, and the arrow buttons and a main-thread timer
 * move the index. Every index change goes through render, which fills the views and reports the
 * shown id to selected. The timer runs only between start and stop, and detaching from the window
 * stops it.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

internal class FeaturedBanner(
    context: Context, private val loader: PosterLoader?, actionName: String,
    private val open: (String) -> Unit, private val selected: (String) -> Unit
) : LinearLayout(context) {
    private fun dp(n: Int) = TvUi.dp(context, n)
    private val handler = Handler(Looper.getMainLooper())
    private val title = CinemaUi.label(context, "", 27f, bold = true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; tag = "featured-title" }
    private val meta = CinemaUi.label(context, "", 12f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setTextColor(0xffadc5df.toInt()) }
    private val plot = CinemaUi.label(context, "", 14f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    private val artwork = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO; tag = "featured-artwork" }
    private val count = CinemaUi.label(context, "", 12f).apply { gravity = Gravity.CENTER; setTextColor(0xffb8cae1.toInt()) }
    private val previous = CinemaUi.button(context, "‹") { move(-1) }.apply { contentDescription = "Previous featured title" }
    private val next = CinemaUi.button(context, "›") { move(1) }.apply { contentDescription = "Next featured title" }
    private var entries: List<BannerContent> = emptyList()
    private var index = 0
    private var running = false
    /**
     * Every 8 seconds the banner advances only if it has several entries, focus is not inside it,
     * its window has focus and at least half of it is visible on screen; otherwise it waits for
     * the next tick.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val rendered = Rect()
            if (entries.size > 1 && !hasFocus() && hasWindowFocus() && isShown &&
                getGlobalVisibleRect(rendered) && rendered.height() >= height / 2) {
                index = (index + 1) % entries.size; render()
            }
            // Reposting even after a skipped advance keeps the loop alive until stop removes it or
            // running turns false.
            handler.postDelayed(this, 8_000L)
        }
    }

    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(214)
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xff071329.toInt(), 0xff102b48.toInt())).apply { cornerRadius = dp(12).toFloat(); setStroke(dp(1), 0x334d7ba6) }
        clipToOutline = true
        val copy = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(20), dp(18), dp(18), dp(18)) }
        copy.addView(title); copy.addView(meta, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
        copy.addView(plot, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        val controls = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // The open action reads the index at click time, so it opens whichever entry is currently
        // displayed.
        controls.addView(CinemaUi.button(context, actionName, true) { entries.getOrNull(index)?.let { open(it.id) } }.apply { tag = "featured-open" }, LinearLayout.LayoutParams(dp(154), dp(38)))
        controls.addView(previous, LinearLayout.LayoutParams(dp(36), dp(38)).apply { leftMargin = dp(12) })
        controls.addView(count, LinearLayout.LayoutParams(dp(42), dp(38)))
        controls.addView(next, LinearLayout.LayoutParams(dp(36), dp(38)))
        copy.addView(controls, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(13) })
        addView(copy, LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.55f))
        addView(artwork, LayoutParams(0, dp(214), 0.45f).apply {
            setMargins(0, dp(8), dp(12), dp(8))
        })
    }

    fun submit(content: List<BannerContent>, initialId: String? = null) {
        // Duplicate ids keep their first occurrence before the list is capped at five.
        entries = content.distinctBy { it.id }.take(5)
        // An unknown or null initialId gives -1, which is clamped to the first entry.
        index = entries.indexOfFirst { it.id == initialId }.coerceAtLeast(0)
        visibility = if (entries.isEmpty()) GONE else VISIBLE
        render(); schedule()
    }
    fun update(content: BannerContent) {
        entries = entries.map { if (it.id == content.id) content else it }
        // Only the displayed entry is redrawn, and selected is not notified because the selection
        // itself has not changed.
        if (entries.getOrNull(index)?.id == content.id) render(notify = false)
    }
    private fun move(delta: Int) {
        if (entries.isEmpty()) return
        // Adding the size keeps the result non-negative: stepping back from index 0 of 3 gives (0
        // - 1 + 3) % 3 = 2.
        index = (index + delta + entries.size) % entries.size
        render(); schedule()
    }
    private fun render(notify: Boolean = true) {
        val item = entries.getOrNull(index) ?: return
        title.text = item.title; meta.text = item.metadata; plot.text = item.description
        count.text = "${index + 1} / ${entries.size}"
        previous.visibility = if (entries.size > 1) VISIBLE else GONE; next.visibility = previous.visibility
        // The loader is skipped when the image view's tag already equals this artwork value.
        if (artwork.tag != item.artwork) loader?.load(artwork, item.artwork)
        if (notify) selected(item.id)
    }
    /**
     * Removing the pending tick first means manual navigation restarts the 8-second countdown and
     * never queues a second loop.
     */
    private fun schedule() { handler.removeCallbacks(tick); if (running && entries.size > 1) handler.postDelayed(tick, 8_000L) }
    fun start() { running = true; schedule() }
    fun stop() { running = false; handler.removeCallbacks(tick) }
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
}
