/*
 * A PlayerControlView that fades its alpha over 200 ms instead of switching visibility at once.
 * While fadingOut is set, the view reports GONE but really stays VISIBLE. finishFade or detaching
 * clears the flag and applies the real GONE. Before attach and layout, changes apply immediately.
 */
package org.minerix.launcher

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.media3.ui.PlayerControlView

/**
 * Fades the controls in and out. While fading out it already reports GONE, and
 * it is really hidden once the fade ends.
 */
class PlayerFadeControls @JvmOverloads constructor(
    c: Context, attrs: AttributeSet? = null, style: Int = 0
) : PlayerControlView(c, attrs, style) {
    /**
     * This is set from the start of a fade-out until it ends, is reversed by a show, or the view
     * detaches.
     */
    private var fadingOut = false

    override fun getVisibility(): Int =
        if (fadingOut) GONE else super.getVisibility()

    override fun setVisibility(value: Int) {
        if (!isAttachedToWindow || !isLaidOut) {
            super.setVisibility(value)
            return
        }
        // A repeated show, or a second GONE during a fade-out, returns early so a running
        // animation is not restarted.
        if (value == VISIBLE && super.getVisibility() == VISIBLE && !fadingOut) return
        if (value == GONE && fadingOut) return
        val animate = if (value == VISIBLE) super.getVisibility() != VISIBLE || fadingOut
            else super.getVisibility() == VISIBLE
        if (value == VISIBLE) {
            // A show during a fade-out starts from the current partial alpha, so the fade reverses
            // without a jump; from hidden it starts at 0.
            val current = if (fadingOut) alpha else 0f
            // Clearing the flag first makes finishFade a no-op, even if the old end action still
            // runs.
            fadingOut = false
            animate().cancel()
            super.setVisibility(VISIBLE)
            if (animate) {
                alpha = current
                animate().alpha(1f).setDuration(200)
                    .setInterpolator(AccelerateDecelerateInterpolator()).start()
            } else alpha = 1f
        } else if (value == GONE && super.getVisibility() == VISIBLE) {
            if (fadingOut) return
            fadingOut = true
            animate().cancel()
            animate().alpha(0f).setDuration(200)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction { finishFade() }.start()
        } else {
            fadingOut = false
            animate().cancel()
            super.setVisibility(value)
            alpha = 1f
        }
    }

    private fun finishFade() {
        // The check stops a fade that was reversed by a show from hiding the view.
        if (fadingOut) {
            fadingOut = false
            super.setVisibility(GONE)
            alpha = 1f
        }
    }

    override fun onDetachedFromWindow() {
        animate().cancel()
        // Cancelling the animator skips its end action, so the pending hide is applied here
        // instead.
        if (fadingOut) super.setVisibility(GONE)
        fadingOut = false
        alpha = 1f
        super.onDetachedFromWindow()
    }
}
