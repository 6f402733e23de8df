/*
 * Merges provider categories and channels into groups for display. categories() folds categories
 * whose names differ only in backup tags or brackets into one CategoryGroup. channels() then pools
 * the channels of every member category and keys them by country plus LiveIdentity.name. Each key
 * becomes a LogicalChannel whose variants run best quality first, primary before backup.
 */
package org.minerix.launcher

import java.text.Normalizer
import java.util.Locale

private data class Candidate(val channel: LiveChannel, val backup: Boolean, val quality: String, val country: String)

object ChannelGrouping {
    private val backup = Regex("\\b(?:backup|back up|bkp)\\b", RegexOption.IGNORE_CASE)
    private val quality = Regex("\\b(?:4K|UHD|FHD|HD|SD|HEVC|H265|H264|50FPS|60FPS)\\b", RegexOption.IGNORE_CASE)
    fun normalized(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKC)
    fun isBackup(value: String) = backup.containsMatchIn(normalized(value))
    private fun clean(value: String) = value.replace(Regex("[\\[\\](){}]"), " ").replace(Regex("\\s+"), " ").trim(' ', '-', '|')
    /**
     * Example: "Sports (Backup)" loses the tag to become "Sports ()", and clean then yields
     * "Sports".
     */
    fun categoryName(value: String) = clean(normalized(value).replace(backup, ""))

    /**
     * Groups merge case-insensitively. The display name comes from the first member in input
     * order, and members are sorted by name.
     */
    fun categories(items: List<LiveCategory>): List<CategoryGroup> = items
        .groupBy { categoryName(it.name).lowercase(Locale.ROOT) }
        .values.map { group -> CategoryGroup(categoryName(group.first().name), group.sortedBy { it.name }) }

    /**
     * "sport" also matches inside words such as "Sports"; the other terms match only as whole
     * words.
     */
    fun sports(name: String) = Regex(
        "sport|\\b(?:tnt|espn|dazn|bein|premier league|football|cricket|tennis|golf|ufc|boxing)\\b",
        RegexOption.IGNORE_CASE,
    ).containsMatchIn(name)

    fun channels(category: CategoryGroup, lists: Map<String, List<LiveChannel>>): List<LogicalChannel> {
        val candidates = category.members.flatMap { c ->
            lists[c.id].orEmpty().map {
                val normalized = normalized(it.name)
                val q = quality.find(normalized)?.value?.uppercase() ?: "SD"
                // A channel is a backup if either its own name or its category name has a backup
                // tag.
                Candidate(it, isBackup(c.name) || isBackup(it.name), q, LiveGuideRules.country(it.name, c.name))
            }
        }
        // Unknown quality labels rank after all listed ones
        val qualityRank = compareBy<Candidate>{ listOf("4K", "UHD", "FHD", "HD", "SD").indexOf(it.quality).let { index -> if (index < 0) listOf("4K", "UHD", "FHD", "HD", "SD").size else index } }
        return candidates.groupBy { "${it.country}|${LiveIdentity.name(it.channel.name)}" }.values.map { details ->
            val first = details.sortedWith(qualityRank.thenBy{ it.backup }).first()
            // Variants are deduplicated by channel id and capped at 32.
            LogicalChannel(
                channelsDisplay(category.name.substringBefore('|', "").trim(), first.channel.name),
                details.sortedWith(qualityRank.thenBy{ it.backup })
                    .distinctBy { it.channel.id }.take(32)
                    .map { ChannelVariant(it.channel.id, "${if (it.backup) "Backup" else "Primary"} ${it.quality}", it.channel.categoryId) },
                first.country,
            )
        }
    }

    // Strips a leading "region:" / "region|" prefix plus backup and quality tags from a channel name
    private fun channelsDisplay(region: String, name: String): String {
        var value = normalized(name)
        // The region is the text before the first '|' in the category name, or empty if there is
        // none. With region "UK", "UK: Sky Sports HD Backup" becomes "Sky Sports".
        if (region.isNotEmpty()) value = Regex("^${Regex.escape(region)}\\s*[:|]\\s*", RegexOption.IGNORE_CASE).replace(value, "")
        return clean(value.replace(backup, "").replace(quality, ""))
    }
}
