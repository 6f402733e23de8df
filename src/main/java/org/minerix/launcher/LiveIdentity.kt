/*
 * Reduces channel titles to a compact identity so differently labeled feeds of one channel match,
 * scoped by country.
 */
package org.minerix.launcher

import java.util.Locale

object LiveIdentity {
    private val wrapper = Regex(
        "^(?:\\[(?:VIP|LIVE|IPTV|TV|HD|FHD|UHD|SD|4K)]|(?:VIP|LIVE|IPTV)\\s*[:|_-])\\s*",
        RegexOption.IGNORE_CASE
    )

    private val country = Regex(
        "^(?:\\[)?(?:UK|GB|US|USA|PK|IE|DE|FR|IT|ES|CA|AU)(?:])?\\s*[:|_-]\\s*",
        RegexOption.IGNORE_CASE
    )

    private val quality = Regex(
        "\\b(?:backup|back up|bkp|2160p|1080[pi]|720p|576[pi]|480[pi]|4k|uhd|fhd|hd|sd|hevc|h[ .]?26[45]|50fps|60fps)\\b",
        RegexOption.IGNORE_CASE
    )

    fun name(value: String): String {
        var result = ChannelGrouping.normalized(value)
        result = LiveGuideRules.identityName(result)
        // Alternates wrapper and country prefix stripping up to four times, so "[VIP] UK: Sky
        // Sports 1 HD" ends as "skysports1" if earlier steps keep it.
        repeat(4) { result = country.replaceFirst(wrapper.replaceFirst(result, ""), "") }
        // A dash before a trailing number becomes "minus", keeping "Channel -1" apart from
        // "Channel 1".
        return quality.replace(result, "").replace(Regex("-\\s*(?=\\d+\\s*$)"), "minus")
            .lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}+]+"), "")
    }

    fun key(raw: String, category: String = ""): String {
        val scope = LiveGuideRules.country(raw, category)
        return "$scope|${name(raw)}"
    }
}
