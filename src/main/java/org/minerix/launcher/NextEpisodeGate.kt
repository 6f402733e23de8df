/*
 * Decides when playback has naturally reached the credits and then counts down to advancing. The
 * player calls sample on every position tick. It adds up natural playback time, fires once the
 * position crosses a credits threshold, and then returns the whole seconds remaining. finish
 * handles reaching the end directly, seek resets all tracking, and cancel turns the countdown off
 * for good.
 */
package org.minerix.launcher

/**
 * Owns the two timing decisions for automatic advancement:
 * fire only once after real playback reaches the credits marker, and run the countdown
 * shown while the next item is pending.
 */
internal class NextEpisodeGate(private val seconds: Int) {
    var active = false
        private set

    // Once cancelled, the countdown stays off; seeking does not clear it.
    var dismissed = false
        private set
    private var previous = -1L
    private var previousTime = -1L
    private var previousPlaying = false
    private var segmentStart = -1L
    private var naturalPlayback = 0L
    private var elapsed = 0L
    var atEnd = false
        private set

    fun cancel() {
        dismissed = true
        active = false
    }

    fun seek() {
        active = false
        atEnd = false
        previous = -1L
        segmentStart = -1L
        previousTime = -1L
        previousPlaying = false
        elapsed = 0L
        naturalPlayback = 0L
    }

    fun finish(): Boolean {
        if (dismissed) {
            return false
        }
        if (active) {
            return true
        }

        // Direct seeks and manual resumes should not create a credits countdown.
        if (naturalPlayback < 1000L) {
            return false
        }
        active = true
        atEnd = true
        elapsed = 0L
        previousTime = -1L
        previousPlaying = false
        return true
    }

    fun sample(
        position: Long,
        duration: Long,
        marker: Long?,
        fallbackSeconds: Int,
        playing: Boolean,
        now: Long,
        available: Boolean = true,
    ): Int? {
        if (dismissed) {
            return null
        }
        // The threshold is the marker if it is positive and before the end. Otherwise it is
        // fallbackSeconds before the end, but only if the item runs at least fallbackSeconds plus
        // 30 s. Example: duration 600000 with fallback 60 gives 540000; duration 80000 gives null.
        val threshold =
            marker
                ?.takeIf { it > 0L && (duration <= 0L || it < duration) }
                ?: fallbackSeconds
                    .takeIf { delay -> delay > 0 && duration >= (delay + 30) * 1000L }
                    ?.let { delay -> duration - delay * 1000L }
        if (segmentStart < 0L && position >= 0L) {
            segmentStart = position
        }
        val previousPosition = previous
        val natural = position - previousPosition

        if (playing && previousPlaying && previousPosition >= 0L) {
            // Only forward steps of up to 2.5 s between two playing samples count as natural
            // playback.
            if (natural in 0..2500L) {
                naturalPlayback += natural
            } else {
                // Buffering or a seek is not credits. Count the current uninterrupted segment again.
                naturalPlayback = 0L
                segmentStart = position
            }
        }

        // Firing needs 5 s of natural playback and a segment that began before the threshold, so
        // seeking or resuming past the credits never triggers it.
        val triggered =
            !active &&
                available &&
                playing &&
                previousPlaying &&
                naturalPlayback >= 5_000L &&
                threshold != null &&
                segmentStart in 0 until threshold &&
                position >= threshold &&
                natural in 0..2500L
        if (triggered) {
            active = true
        }

        if (active && !triggered && playing && previousPlaying && previousTime >= 0L) {
            // A main-thread stall otherwise compresses the visible countdown into the next real sample.
            elapsed += (now - previousTime).coerceIn(0L, 1_500L)
        }

        previous = position
        previousTime = now
        previousPlaying = playing
        // With seconds 10 and elapsed 3400 ms this returns 10 - 3 = 7, and it never goes below
        // zero.
        return if (active) (seconds - elapsed / 1000).toInt().coerceAtLeast(0) else null
    }
}
