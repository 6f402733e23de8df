/*
 * Builds the shared look and navigation of the mobile screens: colour constants and a rounded
 * surface drawable feed the label, button and header factories, while navigate, more, search and
 * connect turn taps into activity launches. Premium destinations pass through Membership.require
 * first and are dropped when it returns false. The Watch Together flow reads and clears
 * MirrorTrust state, and only forwards a pairing link's fragment once its scheme, host and path
 * match. Every helper takes the calling Activity and keeps no state of its own.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Shared header, navigation and widget helpers for the mobile screens.
 */
object MobileChrome {
    const val NAVY = 0xFF071326.toInt()
    const val CYAN = 0xFF70DEFF.toInt()
    const val MUTED = 0xFFABC3DE.toInt()
    fun dp(a: Context, n: Int) = TvUi.dp(a, n)

    /**
     * A selected surface gets the lighter fill and a 2 pixel CYAN stroke, an unselected one the
     * darker fill and a 1 pixel stroke; the radius and stroke widths are raw pixels, not dp.
     */
    fun surface(selected: Boolean = false) = GradientDrawable().apply {
        cornerRadius = 16f
        setColor(if (selected) 0xFF153A58.toInt() else 0xFF0E213A.toInt())
        setStroke(if (selected) 2 else 1, if (selected) CYAN else 0xFF294360.toInt())
    }

    fun label(c: Context, text: String, size: Float = 16f, bold: Boolean = false) =
        TextView(c).apply {
            this.text = text; textSize = size; setTextColor(0xFFFFFFFF.toInt())
            // Turning off font padding drops the extra space above and below the glyphs, so labels
            // line up tightly with their neighbours.
            if (bold) setTypeface(typeface, Typeface.BOLD); includeFontPadding = false
        }

    /**
     * A primary button reuses the selected surface; the 48dp minimum height keeps a usable touch
     * target, and minimumWidth 0 lets one-character titles such as the back arrow stay narrow.
     */
    fun action(a: Activity, title: String, primary: Boolean = false, run: () -> Unit) = Button(a).apply {
        text = title; contentDescription = title; isAllCaps = false; textSize = 14f; setTextColor(0xFFFFFFFF.toInt())
        minHeight = dp(a, 48); minimumWidth = 0; setPadding(dp(a, 14), dp(a, 8), dp(a, 14), dp(a, 8))
        background = surface(primary); setOnClickListener { run() }
    }

    fun search(a: Activity, scope: SearchScope = SearchScope.GLOBAL) {
        // The scope travels as the enum's name string, so the receiving activity has to map it
        // back by name.
        val target = if (ProviderLibraryOptions(a).combined) CombinedLibraryActivity::class.java
        else MobileLibraryActivity::class.java
        a.startActivity(Intent(a, target).putExtra("scope", scope.name).putExtra("search", true))
    }

    fun navigate(a: Activity, title: String) {
        // Titles are matched exactly, and an unknown title returns without launching anything, so
        // labels offered elsewhere must match these strings.
        val intent = when (title) {
            "Home" -> Intent(a, MobileActivity::class.java)
            "Live TV" -> Intent(a, GuideActivity::class.java)
            "Sports Hub" -> {
                // When require returns false, no intent is built and navigation stops here.
                if (!Membership.require(a, PremiumFeature.SPORTS)) return
                Intent(a, SportsActivity::class.java)
            }
            "Movies" -> Intent(a, MobileMoviesActivity::class.java)
            "TV Shows" -> Intent(a, MobileShowsActivity::class.java)
            "My List" -> {
                if (!Membership.require(a, PremiumFeature.MY_LIST)) return
                // My List reuses the library screen, fixed to the SERIES scope with the my_list
                // flag set.
                Intent(a, MobileLibraryActivity::class.java)
                    .putExtra("scope", "SERIES").putExtra("my_list", true)
            }
            "Recordings" -> Intent(a, RecordingsActivity::class.java)
            "Providers" -> Intent(a, ProviderManagerActivity::class.java)
            "Settings" -> Intent(a, MobileSettingsActivity::class.java)
            else -> return
        }
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking
        // another copy.
        a.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    fun more(a: Activity) {
        // Watch Together and Refresh & Sync are handled before navigate; every other label must be
        // a title navigate knows.
        val labels = arrayOf("Sports Hub", "My List", "Recordings", "Watch Together", "Providers", "Refresh & Sync", "Settings")
        AlertDialog.Builder(a).setTitle("Your CouchBox").setItems(labels) { _, which ->
            if (labels[which] == "Watch Together") connect(a)
            else if (labels[which] == "Refresh & Sync") CloudSync.refresh(a)
            else navigate(a, labels[which])
        }.setNegativeButton("Close", null).show()
    }

    fun connect(a: Activity) {
        val options = mutableListOf("Connect to My TV", "Join with a pairing link")
        // The forget option is appended only when trust data holds "tv", so the else branch below
        // is reachable only then.
        if (MirrorTrust(a).load().has("tv")) options += "Forget saved TV"
        AlertDialog.Builder(a).setTitle("Watch Together").setItems(options.toTypedArray()) { _, which ->
            when (which) {
                // This path sends the saved_tv flag rather than an invitation.
                0 -> a.startActivity(Intent(a, MirrorClientActivity::class.java).putExtra("saved_tv", true))
                1 -> {
                    val input = EditText(a).apply {
                        hint = "Pairing link from your TV"; setSingleLine()
                        inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    }
                    AlertDialog.Builder(a).setTitle("Join your TV").setView(input)
                        .setPositiveButton("Join") { _, _ ->
                            // Only pairing links of the known forms carry an invitation in their fragment
                            val link = runCatching { Uri.parse(input.text.toString().trim()) }.getOrNull()
                            // A link passes only with https, that exact host and path /join, or
                            // with the app's own scheme and host mirror; for example such a link
                            // ending in #abc forwards "abc".
                            val valid = link != null && (
                                (link.scheme == "https" && link.host == "tv-share.example" && link.path == "/join") ||
                                    (link.scheme == "minerix" && link.host == "mirror"))
                            // Rejected links give a null fragment, so the same toast covers both
                            // unrecognised links and recognised ones with an empty fragment.
                            val fragment = if (valid) link?.fragment else null
                            if (fragment.isNullOrBlank()) Toast.makeText(a, "Use the pairing link from your own TV.", Toast.LENGTH_LONG).show()
                            else a.startActivity(Intent(a, MirrorClientActivity::class.java).putExtra("invitation", fragment))
                        }.setNegativeButton("Cancel", null).show()
                }
                else -> AlertDialog.Builder(a).setTitle("Forget saved TV?")
                    .setMessage("You can reconnect with your CouchBox account or pair again.")
                    .setPositiveButton("Forget") { _, _ -> MirrorTrust(a).clear() }
                    .setNegativeButton("Cancel", null).show()
            }
        }.setNegativeButton("Back", null).show()
    }

    /**
     * Children are laid out left to right: optional back button, brand, spacer, then icon buttons.
     */
    fun header(a: Activity, back: Boolean = false, scope: SearchScope = SearchScope.GLOBAL) = LinearLayout(a).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(a, 16), dp(a, 4), dp(a, 12), dp(a, 4))
        setBackgroundColor(NAVY)
        if (back) addView(action(a, "‹") { a.finish() }, LinearLayout.LayoutParams(dp(a, 44), dp(a, 46)).apply { rightMargin = dp(a, 8) })
        addView(BrandView(a), LinearLayout.LayoutParams(dp(a, 132), dp(a, 42)))
        // A zero-width view with weight 1 soaks up the free space, pushing the icons to the right
        // edge.
        addView(View(a), LinearLayout.LayoutParams(0, 1, 1f))
        fun icon(name: String, run: () -> Unit) = addView(FrameLayout(a).apply {
            contentDescription = name; isFocusable = true; isClickable = true; background = surface(false)
            setOnClickListener { run() }
            addView(SymbolView(a, name), FrameLayout.LayoutParams(dp(a, 20), dp(a, 20), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(a, 44), dp(a, 44)).apply { leftMargin = dp(a, 6) })
        icon("Search") { search(a, scope) }
        // The settings screen gets no settings icon, so it never relaunches itself.
        if (a !is MobileSettingsActivity) icon("Settings") { navigate(a, "Settings") }
    }

    /**
     * Builds the page through MobilePage with the same arguments.
     */
    internal fun page(a: Activity, title: String, selected: String? = null, back: Boolean = false) = MobilePage(a, title, selected, back)
}
