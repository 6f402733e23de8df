/*
 * Builds plain pages and controls that look the same across device forms. Non-television devices
 * get the phone chrome page body. Television gets a full-screen cinema background with a scrolling
 * vertical body holding a brand mark and title. That layout is set as the content view, and its
 * body is returned for callers to fill. Buttons are TvUi buttons appended to that body, and all
 * sizes pass through TvUi.dp.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object MobileUi {
    fun page(activity: Activity, title: String): LinearLayout {
        // Non-television devices use the phone chrome page.
        if (!DeviceForm.television(activity)) {
            return MobileChrome.page(activity, title).body
        }
        val root = FrameLayout(activity)
        root.addView(CinemaBackground(activity), FrameLayout.LayoutParams(-1, -1))
        val scroll = ScrollView(activity).apply { isFillViewport = true }
        // Pads the root by the system bar insets so content stays clear of the bars. API 30 and
        // later read the typed insets, and older releases read the deprecated system window
        // insets.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom,
                )
            }
            // Returns the insets unchanged so they still reach child views.
            insets
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Bottom padding is larger than the other sides, 28 against 20, leaving room after the
            // last control.
            setPadding(dp(activity, 20), dp(activity, 20), dp(activity, 20), dp(activity, 28))
        }
        // Brand mark above the page title.
        body.addView(
            BrandView(activity),
            LinearLayout.LayoutParams(dp(activity, 160), dp(activity, 54)),
        )
        body.addView(
            text(activity, title, 28f).apply {
                setPadding(0, dp(activity, 20), 0, dp(activity, 12))
            },
        )
        scroll.addView(body)
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        // Only the television branch sets the content view here. Views that callers add to the
        // returned body then appear on screen.
        activity.setContentView(root)
        return body
    }

    fun dp(context: Context, n: Int): Int = TvUi.dp(context, n)

    fun text(context: Context, title: String, size: Float = 16f): TextView =
        CinemaUi.label(context, title, size).apply {
            // White base text.
            setTextColor(Color.WHITE)
            setPadding(0, dp(context, 6), 0, dp(context, 12))
        }

    fun control(context: Context, title: String, action: () -> Unit): Button =
        TvUi.button(context, title, action).apply {
            textSize = 16f
            minHeight = dp(context, 52)
            contentDescription = title
        }

    fun button(body: LinearLayout, title: String, action: () -> Unit): View =
        control(body.context, title, action).also { button ->
            body.addView(button, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dp(body.context, 10)
            })
        }
}
