/*
 * Turns raw text into search terms: normalize applies NFKC folding and lowercasing, tokens builds
 * on it, and pattern wraps a token as a LIKE-style contains pattern. liveName and variant use
 * ChannelGrouping helpers to derive a channel's base name and a sort rank.
 */
package org.minerix.launcher

import java.text.Normalizer
import java.util.Locale

/**
 * Query normalization and tokenizing, plus the Live TV name and variant rules used by search.
 */
object SearchRules {
    const val PAGE_SIZE = 30

    private val spaces = Regex("")
    private val backup = Regex("""\b(?:backup|back up|bkp)\b""", RegexOption.IGNORE_CASE)
    private val quality = Regex("", RegexOption.IGNORE_CASE)
    private val brackets = Regex("")

    fun normalize(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace(spaces, " ")
            .trim()
    }

    fun tokens(query: String): List<String> {
        // Only the first 120 characters are read and at most 8 tokens are kept, so longer queries
        // are cut without notice.
        return normalize(query.take(120)).split(*charArrayOf()).filter { it.isNotEmpty() }.take(8)
    }

    fun pattern(token: String): String {
        // Backslash is escaped first so the escapes added for % and _ are not doubled; for
        // example, a_b becomes %a\_b%.
        val escaped = token
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
        return "%$escaped%"
    }

    fun liveName(category: String, name: String): String {
        val country = ChannelGrouping.categoryName(category).substringBefore('|', "").trim()
        // Strip the category's region prefix from the channel name, if there is one
        val withoutCountry = if (country.isEmpty()) {
            name
        } else {
            ChannelGrouping.normalized(name)
                .replace(Regex("^" + Regex.escape(country) + "", RegexOption.IGNORE_CASE), "")
        }
        return ChannelGrouping.normalized(withoutCountry)
            .replace(backup, "")
            .replace(quality, "")
            .replace(brackets, " ")
            .replace(spaces, " ")
            .trim(*charArrayOf())
    }

    fun variant(category: String, name: String): Pair<String, Int> {
        val displayName = ChannelGrouping.normalized(name)
        val detected = quality.find(displayName)?.value?.uppercase(Locale.ROOT).orEmpty()
        val isBackup = ChannelGrouping.isBackup(category) ||
            ChannelGrouping.isBackup(name)
        val qualityOrder = listOf("", "", "", "", "")
            .indexOf(detected)
            .let { if (it < 0) 5 else it }
        val label = "${if (isBackup) "Backup" else "Primary"} $detected"
        // The rank is the quality position times two, plus one for a backup, so a backup sorts
        // right after the primary of the same quality; an unknown quality gets index 5 and rank 10
        // or 11.
        return label to (qualityOrder * 2 + if (isBackup) 1 else 0)
    }

    fun typeName(kind: String): String {
        return when (kind) {
            "live" -> "Live TV"
            "series" -> "TV Shows"
            else -> "Movies"
        }
    }
}
