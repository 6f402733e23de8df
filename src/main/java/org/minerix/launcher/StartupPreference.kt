/*
 * Where MineRix opens: the home screen or the last watched live channel. storedValue is the text
 * kept under "startup" in minerix_settings and synced as that preference (CloudRules accepts only
 * these two); a missing or unknown stored text reads as HOME.
 */
package org.minerix.launcher

enum class StartupPreference(val storedValue: String) {
    HOME("home"),
    LAST_CHANNEL("last_channel");

    companion object {
        fun fromStored(value: String?): StartupPreference = entries.firstOrNull { it.storedValue == value } ?: HOME
    }
}
