/*
 * Part of the provider stand-in: makes MPEG transport stream bytes for the live channels and media files.
 * Each piece starts with a PAT and a PMT (one H.264 video PID, 0x100) and carries one video PES start
 * every 40 ms with its PTS and PCR, padded to 188-byte packets. It holds no real pictures.
 */
package org.minerix.standin

import java.io.ByteArrayOutputStream

internal object Ts {
    fun segment(startMs: Long, durationMs: Long): ByteArray = ByteArrayOutputStream().apply {
        write(section(0, intArrayOf(0x00, 0xb0, 0x0d, 0x00, 0x01, 0xc1, 0x00, 0x00, 0x00, 0x01, 0xf0, 0x00)))
        write(section(0x1000, intArrayOf(0x02, 0xb0, 0x12, 0x00, 0x01, 0xc1, 0x00, 0x00, 0xe1, 0x00, 0xf0, 0x00, 0x1b, 0xe1, 0x00, 0xf0, 0x00)))
        var t = startMs
        while (t < startMs + durationMs) { write(pes(t * 90, ((t - startMs) / 40).toInt())); t += 40 }
    }.toByteArray()

    /** A table packet: pointer field, section bytes, CRC-32/MPEG-2, stuffing. */
    private fun section(pid: Int, body: IntArray): ByteArray {
        val p = ByteArray(188) { 0xff.toByte() }
        p[0] = 0x47; p[1] = (0x40 or (pid shr 8)).toByte(); p[2] = pid.toByte(); p[3] = 0x10; p[4] = 0
        body.forEachIndexed { i, b -> p[5 + i] = b.toByte() }
        var crc = -1
        for (b in body) {
            crc = crc xor (b shl 24)
            repeat(8) { crc = if (crc and Int.MIN_VALUE != 0) (crc shl 1) xor 0x04c11db7 else crc shl 1 }
        }
        for (i in 0 until 4) p[5 + body.size + i] = (crc ushr (24 - 8 * i)).toByte()
        return p
    }

    /** One packet: adaptation field with the PCR, then a video PES header with the PTS. */
    private fun pes(pts: Long, counter: Int): ByteArray {
        val p = ByteArray(188)
        val base = pts and 0x1ffffffffL
        val head = intArrayOf(0x47, 0x41, 0x00, 0x30 or (counter and 15), 7, 0x10,
            (base shr 25).toInt(), (base shr 17).toInt(), (base shr 9).toInt(), (base shr 1).toInt(), (((base and 1) shl 7) or 0x7e).toInt(), 0,
            0, 0, 1, 0xe0, 0, 0, 0x80, 0x80, 5,
            (0x21 or ((base shr 29) and 0x0e).toInt()), (base shr 22).toInt(), ((base shr 14) or 1).toInt(), (base shr 7).toInt(), ((base shl 1) or 1).toInt())
        for (i in p.indices) p[i] = if (i < head.size) head[i].toByte() else (i * 31 + counter).toByte()
        return p
    }
}
