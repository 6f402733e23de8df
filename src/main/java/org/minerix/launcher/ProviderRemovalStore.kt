/*
 * Keeps two per-owner sets of provider keys in private SharedPreferences: a hidden set changed one
 * key at a time and a remote set replaced as a whole. Both are read fresh on every call and passed
 * to ProviderRemovalRules to decide visibility.
 */
package org.minerix.launcher

import android.content.Context
import android.content.SharedPreferences

class ProviderRemovalStore(context: Context, owner: String = ProviderLibraryOptions.owner(context)) {
    private val prefs = context.applicationContext.getSharedPreferences("provider-removals", Context.MODE_PRIVATE)

    /**
     * An empty owner falls back to "local", so stored keys never end in a bare dot.
     */
    private val suffix = owner.ifEmpty { "local" }

    /**
     * toSet() returns a copy, because the set SharedPreferences returns must not be modified.
     */
    fun hidden(): Set<String> = prefs.getStringSet("hidden.$suffix", emptySet()).orEmpty().toSet()

    fun remote(): Set<String> = prefs.getStringSet("remote.$suffix", emptySet()).orEmpty().toSet()

    fun remote(keys: Set<String>) {
        // Skips the disk write when the set is unchanged.
        if (keys == remote()) return
        // commit() so the state is written to disk before returning.
        check(prefs.edit().putStringSet("remote.$suffix", keys).commit())
    }

    fun hide(key: String) {
        // Only exactly 64 lowercase hex characters pass; uppercase input throws
        // IllegalArgumentException.
        require(key.matches(Regex("[a-f0-9]{64}")))
        // commit() so the removal is written to disk before returning.
        check(prefs.edit().putStringSet("hidden.$suffix", hidden() + key).commit())
    }

    fun restore(key: String) {
        // Restoring a key that is not hidden rewrites the same set and applies no format check.
        check(prefs.edit().putStringSet("hidden.$suffix", hidden() - key).commit())
    }

    fun visible(p: Provider): Boolean = ProviderRemovalRules.visible(p, hidden(), remote())
}
