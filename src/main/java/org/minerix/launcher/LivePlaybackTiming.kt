/*
 * Judges whether live playback has stalled. Progress counts only while the player is playing and
 * its position moves; a user pause or an error screen holds the clock, so neither counts as a
 * stall. sample reports a stall once no progress was seen for the failover limit.
 */
package org.minerix.launcher

class LivePlaybackTiming {
    private var lastProgress = 0L
    private var lastPosition = -1L

    /** Called when a stream is prepared; the limit runs from now. */
    fun reset(now: Long) { lastProgress = now; lastPosition = -1L }

    fun sample(now: Long, position: Long, playing: Boolean, paused: Boolean, limitMs: Long): Boolean {
        if (paused || playing && position != lastPosition) lastProgress = now
        lastPosition = position
        return !paused && now - lastProgress >= limitMs
    }
}
