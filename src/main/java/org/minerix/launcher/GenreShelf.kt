/*
 * Keeps the focused view steady while shelf content is rebuilt. anchor records the focused view's
 * window y position now and returns a callback that waits for the next layout and scrolls
 * vertically by however far that view moved. replace swaps the horizontal row at child index 1 of
 * a group. After the new row is posted, it restores the old horizontal offset and focus, matching
 * the focused view by tag or else taking the first item.
 */
package org.minerix.launcher

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView

object GenreShelf {
    fun anchor(scroll: ScrollView, column: LinearLayout, valid: () -> Boolean): () -> Unit {
        val focus = column.findFocus() ?: return {}
        val y = IntArray(2).also(focus::getLocationInWindow)
        return {
            column.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so it reacts to a single layout pass
                    // only.
                    column.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (valid() && focus.isAttachedToWindow && focus.hasFocus()) {
                        val next = IntArray(2).also(focus::getLocationInWindow)
                        if (next[1] != y[1]) {
                            scroll.scrollTo(scroll.scrollX, scroll.scrollY + next[1] - y[1])
                        }
                    }
                }
            })
        }
    }

    fun replace(
        scroll: ScrollView,
        group: LinearLayout,
        valid: () -> Boolean,
        build: () -> Unit,
    ) {
        val old = group.getChildAt(1) as? HorizontalScrollView
        val x = old?.scrollX ?: 0
        val y = scroll.scrollY
        val focused = old?.hasFocus() == true
        val tag = if (focused) group.findFocus()?.tag?.toString() else null
        old?.let(group::removeView)
        build()
        // If build leaves no HorizontalScrollView at index 1, no scroll or focus is restored.
        val next = group.getChildAt(1) as? HorizontalScrollView ?: return
        next.post {
            if (!valid()) return@post
            next.scrollTo(x, 0)
            if (focused) {
                val target = tag?.let(next::findViewWithTag)
                    ?: (next.getChildAt(0) as? ViewGroup)?.getChildAt(0)
                target?.let { TvUi.restoreFocusWhenReady(scroll, it, y, valid) {} }
            }
        }
    }
}
