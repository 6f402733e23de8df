/*
 * Provides shared TV UI helpers: dp-to-pixel conversion, restoring focus and scroll position once
 * layout is ready, and a focus-aware rounded background used by labels and buttons.
 * `restoreFocusWhenReady` either restores at once or defers the work to a one-shot pre-draw
 * listener, and both paths end in `restoreFocus`.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

object TvUi {
    /**
     * The result truncates toward zero; for example, 125 at density 1.5 gives 187.5, which becomes
     * 187 px.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    fun restoreFocus(
        scroll: ScrollView,
        target: View,
        y: Int,
    ) {
        // Smooth scrolling is turned off so `scrollTo` jumps straight to `y` after `requestFocus`
        // has moved the view. The `finally` block puts back the caller's setting even if a step
        // throws.
        val wasSmooth = scroll.isSmoothScrollingEnabled
        scroll.isSmoothScrollingEnabled = false
        try {
            target.requestFocus()
            scroll.scrollTo(0, y)
            scroll.fling(0)
        } finally {
            scroll.isSmoothScrollingEnabled = wasSmooth
        }
    }

    fun restoreFocusWhenReady(
        scroll: ScrollView,
        target: View,
        y: Int,
        valid: () -> Boolean,
        restored: () -> Unit,
    ) {
        // `valid` is checked before anything else. After that, focus moves right away even when
        // layout is pending, so only the scroll position waits.
        if (!valid()) return
        target.requestFocus()
        // All four layout checks must pass for an immediate restore; any pending layout sends the
        // work to the pre-draw path.
        if (
            scroll.isLaidOut &&
            target.isLaidOut &&
            !scroll.isLayoutRequested &&
            !target.isLayoutRequested
        ) {
            restoreFocus(scroll, target, y)
            restored()
            return
        }

        // Layout is still pending; restore once, right before the next draw.
        val observer = scroll.viewTreeObserver
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first, so it runs only once. The `isAlive` check is
                // needed because removing a listener from a dead observer throws.
                val current = scroll.viewTreeObserver
                if (current.isAlive) current.removeOnPreDrawListener(this)
                // State is checked again because it may have changed before the draw. If this
                // check fails, `restored` is never called.
                if (valid() && target.isAttachedToWindow) {
                    restoreFocus(scroll, target, y)
                    restored()
                }
                // Returning true lets the frame draw.
                return true
            }
        }
        observer.addOnPreDrawListener(listener)
    }

    fun label(context: Context, value: String, size: Float = 20f) = TextView(context).apply {
        this.text = value
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, dp(context, 5), 0, dp(context, 5))
    }

    private fun surface(context: Context, focused: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(context, 8).toFloat()
        setColor(Color.parseColor(if (focused) "#24598A" else "#17263F"))
        setStroke(dp(context, if (focused) 3 else 1), Color.parseColor(if (focused) "#78E5FF" else "#456080"))
    }

    /**
     * A StateListDrawable uses the first state that matches, so the empty catch-all state must
     * come last. Selected views share the focused look: a 3 dp light stroke instead of 1 dp.
     */
    fun background(context: Context) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), surface(context, true))
        addState(intArrayOf(android.R.attr.state_selected), surface(context, true))
        addState(intArrayOf(), surface(context, false))
    }

    /**
     * Buttons are at least 52 dp tall, and each click calls `action` with no arguments.
     */
    fun button(context: Context, title: String, action: () -> Unit) = Button(context).apply {
        id = View.generateViewId()
        this.text = title
        isAllCaps = false
        textSize = 18f
        setTextColor(Color.WHITE)
        background = TvUi.background(context)
        minimumHeight = dp(context, 52)
        setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8))
        setOnClickListener { action() }
    }
}
