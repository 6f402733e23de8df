/*
 * Holds the data for a poster badge. Its description joins only the quality and caption sentences
 * that apply.
 */
package org.minerix.launcher

data class PosterBadgeData(val quality: String, val metal: QualityMetal, val captions: Boolean) {
    /**
     * Empty quality and no captions give an empty string. metal is not used here.
     */
    val description: String
        get() = listOf(
            if (quality.isNotEmpty()) "Provider-listed quality: $quality. Automatic playback may select another matching source." else null,
            if (captions) "Provider reports selectable captions; languages vary." else null,
        ).filterNotNull().joinToString(" ")
}
