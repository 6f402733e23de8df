/*
 * Keeps the launcher's provider-library settings in a private preferences file and picks the
 * screen that opens a library. Each setter writes with a blocking commit inside check, so a failed
 * write throws instead of being lost. Selection, pin and renames accept only keys of 64 lowercase
 * hex characters, and the getters drop stored values that break that rule. The companion builds
 * the Intent for a SearchScope from the device form and the combined flag.
 */
package org.minerix.launcher

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

class ProviderLibraryOptions(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "provider-library", Context.MODE_PRIVATE
    )

    var combined: Boolean
        get() = prefs.getBoolean("combined", false)
        set(value) { check(prefs.edit().putBoolean("combined", value).commit()) }

    /**
     * The getter returns an empty string unless the stored value is a valid key. The setter takes
     * only an empty string or a valid key and throws otherwise.
     */
    var pinned: String
        get() = prefs.getString("pinned", "").orEmpty().takeIf {
            it.matches(Regex("[a-f0-9]{64}"))
        }.orEmpty()
        set(value) {
            require(value.isEmpty() || value.matches(Regex("[a-f0-9]{64}")))
            check(prefs.edit().putString("pinned", value).commit())
        }

    /**
     * Stored sets have no stable order, so the keys are sorted before ProviderLibraryRules.keys
     * keeps the first eight valid ones; with ten valid keys stored, the last two in sorted order
     * are dropped.
     */
    fun selected(): List<String> =
        ProviderLibraryRules.keys(prefs.getStringSet("selected", emptySet()).orEmpty().sorted())

    fun selected(values: Collection<String>) {
        // The limit is checked on the raw count before invalid entries are filtered, so nine
        // values with one malformed still fail.
        require(values.size <= ProviderLibraryRules.MAX_COMBINED)
        check(prefs.edit().putStringSet("selected", ProviderLibraryRules.keys(values).toSet()).commit())
    }

    /**
     * Two separate commits: the selection is rewritten first, then the pin is cleared if it
     * pointed at the same key.
     */
    fun exclude(key: String) {
        selected(selected().filterNot { it == key })
        if (pinned == key) pinned = ""
    }

    /**
     * Missing or blank names fall back to the caller's text, and stored names are cut to 60
     * characters.
     */
    fun name(key: String, fallback: String) = prefs.getString("name.$key", null)
        ?.take(60).orEmpty().ifBlank { fallback }

    fun rename(key: String, value: String) {
        require(key.matches(Regex("[a-f0-9]{64}")))
        check(
            prefs.edit()
                .putString("name.$key", value.trim().take(60))
                .commit()
        )
    }

    companion object {
        /**
         * Any failure reading the account yields an empty string rather than an exception.
         */
        fun owner(context: Context) = runCatching { MembershipStore(context).accountId() }.getOrDefault("")

        fun library(context: Context, scope: SearchScope): Intent {
            // Phones and tablets always open the mobile movie, show or guide screen for these
            // three scopes, whatever the combined flag says.
            if (!DeviceForm.television(context) && scope in listOf(
                    SearchScope.MOVIE, SearchScope.SERIES, SearchScope.LIVE
                )
            ) {
                return Intent(context, when (scope) {
                    SearchScope.MOVIE -> MobileMoviesActivity::class.java
                    SearchScope.SERIES -> MobileShowsActivity::class.java
                    else -> GuideActivity::class.java
                })
            }
            return when {
                // Only scopes other than movie, series and live reach the combined-library branch
                // on a phone or tablet, because those three already returned above.
                ProviderLibraryOptions(context).combined && DeviceForm.television(context) -> when (scope) {
                    SearchScope.MOVIE -> Intent(context, CatalogActivity::class.java)
                    SearchScope.SERIES -> Intent(context, SeriesActivity::class.java)
                    SearchScope.LIVE -> Intent(context, GuideActivity::class.java)
                    else -> Intent(context, CombinedLibraryActivity::class.java).putExtra(
                        "scope",
                        scope.name
                    )
                }

                ProviderLibraryOptions(context).combined -> Intent(
                    context, CombinedLibraryActivity::class.java
                ).putExtra("scope", scope.name)

                !DeviceForm.television(context) -> Intent(
                    context,
                    MobileLibraryActivity::class.java
                ).putExtra("scope", scope.name)

                else -> when (scope) {
                    SearchScope.MOVIE -> Intent(context, CatalogActivity::class.java)
                        .putExtra("kind", "movie")
                    SearchScope.SERIES -> Intent(context, SeriesActivity::class.java)
                    // Without the combined flag, live opens TvActivity here, while the combined
                    // television branch sends live to GuideActivity.
                    SearchScope.LIVE -> Intent(context, TvActivity::class.java)
                    else -> Intent(context, SearchActivity::class.java)
                        .putExtra("scope", scope.name)
                }
            }
        }
    }
}
