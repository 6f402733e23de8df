/*
 * Adjusts media3 cues for captions drawn in a safe area shorter than the full frame. Bitmap cues
 * shrink to fit the room their line position leaves. Fractional text sizes grow by
 * fullHeight/safeHeight so they keep their size relative to the full frame. When nothing changes,
 * the same list instance comes back.
 */
package org.minerix.launcher

import androidx.media3.common.text.Cue

internal object PlayerCaptionViewport {
    fun fit(
        cues: List<Cue>, fullWidth: Int, fullHeight: Int, safeHeight: Int
    ): List<Cue> {
        if (
            fullWidth <= 0 || fullHeight <= 0 || safeHeight <= 0 ||
            safeHeight >= fullHeight || cues.none { it.bitmap != null || it.textSizeType == Cue.TEXT_SIZE_TYPE_FRACTIONAL && it.textSize > 0f }
        ) return cues
        // For example, fullHeight 1080 and safeHeight 900 give a scale of 1.2.
        val scale = fullHeight.toFloat() / safeHeight
        var changed = false
        val fitted = cues.map { cue ->
            var adjusted = cue.buildUpon()
            var didChange = false
            if (cue.bitmap != null && cue.size.isFinite() && cue.size > 0f) {
                // The height in pixels comes from bitmapHeight, or else from the width fraction
                // and the bitmap's aspect ratio. Size 0.5 at width 1920 with a 400x100 bitmap
                // gives 240.
                val height = if (cue.bitmapHeight.isFinite() && cue.bitmapHeight > 0f)
                    cue.bitmapHeight * fullHeight
                else cue.size * fullWidth * cue.bitmap.height / cue.bitmap.width
                val line = cue.line.takeIf { it.isFinite() && it in 0f..1f } ?: .5f
                val allowedFraction = when (cue.lineAnchor) {
                    Cue.ANCHOR_TYPE_MIDDLE -> 2f * minOf(line, 1f - line)
                    Cue.ANCHOR_TYPE_END -> line
                    else -> 1f - line
                }
                val allowed = allowedFraction * safeHeight
                // Continuing the example, 0.2 × 900 = 180 allowed against 240 needed gives a fit
                // of 0.75.
                val fit = (allowed / height).coerceAtMost(1f).coerceAtLeast(0f)
                if (fit < 1f || cue.bitmapHeight.isFinite() && cue.bitmapHeight > 0f) {
                    // bitmapHeight is re-expressed against safeHeight, as 240 × 0.75 / 900 = 0.2.
                    // The width shrinks by the same fit, which keeps the aspect ratio.
                    adjusted = adjusted.setBitmapHeight(height * fit / safeHeight)
                    if (fit < 1f) adjusted = adjusted.setSize(cue.size * fit)
                    didChange = true
                }
            }
            // Only positive, finite fractional sizes are scaled; other size types pass through
            // unchanged.
            if (cue.textSizeType == Cue.TEXT_SIZE_TYPE_FRACTIONAL && cue.textSize.isFinite() && cue.textSize > 0f) {
                adjusted = adjusted.setTextSize(cue.textSize * scale, Cue.TEXT_SIZE_TYPE_FRACTIONAL)
                didChange = true
            }
            if (didChange) { changed = true; adjusted.build() } else cue
        }
        return if (changed) fitted else cues
    }
}
