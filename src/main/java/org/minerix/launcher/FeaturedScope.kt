/*
 * Builds a CombinedPreviewScope from current device state: the owner, the active profile, and that
 * profile's language and country filters. It joins the grid visibility and library settings into
 * one pipe-separated string and takes stored values from two private preference files. The focused
 * card (category), baseline (members) and generation (page) start empty, null or zero.
 */
package org.minerix.launcher

import android.content.Context

internal object FeaturedScope {
    fun capture(context: Context): CombinedPreviewScope {
        val owner = ProviderLibraryOptions.owner(context)
        // The profile id comes from the owner's store, so the owner must be read first.
        val profile = ProfileStore(context, owner).active().id
        val combinedLibraries = ProviderLibraryOptions(context)
        val languages = LanguageFilter(context, profile)
        val countries = LiveCountryFilter(context, profile)
        return CombinedPreviewScope(
            owner = owner,
            profile = profile,
            language = languages.signature,
            country = countries.selected,
            selected = combinedLibraries.selected(),
            visibility = listOf(
                CategoryGridPages.visibility(context, owner),
                combinedLibraries.combined,
                combinedLibraries.pinned
            ).joinToString("|"),
            envelopes = listOf(
                context.encrypted("provider_secure", "ciphertext"),
                context.encrypted("cloud_secure", "data")
            ),
            kind = "home-featured",
            category = "",
            members = null,
            page = 0
        )
    }

    /**
     * A missing entry gives an empty string.
     */
    private fun Context.encrypted(name: String, key: String): String =
        getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "").orEmpty()
}
