/*
 * Converts the library selection to and from a versioned JSON record. Capture maps local keys to
 * provider ids, and selected maps them back. Both run the same strict validate, which throws
 * IllegalArgumentException on any record outside the format.
 */
package org.minerix.launcher

import org.json.JSONArray
import org.json.JSONObject

object ProviderLibrarySync {
    const val IDENTITY = "library:providers"

    fun validate(value: JSONObject) {
        // The record must hold exactly these three fields, with v equal to 1 and combined a real
        // boolean.
        require(value.keys().asSequence().toSet() == setOf("v", "combined", "providers"))
        require(value.getInt("v") == 1 && value.get("combined") is Boolean)
        val ids = value.getJSONArray("providers")
        require(ids.length() <= ProviderLibraryRules.MAX_COMBINED)
        val seen = mutableSetOf<String>()
        for (i in 0 until ids.length()) require(
            ids.getString(i).matches(Regex("[A-Za-z0-9_-]{8,80}")) && seen.add(ids.getString(i))
        )
        // A combined library with no providers is rejected.
        require(!value.getBoolean("combined") || ids.length() > 0)
    }

    fun capture(combined: Boolean, selected: Collection<String>, providerIds: Map<String, String>): JSONObject? {
        // Keys with no known id are dropped, then ids are deduplicated, sorted and capped at
        // eight.
        val ids = selected.mapNotNull(providerIds::get).distinct().sorted()
            .take(ProviderLibraryRules.MAX_COMBINED)
        // Returns null instead of building a record that validate would reject.
        if (combined && ids.isEmpty()) return null
        return JSONObject().put("v", 1).put("combined", combined)
            .put("providers", JSONArray(ids)).also(::validate)
    }

    fun selected(value: JSONObject, providerKeys: Map<String, String>, visible: Set<String>): List<String> {
        validate(value)
        val ids = value.getJSONArray("providers")
        // Ids are mapped back in document order, unknown ids are skipped and only visible keys are
        // kept.
        return (0 until ids.length()).mapNotNull { providerKeys[ids.getString(it)] }
            .filter(visible::contains).distinct().take(ProviderLibraryRules.MAX_COMBINED)
    }
}
