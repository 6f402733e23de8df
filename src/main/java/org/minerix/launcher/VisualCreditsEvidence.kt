/*
 * Collects timed frame profiles and reports where credits began once the evidence is consistent
 * enough. Each sample is compared with the previous one to count scrolling pairs, and runs of
 * text-dense frames are tracked. Positions must increase; a null profile, a rewind or a long gap
 * clears everything.
 */
package org.minerix.launcher

import kotlin.math.abs
import kotlin.math.min

private const val MAX_SHIFT = 20
private const val CENTER_HEIGHT = 30
private const val TOP_MARGIN = 12

class VisualCreditsEvidence {
    private var previous: CreditsFrameAnalyzer.Profile? = null
    private var count = 0
    private var scrollingPairs = 0
    private var denseCount = 0
    private var first = 0L
    private var last = -1L

    fun reset() {
        previous = null
        count = 0
        scrollingPairs = 0
        denseCount = 0
        first = 0L
        last = -1L
    }

    fun sample(profile: CreditsFrameAnalyzer.Profile?, position: Long): Long? {
        // A rewind or a gap over 4.5 s restarts the evidence; for example, last 10_000 followed by
        // 15_000 resets.
        if (last >= 0L && (position <= last || position - last > 4_500L)) reset()
        if (profile == null) {
            reset()
            return null
        }
        last = position
        if (count == 0) first = position

        val old = previous
        if (old != null) {
            // A scrolling frame matches the previous one much better when shifted by a few rows.
            val fixedError = sampleError(profile, old, 0)
            var bestMovingError = sampleError(profile, old, 1)
            for (shift in 2..MAX_SHIFT) bestMovingError = min(bestMovingError, sampleError(profile, old, shift))
            // The shifted match must be under 0.25 and beat the unshifted one by more than 0.08;
            // for example, .30 fixed against .20 moving counts.
            if (bestMovingError < .25 && bestMovingError + .08 < fixedError) scrollingPairs++
        }

        previous = profile
        count++
        denseCount = if (profile.lines >= 6 && profile.glyphs >= 60) denseCount + 1 else 0

        val rolling = count >= 4 && scrollingPairs >= 2 && position - first >= 6_000L
        val static = denseCount >= 6 && position - first >= 10_000L
        // The first sample's position is returned rather than the current one, so it estimates
        // where the credits started.
        return if (rolling || static) first else null
    }

    // Relative row difference between two profiles, with the older one shifted by the given rows.
    private fun sampleError(a: CreditsFrameAnalyzer.Profile, b: CreditsFrameAnalyzer.Profile, shift: Int): Double {
        var difference = 0L
        var energy = 0L
        // Leaving 30 bottom rows out gives room for shifts up to 20; with too few rows the loop is
        // empty and the result is 0.
        val rows = a.rows.size - CENTER_HEIGHT
        for (y in TOP_MARGIN until rows) {
            difference += abs(a.rows[y] - b.rows[y + shift]).toLong()
            energy += (a.rows[y] + b.rows[y + shift]).toLong()
        }
        return difference.toDouble() / energy.coerceAtLeast(1L)
    }
}
