/*
 * Defers a genre load until the target's first layout pass, and skips it if the activity is no
 * longer resumed and alive.
 */
package org.minerix.launcher

import android.view.ViewTreeObserver
import android.widget.LinearLayout

// Loads the missing genres once after the first layout pass of the target.
class ShowGenresLayoutListener(
    val target: LinearLayout,
    val activity: SeriesActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing itself first means later layout passes never load again.
        target.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (activity.resumed && activity.alive) activity.loadMissingGenres()
    }
}
