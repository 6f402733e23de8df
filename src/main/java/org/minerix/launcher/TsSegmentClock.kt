package org.minerix.launcher

/**
 * Tracks one video PID and turns its PES timestamps into milliseconds that keep rising across
 * 33-bit wraparound.
 */
class TsSegmentClock {
    private var pid: Int? = null
    private var last: Long? = null
    private var wrap = 0L

    /** Returns the PTS in milliseconds of a video PES start in this TS packet, or null. */
    fun timestamp(packet: ByteArray): Long? {
        if (packet.size != 188 || packet[0] != 0x47.toByte()) return null
        val current = ((packet[1].toInt() and 31) shl 8) or (packet[2].toInt() and 255)
        if (packet[1].toInt() and 64 == 0) return null
        // The first packet carrying a valid video PES start fixes the PID; other PIDs are ignored
        // afterwards.
        if (pid != null && pid != current) return null
        val mode = (packet[3].toInt() shr 4) and 3
        if (mode == 0 || mode == 2) return null
        var o = 4 + if (mode == 3) (packet[4].toInt() and 255) + 1 else 0
        if (o + 14 > 188 || packet[o] != 0.toByte() || packet[o + 1] != 0.toByte() ||
            packet[o + 2] != 1.toByte() || (packet[o + 3].toInt() and 255) !in 0xe0..0xef ||
            packet[o + 7].toInt() and 128 == 0) return null
        pid = current
        o += 9
        // 33-bit PTS spread over five bytes with marker bits
        val pts = ((packet[o].toLong() and 14) shl 29) or ((packet[o + 1].toLong() and 255) shl 22) or
            ((packet[o + 2].toLong() and 254) shl 14) or ((packet[o + 3].toLong() and 255) shl 7) or
            ((packet[o + 4].toLong() and 254) shr 1)
        // A large backwards jump means the 33-bit counter wrapped around
        val previous = last
        // Example: previous near 8589934000 and pts 500 differ by more than 2^32, so 2^33 is added
        // to every later value.
        if (previous != null && previous - pts > (1L shl 32)) wrap += 1L shl 33
        last = pts
        // PTS ticks at 90 kHz, so 90000 ticks become 1000 ms.
        return (wrap + pts) / 90
    }
}
