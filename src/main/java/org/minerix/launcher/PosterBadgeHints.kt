/*
 * A process-wide, lock-guarded cache of source features keyed by a validated reference. It holds
 * at most 128 entries, and an entry is returned only while fresh and for the same name.
 */
package org.minerix.launcher

import java.util.LinkedHashMap

object PosterBadgeHints {
    private data class Hint(val name: String, val features: SourceFeatures, val at: Long)
    private val values = LinkedHashMap<String, Hint>()
    private val reference = Regex("[a-f0-9]{64}:(?:movie|series|episode):[0-9]{1,30}")
    @Volatile var changed: ((String) -> Unit)? = null

    @Synchronized
    fun remember(ref: String, name: String, features: SourceFeatures, now: Long = System.nanoTime() / 1_000_000) {
        // References that do not match the pattern are ignored, and changed does not fire for
        // them.
        if (!reference.matches(ref)) return
        // Removing first puts a re-remembered reference at the end, so the loop below evicts the
        // least recently remembered entry.
        values.remove(ref)
        // Input with no features only clears the old hint; changed still fires.
        if (features.height > 0 || features.captions) values[ref] = Hint(name.take(300), features, now)
        while (values.size > 128) values.remove(values.keys.first())
        changed?.invoke(ref)
    }

    @Synchronized
    fun get(ref: String, name: String, now: Long = System.nanoTime() / 1_000_000): SourceFeatures? {
        val hint = values[ref] ?: return null
        // Hints expire after two minutes
        if (now - hint.at !in 0L until 120_000L) { values.remove(ref); return null }
        // Compares only the first 300 characters, matching how the name was stored.
        return if (hint.name == name.take(300)) hint.features else null
    }
}
