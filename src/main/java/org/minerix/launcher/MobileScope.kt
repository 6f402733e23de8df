/*
 * Builds one string from the owner, active profile, language signature, live country selection,
 * and either the combined provider list or the catalog revision, joined with "|", so any change
 * yields a different key.
 */
package org.minerix.launcher

import android.content.Context

object MobileScope {
    fun key(c: Context): String {
        val owner = ProviderLibraryOptions.owner(c)
        val profile = ProfileStore(c, owner).active().id
        val providers = ProviderLibraryOptions(c)
        return listOf(
            owner,
            profile,
            LanguageFilter(c, profile).signature,
            LiveCountryFilter(c, profile).selected,
            if (providers.combined) providers.selected().joinToString(",") else SearchCatalog.revision(c),
        ).joinToString("|")
    }
}
