/*
 * Update and attach switch the controller's time row between its own children and one tagged
 * label. Both methods find the label by its tag, so repeated calls never stack labels or leave the
 * children hidden.
 */
package org.minerix.launcher

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView

/** Swaps the player's time row for a live label while a live stream is shown. */
internal object MirrorLiveUi {
    fun update(video: PlayerView, live: Boolean) {
        // Live mode only adds the label; the restore path below runs only when live is false.
        if (live) return attach(video)
        video.findViewById<LinearLayout?>(androidx.media3.ui.R.id.exo_time)?.let { row ->
            row.findViewWithTag<View?>("mirror-live-label")?.let(row::removeView)
            // Also unhides the children that attach set to GONE.
            repeat(row.childCount) { row.getChildAt(it).visibility = View.VISIBLE }
        }
    }

    fun attach(video: PlayerView) {
        video.findViewById<LinearLayout?>(androidx.media3.ui.R.id.exo_time)?.let { row ->
            if (row.findViewWithTag<View?>("mirror-live-label") != null) return
            repeat(row.childCount) { row.getChildAt(it).visibility = View.GONE }
            row.addView(TextView(video.context).apply {
                text = "● LIVE · Watch Together"; tag = "mirror-live-label"; textSize = 14f
                setTextColor(0xFF70E1FF.toInt())
            })
        }
    }
}
