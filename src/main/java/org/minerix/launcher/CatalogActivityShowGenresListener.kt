/*
 * One-shot layout listener. It detaches on the first layout, then loads missing genres only while
 * the activity is still resumed and not destroyed.
 */
package org.minerix.launcher

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class CatalogActivityShowGenresListener(
    private val target: LinearLayout,
    private val activity: CatalogActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Runs once, after the first layout pass.
        target.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (activity.resumed && !activity.isDestroyed) activity.loadMissingGenres()
    }
}
