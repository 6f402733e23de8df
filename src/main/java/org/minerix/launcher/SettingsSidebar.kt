/*
 * Builds a right-edge settings panel entirely in code, as a dialog whose single scrolling column
 * is cleared and refilled for each section. One local render lambda rebuilds the column for a
 * section name, records it in page, resets the scroll and moves focus to a requested child index.
 * The row, choose and interests helpers add tappable rows or pop up pickers whose callbacks save a
 * value and then call render again, so every label reflects the latest stored value. The back key
 * and the activity window's detachment both feed into dismissal, and dismissal restores focus to
 * the view that had it before the panel opened.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

// Settings sidebar shown as a dialog on the right edge. No layout XML is used.
object SettingsSidebar {
    /**
     * Opens the panel on initialSection and returns the already-shown dialog. A section name that
     * matches no branch of the when block still renders its title and a back row to Settings,
     * because those two are added before the branch is chosen. The SettingsStore created here is
     * shared by every render of this dialog.
     */
    fun show(activity: Activity, initialSection: String = "Settings"): Dialog {
        val settings = SettingsStore(activity)
        // Captured before the dialog takes focus so the dismiss listener can hand focus back to
        // the same view.
        val returnFocus = activity.currentFocus
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Every section's content goes into this one column, which render empties and refills, so
        // child indexes count from its top.
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 24))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF102A49.toInt(), 0xFF061226.toInt())
            ).apply {
                setStroke(dp(activity, 1), 0x555AA5CF)
            }
        }
        // Fill viewport stretches the column, and with it its gradient background, to the full
        // dialog height even when a section has only a few rows; the scroll view is not focusable,
        // so D-pad focus goes to the rows inside it.
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            isFocusable = false
            addView(body)
        }
        dialog.setContentView(scroll)

        // Holds the section currently shown; the back key reads it to decide between returning to
        // Settings and closing, and picker refreshes pass it back to render.
        var page = "Settings"
        // Declared before assignment because the rows built inside render call render themselves;
        // invoking it before the assignment further down would throw.
        lateinit var render: (String, Int) -> Unit

        // Secondary text style used both for explanatory paragraphs and for row descriptions.
        fun label(text: String, size: Float = 14f): TextView = CinemaUi.label(activity, text, size).apply {
            setTextColor(0xFFBDD0E5.toInt())
            setPadding(0, dp(activity, 5), 0, dp(activity, 10))
        }

        // Appends one full-width button to the column and returns it so render can use it as the
        // fallback focus target. The button is created with empty text and then emptied of
        // children so the custom two-line layout replaces its default content, and the title is
        // kept as its content description. A blank description leaves the row with a title only.
        fun row(title: String, description: String, action: () -> Unit): View {
            val button = CinemaUi.button(activity, "", action = action).apply {
                removeAllViews()
                contentDescription = title
            }
            val text = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    dp(activity, 14), dp(activity, 10),
                    dp(activity, 14), dp(activity, 10)
                )
            }
            text.addView(CinemaUi.label(activity, title, 16f, true))
            if (description.isNotBlank()) {
                text.addView(label(description, 12f).apply {
                    setPadding(0, dp(activity, 4), 0, 0)
                })
            }
            button.addView(text, FrameLayout.LayoutParams(-1, -2))
            // The 9dp bottom margin spaces consecutive rows; rows are added in call order, which
            // fixes the child indexes that render's focusIndex refers to.
            body.addView(button, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dp(activity, 9)
            })
            return button
        }

        // Shows a single-choice list with the stored value pre-checked. When the current value is
        // not among the choices, indexOf yields -1 and no item starts checked. Tapping an item
        // saves its index, closes the list and only then refreshes, so the rebuilt section already
        // shows the saved value; Cancel saves nothing and does not refresh.
        fun choose(
            title: String,
            choices: List<String>,
            selected: Int,
            save: (Int) -> Unit,
            refresh: () -> Unit
        ) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(choices.toTypedArray(), selected) { choice, which ->
                    save(which)
                    choice.dismiss()
                    refresh()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Prompts for free text and follows it through the sports store. Input is capped at 100
        // characters and trimmed. Blank text, or text already among the favourites, is skipped,
        // because toggling an existing favourite would unfollow it instead.
        fun interests(sports: SportsStore, kind: String, refresh: () -> Unit) {
            val input = EditText(activity).apply {
                hint = kind
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT
                filters = arrayOf(InputFilter.LengthFilter(100))
            }
            AlertDialog.Builder(activity)
                .setTitle("Follow $kind")
                .setView(input)
                .setPositiveButton("Follow") { _, _ ->
                    val value = input.text.toString().trim()
                    if (value.isNotBlank() && value !in sports.favourites()) {
                        // A failed toggle is ignored.
                        runCatching { sports.toggle(value) }
                    }
                    // Runs for every press of Follow, including skipped or failed input, so the
                    // section is always rebuilt afterwards.
                    refresh()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Rebuilds the column for section and then focuses body child focusIndex. Index 0 is
        // always the section title and index 1 the close or back row, so for Startup the option
        // rows sit at 3 and 4 and for Playback the Auto Play row sits at 4. If the requested child
        // is missing or not focusable, focus falls back to that close or back row.
        render = { section, focusIndex ->
            page = section
            body.removeAllViews()
            body.addView(CinemaUi.label(activity, section, 26f, true), LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dp(activity, 12)
            })
            val first = if (section == "Settings") {
                // Only the top-level page closes the panel from its first row; every subsection's
                // first row returns to Settings with focus on index 0, which falls back to that
                // page's first row whenever the title does not take focus.
                row("Close settings", "Return to your screen") { dialog.dismiss() }
            } else {
                row("‹ Settings", "") { render("Settings", 0) }
            }
            when (section) {
                "Settings" -> {
                    body.addView(label("Make MineRix yours"))
                    row("Account & Premium", "Free, seven-day trial and £5 Premium · up to three devices") {
                        activity.startActivity(Intent(activity, AccountActivity::class.java))
                    }
                    row("Cloud Sync & backups", "Encrypted providers, cross-device continuity and recovery") {
                        activity.startActivity(Intent(activity, CloudSettingsActivity::class.java))
                    }
                    row("Local Backup & Restore", "Save on this TV · no password needed · available on Free") {
                        activity.startActivity(Intent(activity, LocalBackupActivity::class.java))
                    }
                    row("Check for Updates", "Download the latest MineRix from app.example · Free") {
                        activity.startActivity(Intent(activity, UpdatesActivity::class.java))
                    }
                    row("Continue Watching", "Remove individual resume entries or clear the list") {
                        activity.startActivity(Intent(activity, ViewingHistoryActivity::class.java))
                    }
                    row("Profiles", "Separate viewing history and saved lists") {
                        activity.startActivity(Intent(activity, ProfilesActivity::class.java))
                    }
                    row("Library rows", "Choose Movie and TV Show genres for this profile") { render("Library rows", 0) }
                    // The description reflects the saved startup choice, and any value other than
                    // HOME reads as the last watched channel.
                    row("Startup", if (settings.startup == StartupPreference.HOME) "Home Screen" else "Last Watched Channel") { render("Startup", 0) }
                    row("Playback", "Next episodes, credits and stream switching") { render("Playback", 0) }
                    row("Bedtime", "Sleep timer and picture brightness · this device") { render("Bedtime", 0) }
                    row("Subtitles", "Languages, SubDL key and downloaded subtitles") {
                        activity.startActivity(Intent(activity, SubtitleSettingsActivity::class.java))
                    }
                    row("Sports", "Country, follows, reminders and viewing preferences") { render("Sports", 0) }
                    row("Live TV & recordings", "Pause buffer and recording storage") {
                        activity.startActivity(Intent(activity, RecordingsActivity::class.java).putExtra("settings", true))
                    }
                    row("IPTV Providers", "Save providers, switch accounts or combine their libraries") {
                        activity.startActivity(Intent(activity, ProviderManagerActivity::class.java))
                    }
                    row("EPG Settings", "Custom XMLTV guide sources and updates") {
                        activity.startActivity(Intent(activity, EpgSettingsActivity::class.java))
                    }
                    // The sidebar is dismissed before the country picker opens, and a completed
                    // choice recreates the activity so screens reload with the new filter; each
                    // row builds fresh filter objects to read the current label.
                    row("Live TV Country", LiveCountryFilter(activity).label + " · Guide and live search · provider country tags") { dialog.dismiss(); LiveCountryFilter(activity).choose(activity, LiveGuideRules.countries.keys.toList()) { activity.recreate() } }
                    // Works like the country row: the panel closes first, and a completed language
                    // choice recreates the activity.
                    row("IPTV Language", LanguageFilter(activity).label + " · " + LanguageFilter(activity).detail + " · Movies, shows and Home · Live TV has its own country choice") { dialog.dismiss(); LanguageFilter(activity).choose(activity) { activity.recreate() } }
                    row("About & Legal", "Responsible use and application information") { render("About & Legal", 0) }
                }
                "Library rows" -> {
                    body.addView(label("Genres come from your provider categories. Unavailable genres stay hidden. All Categories and Search still include your full library."))
                    // Both genre rows close the panel before opening the chooser for one library
                    // type, so the chooser is not stacked over the sidebar.
                    row("Movie genre rows", "Action, Comedy, Drama and more") { dialog.dismiss(); LibraryRows(activity, "movie").choose(activity) }
                    row("TV show genre rows", "Action, Comedy, Drama and more") { dialog.dismiss(); LibraryRows(activity, "series").choose(activity) }
                }
                "About & Legal" -> {
                    body.addView(label("MineRix is a media player. It does not supply TV channels, films, subscriptions or viewing rights. Only connect services and watch content you are authorised to access. You are responsible for checking your provider and permissions. Premium pays for MineRix application features, not IPTV content. Nothing in this notice limits your statutory rights."))
                    body.addView(label("Sports information: TheSportsDB. Formula 1 schedules and standings: Jolpica F1. Optional football tables: football-data.org. Coverage depends on supplied information. Channel matching uses your local IPTV catalogue and EPG; neither is uploaded to the sports service."))
                    body.addView(label("MineRix / KierFlix uses native Android components and AndroidX Media3. Sports data and artwork remain the property of their respective owners."))
                }
                "Bedtime" -> {
                    // The timer and brightness dialogs call back into render so the row
                    // descriptions show the new values; the same two controls appear under
                    // Playback and refresh that page instead.
                    row("Sleep timer", SleepTimer.label(activity)) { BedtimeUi.timer(activity) { render("Bedtime", 0) } }
                    row("Picture brightness", "${PictureBrightness.get(activity)}% · video only") { BedtimeUi.brightness(activity) { render("Bedtime", 0) } }
                    body.addView(label("The timer starts when selected and stops playback, keeping your resume position. It continues across episode changes; it does not power off the TV or cancel recordings. No wake-up alarm or background service is used."))
                    body.addView(label("Dimming affects MineRix video only, below captions and controls. It does not change your TV or phone system brightness. These settings stay on this device."))
                }
                "Startup" -> {
                    body.addView(label("Choose where MineRix opens. Without a saved channel, it opens Home."))
                    // One row per StartupPreference entry, in declaration order, with a filled
                    // marker on the saved one.
                    StartupPreference.entries.forEach { option ->
                        row(
                            (if (settings.startup == option) "●  " else "○  ") +
                                if (option == StartupPreference.HOME) "Home Screen" else "Last Watched Channel",
                            ""
                        ) {
                            settings.startup = option
                            // Children 0 to 2 are the title, the back row and the explanation, so
                            // an entry with ordinal n sits at n + 3; HOME at ordinal 0, for
                            // example, is refocused at index 3 after being chosen.
                            render("Startup", option.ordinal + 3)
                        }
                    }
                }
                "Playback" -> {
                    // Closes the panel before starting the mirror client with both extras set.
                    row("Watch Together", "Find a programme playing on another device") { dialog.dismiss(); activity.startActivity(Intent(activity, MirrorClientActivity::class.java).putExtra("saved_tv", true).putExtra("find_playback", true)) }
                    row("Default picture size", PlayerAspectStore(activity).default.label) {
                        val options = PlayerAspect.entries.map { it.label }
                        // A fresh aspect store is read for the pre-checked index and written on
                        // save, so the value shown after refresh is the one just stored.
                        choose(
                            "Picture size", options, PlayerAspect.entries.indexOf(PlayerAspectStore(activity).default),
                            { PlayerAspectStore(activity).default = PlayerAspect.entries[it] }
                        ) { render(page, 0) }
                    }
                    // Toggles without a picker and rebuilds with focus on index 4, which is this
                    // row's position after the title, back row, Watch Together and picture size
                    // rows.
                    row("Auto Play Next Episode", if (settings.autoNext) "On" else "Off") {
                        settings.autoNext = !settings.autoNext
                        render("Playback", 4)
                    }
                    // The countdown values 5, 10, 15 and 20 are the only offered choices; a stored
                    // value outside them leaves nothing pre-checked.
                    row("Next Episode Countdown", "${settings.nextCountdown} seconds") {
                        val values = listOf(5, 10, 15, 20)
                        choose(
                            "Next Episode Countdown", values.map { "$it seconds" },
                            values.indexOf(settings.nextCountdown),
                            { settings.nextCountdown = values[it] }
                        ) { render(page, 0) }
                    }
                    row(
                        "Credits method",
                        if (settings.visualCredits) "Visual detection · experimental"
                        else "Standard timing · lightweight"
                    ) {
                        // Index 0 is standard timing and index 1 visual detection, matching the
                        // pre-checked index computed from visualCredits.
                        choose(
                            "Credits detection method",
                            listOf(
                                "Standard timing (lightweight)",
                                "Visual detection (experimental)"
                            ),
                            if (settings.visualCredits) 1 else 0,
                            {
                                // Choosing standard timing always saves, while choosing visual
                                // detection saves only when Membership.require returns true; if it
                                // returns false the stored method stays unchanged, though the
                                // section still refreshes.
                                if (it == 0 || Membership.require(
                                        activity, PremiumFeature.VISUAL_CREDITS
                                    )
                                ) settings.visualCredits = it == 1
                            }
                        ) { render(page, 0) }
                    }
                    row(
                        "Estimated credits fallback",
                        if (settings.creditsFallback == 0) "Markers only"
                        else "${settings.creditsFallback} seconds before the end"
                    ) {
                        // Zero means no estimated fallback, so the list and the row show "Markers
                        // only" for it; picking 60, for instance, stores 60 and the row then reads
                        // "60 seconds before the end".
                        val values = listOf(0, 30, 60, 90, 120)
                        choose(
                            "When credits markers are unavailable",
                            values.map {
                                if (it == 0) "Markers only" else "$it seconds before the end"
                            },
                            values.indexOf(settings.creditsFallback),
                            { settings.creditsFallback = values[it] }
                        ) { render(page, 0) }
                    }
                    // Offers fixed stall timeouts of 5 to 30 seconds for live failover; the chosen
                    // number is stored as it is.
                    row("Automatic stream switch", "${settings.failoverSeconds} seconds without live playback progress") {
                        val values = listOf(5, 10, 15, 20, 30)
                        choose(
                            "Switch a stalled live stream after…", values.map { "$it seconds" },
                            values.indexOf(settings.failoverSeconds),
                            { settings.failoverSeconds = values[it] }
                        ) { render(page, 0) }
                    }
                    // Same controls as in Bedtime, but their refresh keeps the user on Playback.
                    row("Sleep timer", SleepTimer.label(activity)) { BedtimeUi.timer(activity) { render("Playback", 0) } }
                    row("Picture brightness", "${PictureBrightness.get(activity)}% · this device") {
                        BedtimeUi.brightness(activity) { render("Playback", 0) }
                    }
                    body.addView(label("Saved/provider credits markers take priority. Estimated timing can be inaccurate. Visual detection uses extra processing and is experimental image analysis, not trained AI. Frames stay on the device."))
                    body.addView(label("Use MENU during playback for captions, recording and episode credits options."))
                }
                "Sports" -> {
                    // A new SportsStore is created on each render of this section, so each render
                    // reads the current sports values.
                    val sports = SportsStore(activity)
                    row("Country / Region", sports.country) {
                        choose(
                            "Country / Region", SportsPolicy.countries,
                            SportsPolicy.countries.indexOf(sports.country),
                            { sports.country = SportsPolicy.countries[it] }
                        ) { render(page, 0) }
                    }
                    // Each tick or untick toggles that sport at once, and Done only closes the
                    // list, so changes stay saved even if the list is dismissed another way. The
                    // checked states come from the favourites at the moment the list opens.
                    row("Favourite sports", "Choose the sports you follow") {
                        // Bundled sports followed by a few common extras.
                        val values = SportsJson.sports + listOf(
                            "Cricket", "Golf", "Basketball", "Ice Hockey", "American Football", "Baseball"
                        )
                        AlertDialog.Builder(activity)
                            .setTitle("Favourite sports")
                            .setMultiChoiceItems(
                                values.toTypedArray(),
                                values.map { it in sports.favourites() }.toBooleanArray()
                            ) { _, which, _ -> sports.toggle(values[which]) }
                            .setPositiveButton("Done", null)
                            .show()
                    }
                    // Teams and competitions share one input dialog and differ only in the prompt
                    // text.
                    row("Favourite teams", "Add a team, driver or player") {
                        interests(sports, "team or competitor") { render("Sports", 0) }
                    }
                    row("Favourite competitions", "Follow a league or tournament") {
                        interests(sports, "competition") { render("Sports", 0) }
                    }
                    // The list is a sorted snapshot taken when the row is pressed. Every entry is
                    // already followed, so toggling the chosen one unfollows it before the section
                    // is rebuilt with the new count. With no favourites the dialog lists nothing.
                    row("Manage followed interests", "${sports.favourites().size} saved") {
                        val followed = sports.favourites().sorted()
                        AlertDialog.Builder(activity)
                            .setTitle("Select an interest to unfollow")
                            .setItems(followed.toTypedArray()) { _, which ->
                                sports.toggle(followed[which])
                                render("Sports", 0)
                            }
                            .setNegativeButton("Close", null)
                            .show()
                    }
                    row("Spoiler-free mode", if (sports.spoilers) "Scores hidden until revealed" else "Off") {
                        sports.spoilers = !sports.spoilers
                        render("Sports", 0)
                    }
                    row("Match reminders", "View or remove saved reminders") {
                        // Only reminders whose start time is still in the future are listed; past
                        // ones are left out rather than offered for removal.
                        val saved = sports.reminders().filter { it.start > System.currentTimeMillis() }
                        if (saved.isEmpty()) {
                            AlertDialog.Builder(activity)
                                .setMessage("No upcoming reminders. Choose Remind me on an event to add one.")
                                .setPositiveButton("OK", null).show()
                        } else {
                            // Selecting a title turns that reminder off through SportsReminders
                            // using the same filtered list, so positions match the shown titles;
                            // the section is not rebuilt afterwards.
                            AlertDialog.Builder(activity)
                                .setTitle("Select a reminder to remove")
                                .setItems(saved.map { it.title }.toTypedArray()) { _, which ->
                                    SportsReminders.set(activity, saved[which], false)
                                }
                                .setNegativeButton("Close", null)
                                .show()
                        }
                    }
                    row("Sports notifications", if (sports.notifications) "On" else "Off") {
                        sports.notifications = !sports.notifications
                        render("Sports", 0)
                    }
                    // Quality is stored as one of three display strings, and a stored value
                    // outside them leaves no item pre-checked.
                    row("Preferred channel quality", sports.quality) {
                        val values = listOf("Automatic", "HD", "SD")
                        val selected = values.indexOf(sports.quality)
                        choose(
                            "Preferred channel quality", values, selected,
                            { sports.quality = values[it] }
                        ) { render(page, 0) }
                    }
                    row("Advanced", "Channel overrides and diagnostics") { render("Sports advanced", 0) }
                }
                "Sports advanced" -> {
                    // Reads the last opened event once per render; both override rows act on that
                    // snapshot.
                    val sports = SportsStore(activity)
                    val event = sports.lastEvent
                    // With no recorded event this row only shows a prompt and does nothing when
                    // pressed; otherwise it opens live search scoped to mapping that event's id.
                    row("Channel override", event?.title ?: "Open an event first") {
                        event?.let {
                            activity.startActivity(
                                Intent(activity, SearchActivity::class.java)
                                    .putExtra("scope", "LIVE")
                                    .putExtra("sports_mapping_event", it.id)
                            )
                        }
                    }
                    // Passes null as the channel for the event under the stored provider's
                    // identity; when no provider credentials load, nothing is changed, but the
                    // section is still rebuilt.
                    row("Remove channel override", event?.title ?: "") {
                        event?.let {
                            CredentialStore(activity).load()?.let { provider ->
                                sports.map(SeriesHistory.identity(provider), it.id, null)
                            }
                        }
                        render("Sports advanced", 0)
                    }
                    row(
                        "Demonstration mode",
                        if (sports.mode == "demo") "On · Fictional events" else "Off"
                    ) {
                        // Only the exact value "demo" counts as on, so any other stored mode shows
                        // Off and switching it sets "demo"; switching off always stores "cloud".
                        sports.mode = if (sports.mode == "demo") "cloud" else "demo"
                        render("Sports advanced", 0)
                    }
                    row("Diagnostics", "Service address and local catalogue status") {
                        // A blank revision is treated as no provider connected; otherwise the
                        // message reports whether the live catalogue is fresh for that revision.
                        val revision = SearchCatalog.revision(activity)
                        AlertDialog.Builder(activity)
                            .setTitle("Sports diagnostics")
                            .setMessage(
                                "Service: https://sports.app.example\n" +
                                    "Country: ${sports.country}\n" +
                                    (if (revision.isBlank()) "TV provider not connected"
                                    else "Local live catalogue: " +
                                        (if (SearchCatalog.database(activity).fresh(revision, "live")) "ready" else "not indexed yet")) +
                                    "\nAutomatic matches require programme and event evidence. IPTV credentials stay on this device."
                            )
                            .setPositiveButton("Close", null).show()
                    }
                    row("Clear local sports cache", "Reload saved sports information") {
                        // Deletes only plain files directly inside the sports-hub cache folder,
                        // leaving subfolders alone; a missing folder makes listFiles return null
                        // and nothing is deleted, yet the confirmation toast is still shown.
                        File(activity.cacheDir, "sports-hub").listFiles()?.filter { it.isFile }?.forEach { it.delete() }
                        Toast.makeText(activity, "Sports cache cleared", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            scroll.scrollTo(0, 0)
            (body.getChildAt(focusIndex)?.takeIf { it.isFocusable } ?: first).requestFocus()
        }
        // Back is consumed on both key down and key up but acts only on key up, so one press moves
        // exactly one level: from a subsection to Settings, or from Settings to closed. All other
        // keys return false and keep their normal handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (page != "Settings") {
                        render("Settings", 0)
                    } else {
                        dialog.dismiss()
                    }
                }
                true
            } else {
                false
            }
        }
        // Tracks the activity's window while the sidebar is showing.
        val lifecycle = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                dialog.dismiss()
            }
        }
        activity.window.decorView.addOnAttachStateChangeListener(lifecycle)
        // Unregisters the detach listener so the closed dialog is not held by the activity, then
        // returns focus only if the earlier view is still attached.
        dialog.setOnDismissListener {
            activity.window.decorView.removeOnAttachStateChangeListener(lifecycle)
            returnFocus?.let { if (it.isAttachedToWindow) it.requestFocus() }
        }
        // The window is configured after show so the transparent background, end gravity, size and
        // dim apply to the shown dialog.
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.END)
            // Width is the smaller of 420dp and 90% of the screen; on a 1920px screen at density
            // 2, 420dp is 840px against 1728px, so the panel is 840px wide.
            setLayout(
                minOf(dp(activity, 420), (activity.resources.displayMetrics.widthPixels * 0.9f).toInt()),
                WindowManager.LayoutParams.MATCH_PARENT
            )
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.6f)
        }
        // Rendering after show lets the first focus request land in a visible window.
        render(initialSection, 0)
        return dialog
    }

    /**
     * Converts dp to pixels by delegating to TvUi with this activity.
     */
    private fun dp(activity: Activity, value: Int): Int = TvUi.dp(activity, value)
}
