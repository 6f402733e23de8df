/*
 * Stores a picture brightness percentage in private preferences and dims video by laying a black
 * view over the surface.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal object PictureBrightness {
    /**
     * A stored value outside BedtimePolicy.brightness reads back as 100.
     */
    fun get(c: Context) = c.getSharedPreferences("bedtime-device", Context.MODE_PRIVATE)
        .getInt("brightness", 100).takeIf { it in BedtimePolicy.brightness } ?: 100

    /**
     * require rejects out-of-range values, and check throws if the synchronous commit fails.
     */
    fun set(c: Context, value: Int) {
        require(value in BedtimePolicy.brightness)
        check(c.getSharedPreferences("bedtime-device", Context.MODE_PRIVATE)
            .edit().putInt("brightness", value).commit())
    }

    /**
     * Returns null unless the parent is a FrameLayout. The dimmer sits just above the surface,
     * starts hidden and takes no focus or touches.
     */
    fun attach(surface: View): View? = (surface.parent as? FrameLayout)?.let { parent ->
        View(surface.context).apply {
            tag = "bedtime-picture-dimmer"; setBackgroundColor(Color.BLACK); isClickable = false
            isFocusable = false; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            visibility = View.GONE
        }.also { dimmer ->
            parent.addView(dimmer, parent.indexOfChild(surface) + 1,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun apply(view: View?, percent: Int) {
        view?.alpha = BedtimePolicy.alpha(percent)
        // At 100 percent the overlay is hidden completely.
        view?.visibility = if (percent == 100) View.GONE else View.VISIBLE
    }
}
