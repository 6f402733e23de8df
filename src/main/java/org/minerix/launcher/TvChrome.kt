/*
 * Builds the horizontal top navigation bar shared by the launcher's screens. From left to right it
 * holds a brand view, a fixed list of route buttons, a flexible spacer, a profile avatar and a
 * settings button. The `active` label decides which route button is drawn selected and what
 * clicking it does. Clicks on other routes go through `navigate`, which checks premium gates,
 * starts the target activity, and then closes the current screen unless it is `MainActivity`.
 */
package org.minerix.launcher

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

@SuppressLint("ViewConstructor") class TvChrome(
    private val activity: Activity,
    active: String,
    private val settingsAction: (() -> Unit)? = null,
    private val currentAction: (() -> Unit)? = null,
) : LinearLayout(activity) {
    private fun dp(value: Int) = TvUi.dp(activity, value)

    /**
     * Assigned once in `init` and exposed so callers can reach the settings button view; its type
     * is only `View`, although it is cast to `FrameLayout` when its icon is added.
     */
    val settings: View

    init {
	        Membership.refreshAsync(activity)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(
            BrandView(activity),
	            LayoutParams(dp(125), dp(48)).apply { rightMargin = dp(8) },
        )
	        val routes = listOf("Search", "Home", "Live TV", "TV Shows", "Movies", "Sport", "My List", "Recordings")
	        routes.forEach { label ->
	            val button = CinemaUi.button(activity, label, active == label) {
	                // The route equal to `active` is drawn selected, and clicking it runs
	                // `currentAction`, which does nothing when that is null. Any other route
	                // navigates away, so an `active` value that matches no label, such as
	                // "Settings", selects no route button.
	                if (label == active) currentAction?.invoke() else navigate(label)
            }
	            if (label == "Search") {
	                button.addView(
	                    SymbolView(activity, "Search"),
	                    FrameLayout.LayoutParams(dp(15), dp(15), Gravity.CENTER_VERTICAL or Gravity.START)
	                        .apply { leftMargin = dp(8) },
	                )
	                // Shift the label right to make room for the search icon.
	                (button.getChildAt(0) as TextView).setPadding(dp(18), 0, 0, 0)
	            }
	            // Widths are in dp and set per label, with 62 for anything else; for example
	            // "Recordings" gets dp(86), which is 172 px at density 2. Every button is 38 dp
	            // tall with a 5 dp gap after it.
	            val width = when(label) {
	                "Search" -> 78
	                "Home" -> 58
	                "Movies" -> 62
	                "TV Shows" -> 80
	                "Live TV" -> 65
	                "Sport" -> 62
	                "My List" -> 65
	                "Recordings" -> 86
	                else -> 62
	            }
	            addView(button, LayoutParams(dp(width), dp(38)).apply { rightMargin = dp(5) })
        }
        // Flexible spacer pushes the profile and settings buttons to the right edge.
        addView(View(activity), LayoutParams(0, 1, 1f))
        // The avatar shows the profile name's first character in upper case; an empty name gives
        // an empty label because `take(1)` returns "".
        val profile = ProfileStore(activity).active()
        val avatar = CinemaUi.button(
            activity,
	            profile.name.take(1).uppercase(),
        ) { activity.startActivity(Intent(activity, ProfilesActivity::class.java)) }
        avatar.contentDescription = "Profile: ${profile.name}"
	        addView(avatar, LayoutParams(dp(38), dp(38)).apply { rightMargin = dp(6) })
        // Drawn selected only when `active` is "Settings". When `settingsAction` is non-null,
        // `invoke()` returns Unit, so the sidebar is skipped; when it is null, the safe call
        // yields null and `SettingsSidebar.show` runs.
        settings = CinemaUi.button(activity, "", active == "Settings") {
            settingsAction?.invoke() ?: SettingsSidebar.show(activity)
        }
        settings.contentDescription = "Settings"
        (settings as FrameLayout).addView(
	            SymbolView(activity, "Settings"),
            FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER),
        )
	        addView(settings, LayoutParams(dp(38), dp(38)))
    }

	    private fun navigate(label: String) {
	        // When a membership check returns false, the method returns early and no intent is
	        // started.
	        if (label == "Sport" && !Membership.require(activity, PremiumFeature.SPORTS)) return
	        if (label == "My List" && !Membership.require(activity, PremiumFeature.MY_LIST)) return
	        val intent = when(label) {
            "Home", "Settings" -> Intent(activity, MainActivity::class.java)
	                .putExtra("settings", label == "Settings")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
	            "Live TV" -> ProviderLibraryOptions.library(activity, SearchScope.LIVE)
	            "Movies" -> ProviderLibraryOptions.library(activity, SearchScope.MOVIE)
	            "TV Shows" -> ProviderLibraryOptions.library(activity, SearchScope.SERIES)
	            "Search" -> ProviderLibraryOptions.library(activity, SearchScope.GLOBAL)
	            "Sport" -> Intent(activity, SportsActivity::class.java)
	            "My List" -> Intent(activity, SeriesActivity::class.java).putExtra("my_list", true)
	            "Recordings" -> Intent(activity, RecordingsActivity::class.java)
	            else -> ProviderLibraryOptions.library(activity, SearchScope.LIVE)
	        }
	        activity.startActivity(intent)
        // Non-main screens finish after starting the target, so each route switch replaces the
        // current screen instead of stacking on it. The Home intent's CLEAR_TOP and SINGLE_TOP
        // flags reuse an existing `MainActivity` rather than creating a new one.
        if (activity !is MainActivity) activity.finish()
    }

}
