/*
 * Fires on target's first draw, then in a posted runnable detaches itself and, if the activity is
 * unchanged, marks home drawn and starts home extras.
 */
package org.minerix.launcher

import android.view.ViewTreeObserver
import android.widget.FrameLayout

/** Starts the home extras after the first home surface is drawn. */
class HomeDrawListener internal constructor(
    private val started: Long,
    private val target: FrameLayout,
    private val activity: MainActivity,
    private val token: Int
) : ViewTreeObserver.OnDrawListener {
    private var fired = false

    override fun onDraw() {
        if (fired) return
        fired = true
        // A started value of 0 skips the home.firstDraw sample.
        if (started !=
            0L
        ) {
            CataloguePerf.sample(
                "home.firstDraw", System.nanoTime() - started)
        }
        target.post {
            if (target.viewTreeObserver.isAlive) {
                target.viewTreeObserver.removeOnDrawListener(this)
            }
            // A destroyed activity, a newer generation or a replaced root cancels the start,
            // leaving homeDrawn untouched.
            if (activity.isDestroyed ||
                token != activity.generation ||
                target !==
                activity.root) return@post

            activity.firstDrawRegistration = null
            activity.homeDrawn = true
            activity.startHomeExtras()
        }
    }
}
