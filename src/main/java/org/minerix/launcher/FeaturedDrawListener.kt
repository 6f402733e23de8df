/*
 * Fires on target's next draw, then in a posted runnable detaches itself and runs work only while
 * featuredArtSerial still equals serial and valid() holds.
 */
package org.minerix.launcher

import android.view.ViewTreeObserver
import android.widget.FrameLayout

/** Runs [work] after one committed featured-artwork frame. */
class FeaturedDrawListener internal constructor(
    private val target: FrameLayout,
    private val serial: Int,
    private val activity: MainActivity,
    private val valid: () -> Boolean,
    private val work: () -> Unit
) : ViewTreeObserver.OnDrawListener {
    /**
     * Blocks repeat draws from posting again.
     */
    private var fired = false

    override fun onDraw() {
        if (fired) return
        fired = true
        // Removal waits for the post because draw listeners cannot be removed during onDraw
        // dispatch.
        target.post {
            if (target.viewTreeObserver.isAlive) {
                target.viewTreeObserver.removeOnDrawListener(this)

            }
            if (
                serial != activity.featuredArtSerial ||
                !valid()
            ) return@post
            activity.featuredArtRegistration = null
            work()
        }
    }
}
