/*
 * Turns the source height from SourceFeatures.quality into a badge label and a metal tier, and
 * sets captions only when features reports them true.
 */
package org.minerix.launcher

object PosterBadgeRules {
    fun data(name: String, features: SourceFeatures? = null): PosterBadgeData {
        val height = SourceFeatures.quality(name, features)
        // For example, a height of 1440 clears 1080 but not 2160, giving "1080p HD" and GOLD. Zero
        // or a negative height gives an empty label and BRONZE.
        val quality = when {
            height >= 4320 -> "8K UHD"
            height >= 2160 -> "4K UHD"
            height >= 1080 -> "1080p HD"
            height >= 720  -> "720p HD"
            height > 0     -> "SD"
            else           -> ""
        }
        val tier = when {
            height >= 2160 -> QualityMetal.PLATINUM
            height >= 1080 -> QualityMetal.GOLD
            height >= 720  -> QualityMetal.SILVER
            else           -> QualityMetal.BRONZE
        }
        return PosterBadgeData(quality, tier, features?.captions == true)
    }
}
