/*
 * Builds the account settings screens. page creates the layout and returns an empty vertical body.
 * Callers then fill that body in order with section headers, cards and full-width buttons, and
 * restoreFocus afterwards moves focus into it. On phones the body is the MobileUi page. On
 * televisions page installs a two-column layout as the activity's content, so it has to run before
 * the other helpers.
 */
package org.minerix.launcher

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

/** Builds the settings page layout used by the account screens, for phones and TVs. */
internal object AccountSettingsUi {
    fun page(activity: Activity, title: String, subtitle: String): LinearLayout {
        fun Activity.pageDp(value: Int): Int = TvUi.dp(this, value)

        // Non-television devices get the MobileUi page with the subtitle appended as plain text;
        // this branch does not call setContentView itself.
        if (!DeviceForm.television(activity)) {
            val page = MobileUi.page(activity, title)
            page.addView(MobileUi.text(activity, subtitle))
            return page
        }
        val background = CinemaBackground(activity)
        // The background fills the FrameLayout first, and the shell is added to the same frame
        // later, so the shell draws on top of it.
        val content = FrameLayout(activity).apply {
            addView(background, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        val shell = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                activity.pageDp(24),
                activity.pageDp(10),
                activity.pageDp(24),
                activity.pageDp(20),
            )
        }
        // The chrome strip has a fixed height of 55dp, and the columns below share the rest of the
        // shell's height.
        shell.addView(
            TvChrome(activity, "Settings"),
            LinearLayout.LayoutParams(MATCH_PARENT, activity.pageDp(55)),
        )

        val columns = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, activity.pageDp(20), 0, 0)
        }
        val side = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.pageDp(8), activity.pageDp(8), activity.pageDp(28), 0)
        }
        side.addView(CinemaUi.label(activity, "YOUR MINERIX", 11f, true).apply {
            setTextColor(0xFF6BDBFF.toInt())
            letterSpacing = 0.12f
        })
        side.addView(CinemaUi.label(activity, title, 29f, true).apply {
            setPadding(0, activity.pageDp(16), 0, activity.pageDp(12))
        })
        side.addView(CinemaUi.label(activity, subtitle, 15f).apply {
            setTextColor(0xFFADBFDA.toInt())
        })
        // The back control finishes the current activity rather than opening another settings
        // screen.
        val leave = CinemaUi.button(
            activity,
            "‹ Settings",
            action = { activity.finish() },
        )
        side.addView(
            leave,
            LinearLayout.LayoutParams(MATCH_PARENT, activity.pageDp(42)).apply {
                topMargin = activity.pageDp(24)
            },
        )
        // The side column has a fixed width of 225dp; the scroller gets zero width with weight 1,
        // so it takes all the width left over.
        columns.addView(side, LinearLayout.LayoutParams(activity.pageDp(225), MATCH_PARENT))

        // The scroller itself is not focusable, so D-pad focus lands on controls inside body. Fill
        // viewport stretches body to at least the visible height, and with clipToPadding off
        // children may draw into the padding area.
        val scroller = ScrollView(activity).apply {
            isFocusable = false
            isFillViewport = true
            clipToPadding = false
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                activity.pageDp(12),
                activity.pageDp(8),
                activity.pageDp(8),
                activity.pageDp(24),
            )
        }
        scroller.addView(body)
        columns.addView(
            scroller,
            LinearLayout.LayoutParams(0, MATCH_PARENT, 1f),
        )
        // Zero height with weight 1 makes the columns fill everything under the 55dp chrome.
        shell.addView(columns, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        content.addView(shell)
        activity.setContentView(content)
        // Callers only receive the inner body, which is the container that section, card and
        // button append to.
        return body
    }

    /**
     * Adds an accent-coloured header label with 16dp above and 10dp below, to separate groups of
     * cards.
     */
    fun section(body: LinearLayout, title: String) {
        body.addView(CinemaUi.label(body.context, title, 13f, true).apply {
            setTextColor(0xFF86DFFF.toInt())
            setPadding(0, TvUi.dp(context, 16), 0, TvUi.dp(context, 10))
        })
    }

    /**
     * Adds a non-interactive panel holding a title and a dimmer description. The panel has rounded
     * corners, a top-left to bottom-right gradient, a 1px border and a 12dp gap below.
     */
    fun card(body: LinearLayout, title: String, description: String) {
        val context = body.context
        body.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(TvUi.dp(context, 20), TvUi.dp(context, 16), TvUi.dp(context, 20), TvUi.dp(context, 16))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF15334F.toInt(), 0xFF0C1B34.toInt()),
            ).apply {
                cornerRadius = TvUi.dp(context, 12).toFloat()
                setStroke(1, 0xFF34546B.toInt())
            }
            addView(CinemaUi.label(context, title, 22f, true))
            addView(CinemaUi.label(context, description, 14f).apply {
                setTextColor(0xFFB6C8DF.toInt())
                setPadding(0, TvUi.dp(context, 6), 0, 0)
            })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            bottomMargin = TvUi.dp(context, 12)
        })
    }

    /**
     * Adds a full-width control 46dp high with an 8dp gap below it.
     */
    fun button(body: LinearLayout, title: String, action: () -> Unit) {
        body.addView(
            CinemaUi.button(body.context, title, action = action),
            LinearLayout.LayoutParams(MATCH_PARENT, TvUi.dp(body.context, 46)).apply {
                bottomMargin = TvUi.dp(body.context, 8)
            },
        )
    }

    /**
     * Lists the view and then all its descendants depth first, parent before children, so the
     * order follows the order in which views were added.
     */
    private fun View.restoreFocusViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group ->
            (0 until group.childCount).flatMap { group.getChildAt(it).restoreFocusViews() }
        }.orEmpty())

    /** Focuses the control whose content description matches, or else the first focusable control. */
    fun restoreFocus(body: LinearLayout, description: String?) {
        // With no match, the first focusable view in that order gets focus. A null description
        // matches the first candidate that has no content description. If nothing is focusable, no
        // focus is requested.
        body.restoreFocusViews()
            .filter(View::isFocusable)
            .let { candidates -> candidates.firstOrNull { it.contentDescription == description } ?: candidates.firstOrNull() }
            ?.requestFocus()
    }
}
