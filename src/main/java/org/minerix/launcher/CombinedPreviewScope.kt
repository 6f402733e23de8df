/*
 * Describes one cached-library preview, turning its fields into a hashed cache key and deciding
 * which screen data it may show. Call `permits` before `display`, because `display` throws when
 * `permits` is false. `display` keeps every row but blanks one result field and marks the screen
 * as still checking providers.
 */
package org.minerix.launcher

import java.security.MessageDigest

data class CombinedPreviewScope(val owner: String, val profile: String, val language: String, val country: String, val selected: List<String>, val visibility: String, val envelopes: List<String>, val kind: String, val category: String, val members: List<String>?, val page: Int) {
    fun key(providerStamp: String): String {
        // Each field is written as length:value, so "ab","c" gives "2:ab1:c" and "a","bc" gives
        // "1:a2:bc". A null members list becomes "<all>", while an empty list becomes "".
        val fields = listOf(
            owner,
            profile,
            language,
            country,
            visibility,
            kind,
            category,
            page.toString(),
            selected.joinToString(","),
            members?.joinToString("") { "${it.length}:$it" } ?: "<all>",
            providerStamp,
        ) + envelopes
        val encoded = fields.joinToString("") { "${it.length}:$it" }
        val digest = MessageDigest.getInstance("SHA-256").digest(encoded.toByteArray(Charsets.UTF_8))
        // The key is the fixed prefix followed by the 64 lowercase hex characters of the SHA-256
        // digest.
        return "checked-display-v1:${digest.joinToString("") { "%02x".format(it) }}"
    }

    /**
     * An empty selection never permits. Otherwise the page must match, and every row in all three
     * lists must come from a selected provider and have this kind.
     */
    fun permits(data: CombinedScreenData): Boolean = selected.isNotEmpty() && data.page == page &&
        (data.rows + data.recent + data.rated).all { row -> row.result.providerKey in selected && row.result.kind == kind }

    fun display(data: CombinedScreenData): CombinedScreenData {
        require(permits(data))
        return data.copy(
            rows = data.rows.displayRows(),
            recent = data.recent.displayRows(),
            rated = data.rated.displayRows(),
            message = "Cached library · Checking saved providers…",
            checkingProviders = true,
        )
    }

    private fun List<CombinedBrowseRow>.displayRows(): List<CombinedBrowseRow> = map { row ->
        // Only the fifth result field is blanked; everything else is kept.
        row.copy(result = row.result.run { copy(component1(), component2(), component3(), component4(), "") })
    }
}
