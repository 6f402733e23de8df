/*
 * Builds focus-aware widgets for a TV screen. background wraps two variants from shape in a
 * StateListDrawable, so a view gets a brighter fill and a thicker white stroke while it has focus.
 * button places a centred TextView in a clickable FrameLayout that uses that background. label
 * adjusts a TvUi.label. Every size goes through TvUi.dp, so layouts scale with screen density.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

object CinemaUi {
    /**
     * The fill colour is chosen by precedence: focus beats active, and active beats idle. The
     * stroke is 2dp white when focused and 1dp otherwise, so focus shows even on an active button.
     */
    private fun shape(active: Boolean, context: Context, focus: Boolean): GradientDrawable {
        val item = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(if (focus) 0xFF244F78.toInt() else if (active) 0xFF153B61.toInt() else 0xCC0B1A35.toInt(), 0xEE08152C.toInt()))
        item.cornerRadius = TvUi.dp(context, 7).toFloat()
        item.setStroke(TvUi.dp(context, if (focus) 2 else 1), if (focus) 0xFFFFFFFF.toInt() else if (active) 0xFF5DDFFF.toInt() else 0x554F6B92)
        return item
    }

    /**
     * StateListDrawable uses the first entry that matches, and an empty state array matches every
     * state. The focused entry must therefore be added first, or it would never be picked.
     */
    fun background(context: Context, active: Boolean = false) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(active, context, true))
        addState(intArrayOf(), shape(active, context, false))
    }

    // Drawn over a card: a white outline while focused, nothing otherwise.
    fun focusOutline(context: Context) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
            setColor(Color.TRANSPARENT); cornerRadius = TvUi.dp(context, 7).toFloat(); setStroke(TvUi.dp(context, 2), Color.WHITE)
        })
    }

    fun button(context: Context, title: String, active: Boolean = false, action: () -> Unit): FrameLayout =
        FrameLayout(context).apply {
            id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true; isClickable = true; contentDescription = title
            background = background(context, active); clipToOutline = true
            // Child views cannot take focus, so D-pad focus and clicks land on the frame itself
            // and its background state follows focus.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // The text is hidden from accessibility because the frame already announces the title
            // through contentDescription.
            addView(TextView(context).apply { text = title; textSize = 14f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Active buttons also get a 2dp strip along the bottom edge. It is added after the
            // text, so it draws on top of it.
            if (active) addView(View(context).apply { setBackgroundColor(0xFF61DEFF.toInt()) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TvUi.dp(context, 2), Gravity.BOTTOM))
            setOnClickListener { action() }
        }

    fun label(context: Context, text: String, size: Float = 16f, bold: Boolean = false) = TvUi.label(context, text, size).apply {
        // Padding is cleared. When bold is false, the typeface set by TvUi.label is kept.
        setPadding(0, 0, 0, 0); if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
}
