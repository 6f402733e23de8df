/*
 * Shows a banner of up to five featured cards with an image, title, position counter and two
 * actions. bind stores the cards and show renders the one at index. A main-thread handler advances
 * the banner every eight seconds, but only while foreground(true) is in effect and there are at
 * least two cards. The main button opens the current card, through presence when one is supplied.
 * close drops every pending post.
 */
package org.minerix.launcher

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class MobileHero(
    private val activity: Activity,
    private val loader: PosterLoader,
    private val presence: MirrorPresenceUi? = null
) : FrameLayout(activity) {
    private val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val kicker = MobileChrome.label(activity, "YOUR UNIVERSE OF ENTERTAINMENT", 11f, true)
    private val name = MobileChrome.label(activity, "Your next great escape", 27f, true)
    /**
     * Does nothing when there is no card; with presence set, the parsed key and the card's open
     * action go to presence instead of opening directly.
     */
    private val button = MobileChrome.action(activity, "Explore your library", true) {
        val card = cards.getOrNull(index) ?: return@action
        if (presence == null) card.open()
        else presence.open(MirrorCardKey.parse(card.key), card.open)
    }
    private val count = MobileChrome.label(activity, "", 12f)
    private var cards: List<MobileCard> = emptyList()
    private var index = 0
    /**
     * Changed only through foreground; both rotate and schedule require it before posting.
     */
    private var active = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Advances with wraparound and reposts itself, so with 3 cards the index goes 2 to 0; the
     * re-check stops a post that fires after going to the background.
     */
    private val rotate = object : Runnable {
        override fun run() {
            if (active && cards.size > 1) {
                index = (index + 1) % cards.size
                show()
                schedule()
            }
        }
    }

    init {
        background = MobileChrome.surface()
        // Clips the image and scrim to the outline of the surface background.
        clipToOutline = true
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the image and before the text so the gradient lies between them.
        val scrim = View(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x20071326, 0x66071326, 0xFF071326.toInt())
            )
        }
        addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(16))
        }
        kicker.setTextColor(0xFF70DEFF.toInt()); content.addView(kicker)
        // A weighted spacer takes the free height, pushing the title and actions to the bottom.
        content.addView(View(activity), LinearLayout.LayoutParams(1, 0, 1f))
        name.maxLines = 3; name.ellipsize = TextUtils.TruncateAt.END; content.addView(name)
        val actions = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(14), 0, 0)
        }
        actions.addView(button, LinearLayout.LayoutParams(0, dp(46), 1f))
        actions.addView(count, LinearLayout.LayoutParams(dp(45), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(10)
        })
        // Manual advance works even when not active; schedule then restarts the eight-second
        // countdown, reposting only while active.
        actions.addView(MobileChrome.action(activity, "›") {
            if (cards.isNotEmpty()) {
                index = (index + 1) % cards.size
                show()
                schedule()
            }
        }, LinearLayout.LayoutParams(dp(44), dp(46)))
        content.addView(actions); addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Stays disabled until show finds a card.
        button.isEnabled = false
    }

    private fun dp(value: Int) = MobileChrome.dp(activity, value)

    /**
     * Only key, title and image are compared; an otherwise equal list still replaces cards, but
     * the index and timer are kept.
     */
    fun bind(values: List<MobileCard>) {
        val normalized = values.take(5)
        val unchanged = cards.map { listOf(it.key, it.title, it.image) } ==
            normalized.map { listOf(it.key, it.title, it.image) }
        cards = normalized; if (unchanged) return
        // Clamps a stale index: index 4 with two new cards becomes 1, and an empty list gives 0.
        index = index.coerceAtMost((cards.size - 1).coerceAtLeast(0)); show(); schedule()
    }

    private fun show() {
        val card = cards.getOrNull(index)
        presence?.bind(this, card?.let { MirrorCardKey.parse(it.key) })
        button.isEnabled = card != null
        // With no card the placeholder texts return, the image is cleared and the counter is
        // blanked.
        if (card == null) {
            image.setImageDrawable(null); name.text = "Your next great escape"
            kicker.text = "YOUR UNIVERSE OF ENTERTAINMENT"; button.text = "Explore your library"
            count.text = ""; return
        }
        kicker.text = if (card.kind == "series") "FEATURED TV SHOW" else "FEATURED MOVIE"
        name.text = card.title; button.text = "View details"
        // Index 1 of 5 cards reads "2/5".
        count.text = "${index + 1}/${cards.size}"; loader.load(image, card.image)
    }

    fun foreground(value: Boolean) { active = value; schedule() }
    private fun schedule() {
        handler.removeCallbacks(rotate)
        if (active && cards.size > 1) handler.postDelayed(rotate, 8_000L)
    }
    /**
     * Also removes rotate; a later foreground(true) or bind would post it again.
     */
    fun close() = handler.removeCallbacksAndMessages(null)
}
