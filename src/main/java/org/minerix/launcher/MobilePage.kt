/*
 * Builds a full-screen page for an activity (background, fixed header, scrolling body and, when a
 * tab is selected, a bottom tab bar) and installs it as the activity's content. Callers fill body,
 * usually through section, which appends rows in call order. whenNear queues a loader per view in
 * pending. dispatch runs each loader once its view comes within a margin of the visible scroll
 * area. Scrolling, body relayout and view attachment all trigger dispatch, so content loads lazily
 * as it nears the screen.
 */
package org.minerix.launcher

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

internal class MobilePage(
    private val activity: Activity,
    title: String,
    selected: String?,
    back: Boolean
) {
    val root = FrameLayout(activity)
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(24))
    }
    val scroll = ScrollView(activity).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        clipToPadding = true
    }

    /**
     * Views still waiting for their loader. A second whenNear for the same view replaces the
     * earlier loader, and insertion order sets the order in which dispatch tries them.
     */
    private val pending = LinkedHashMap<View, () -> Unit>()

    init {
        root.addView(CinemaBackground(activity), FrameLayout.LayoutParams(-1, -1))
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(column, FrameLayout.LayoutParams(-1, -1))

        // Only "Movies" and "TV Shows" narrow the header search; any other selection, including
        // null, searches globally.
        column.addView(
            MobileChrome.header(
                activity,
                back,
                when (selected) {
                    "Movies" -> SearchScope.MOVIE
                    "TV Shows" -> SearchScope.SERIES
                    else -> SearchScope.GLOBAL
                }
            ),
            LinearLayout.LayoutParams(-1, dp(58))
        )

        if (title.isNotBlank()) {
            body.addView(
                MobileChrome.label(activity, title, 27f, true),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(16) }
            )
        }
        scroll.addView(body)
        // Height 0 with weight 1 makes the scroll view take whatever height the header and tab bar
        // leave.
        column.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        if (selected != null) {
            val nav = LinearLayout(activity).apply {
                setPadding(dp(8), dp(4), dp(8), dp(4))
                setBackgroundColor(0xFF071326.toInt())
            }
            // Tabs share the width equally. "More" shows the "Apps" symbol and always opens the
            // more screen. Tapping the already selected tab does nothing, and any other tab
            // navigates by its label.
            listOf("Home", "Live TV", "Movies", "TV Shows", "More").forEach { item ->
                val selectedItem = item == selected
                nav.addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        contentDescription = "Tab: $item"
                        isClickable = true
                        isFocusable = true
                        background = MobileChrome.surface(selectedItem)
                        addView(
                            SymbolView(activity, if (item == "More") "Apps" else item),
                            LinearLayout.LayoutParams(dp(22), dp(22))
                        )
                        addView(
                            MobileChrome.label(activity, item, 10.5f, selectedItem).apply {
                                gravity = Gravity.CENTER
                                setPadding(0, dp(5), 0, 0)
                            },
                            LinearLayout.LayoutParams(-1, -2)
                        )
                        setOnClickListener {
                            if (item == "More") MobileChrome.more(activity)
                            else if (!selectedItem) MobileChrome.navigate(activity, item)
                        }
                    },
                    LinearLayout.LayoutParams(0, dp(58), 1f).apply {
                        leftMargin = dp(2); rightMargin = dp(2)
                    }
                )
            }
            column.addView(nav, LinearLayout.LayoutParams(-1, -2))
        }

        // Pads the root by the system bar and cutout insets so the header and tab bar stay clear
        // of them. API 30 and later use typed insets; older versions use the system window insets.
        // The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val inset = insets.getInsets(
                    WindowInsets.Type.systemBars() or
                            WindowInsets.Type.displayCutout()
                )
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom)
            } else {
                view.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
            }
            insets
        }
        activity.window.statusBarColor = 0xFF071326.toInt()
        activity.window.navigationBarColor = 0xFF071326.toInt()
        // Scrolling, or rows added to or resized in body, can bring queued views into range, so
        // both re-run dispatch.
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> dispatch() }
        body.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> dispatch() }
        activity.setContentView(root)
    }

    /**
     * The posted dispatch runs after layout, when the view has a height; an immediate check would
     * skip it at height 0. A view detached before coming near loses its loader.
     */
    fun whenNear(view: View, load: () -> Unit) {
        pending[view] = load
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.post { dispatch() }
            }

            override fun onViewDetachedFromWindow(v: View) =
                pending.remove(v).let { Unit }
        })
        view.post { dispatch() }
    }

    // Runs the loaders of views that are shown within a margin around the visible scroll area.
    private fun dispatch() {
        val viewport = Rect()
        // With no visible scroll area, nothing loads.
        if (!scroll.getGlobalVisibleRect(viewport)) return
        // Iterates a copy because removal changes pending and a loader may call whenNear; changing
        // the live map mid-iteration would throw.
        pending.toMap().forEach { (view, load) ->
            if (!view.isShown || view.height <= 0) return@forEach
            val y = IntArray(2)
            view.getLocationOnScreen(y)
            // Qualifies when the top is under dp(220) below the viewport bottom and the bottom is
            // over dp(180) above its top. With a viewport from 100 to 900 and dp giving 220 and
            // 180 pixels, a view at y 1050 loads (1050 < 1120) while one at 1200 waits.
            if (y[1] < viewport.bottom + dp(220) && y[1] + view.height > viewport.top - dp(180)) {
                // Removing before load ensures each loader runs at most once, even if load
                // triggers another dispatch.
                pending.remove(view); load()
            }
        }
    }

    /**
     * Appends itself to body as a side effect and returns the row. The title takes the spare
     * width; click is used only when action is non-null.
     */
    fun section(title: String, action: String? = null, click: () -> Unit = {}): LinearLayout =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(18), 0, dp(10))
            addView(
                MobileChrome.label(activity, title, 20f, true),
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            if (action != null) {
                addView(
                    MobileChrome.action(activity, action, run = click),
                    LinearLayout.LayoutParams(-2, dp(44))
                )
            }
            body.addView(this)
        }

    private fun dp(value: Int) = MobileChrome.dp(activity, value)
}
