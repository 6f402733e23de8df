/*
 * Builds the mobile settings page as titled sections of tappable rows, added top to bottom in call
 * order. Each row either starts another activity through screen or runs an action such as a filter
 * chooser or a settings sidebar section. Row details are read once when onCreate runs, which is
 * why the language and country choosers recreate the activity to show the new values.
 */
package org.minerix.launcher

import android.app.Activity
import android.os.Bundle

class MobileSettingsActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val page = MobileChrome.page(this, "Settings", back = true)
        page.section("Account & continuity")
        screen(this, page, "Account & Premium", "Your plan, devices and membership", AccountActivity::class.java)
        screen(this, page, "Cloud Sync & Backups", "Providers, progress and account recovery", CloudSettingsActivity::class.java)
        screen(this, page, "Local Backup & Restore", "Save or restore your data on this device", LocalBackupActivity::class.java)
        screen(this, page, "Profiles", "Separate viewing history and favourites", ProfilesActivity::class.java)
        page.section("Your library")
        screen(this, page, "IPTV Providers", "Add, switch and combine authorised providers", ProviderManagerActivity::class.java)
        screen(this, page, "Add Xtream or M3U Provider", "Configure a provider on this phone", MobileProviderActivity::class.java)
        val activity = this
        // The label is read when the page is built; after a choice, recreate rebuilds the page so
        // the row shows the new selection.
        row(this, page, "IPTV Language", LanguageFilter(this).label) { LanguageFilter(activity).choose(activity) { activity.recreate() } }
        // The country chooser is offered the keys of LiveGuideRules.countries, and the page is
        // rebuilt after a choice, as with language.
        row(this, page, "Live TV Country", LiveCountryFilter(this).label) { LiveCountryFilter(activity).choose(activity, LiveGuideRules.countries.keys.toList()) { activity.recreate() } }
        // Opens the sidebar at the named section instead of starting a separate activity.
        row(this, page, "Home & Genre Rows", "Choose which movie and TV genres appear") { SettingsSidebar.show(activity, "Library rows") }
        screen(this, page, "Continue Watching", "Manage your resume entries", ViewingHistoryActivity::class.java)
        screen(this, page, "EPG Settings", "Guide sources and programme updates", EpgSettingsActivity::class.java)
        page.section("Playback & comfort")
        row(this, page, "Playback Preferences", "Picture size, autoplay and stream switching") { SettingsSidebar.show(activity, "Playback") }
        // The sleep timer label and brightness percentage are read once here and are not refreshed
        // by this row's action.
        row(this, page, "Sleep Timer & Brightness", "${SleepTimer.label(this)} · picture ${PictureBrightness.get(this)}% · this device") { SettingsSidebar.show(activity, "Bedtime") }
        screen(this, page, "Subtitles", "Languages, online subtitles and downloads", SubtitleSettingsActivity::class.java)
        row(this, page, "Sports Preferences", "Countries, follows and reminders") { SettingsSidebar.show(activity, "Sports") }
        page.section("Application")
        screen(this, page, "Check for Updates", "Keep MineRix up to date without losing your data", UpdatesActivity::class.java)
        row(this, page, "About & Legal", "Application information and responsible use") { SettingsSidebar.show(activity, "About & Legal") }
    }

    /**
     * Title and detail are merged into one content description so a screen reader announces the
     * row as a single item. Each row is appended to the page body with a 9dp gap below it.
     */
    private fun row(activity: MobileSettingsActivity, page: MobilePage, title: String, detail: String, action: () -> Unit) {
        val box = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL; background = MobileChrome.surface(); isClickable = true; isFocusable = true
            contentDescription = "$title. $detail"; setPadding(MobileChrome.dp(activity, 16), MobileChrome.dp(activity, 14), MobileChrome.dp(activity, 16), MobileChrome.dp(activity, 14))
            setOnClickListener { action() }
        }
        box.addView(MobileChrome.label(activity, title, 17f, true))
        box.addView(MobileChrome.label(activity, detail, 13f).apply { setTextColor(0xFFABC3DE.toInt()); setPadding(0, MobileChrome.dp(activity, 5), 0, 0) })
        page.body.addView(box, android.widget.LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = MobileChrome.dp(activity, 9) })
    }

    /**
     * Starts the given activity with an explicit intent that carries no extras.
     */
    private fun screen(activity: MobileSettingsActivity, page: MobilePage, title: String, detail: String, type: Class<out Activity>) =
        row(activity, page, title, detail) { activity.startActivity(android.content.Intent(activity, type)) }
}
