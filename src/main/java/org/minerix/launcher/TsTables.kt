/*
 * Picks the PAT and the PMT it names out of transport stream packets and keeps copies, so writeTo
 * can emit the PAT first and then the PMT. Only 188-byte packets that have the sync byte, the
 * unit-start flag and a payload are parsed, and a later PAT or PMT replaces the earlier copy.
 */
package org.minerix.launcher

import java.io.IOException
import java.io.OutputStream

/** Keeps the latest PAT and PMT packets so they can be written ahead of a segment. */
class TsTables {
    /**
     * -1 matches no 13-bit PID, so PMT packets are ignored until a PAT has been seen.
     */
    private var pmtPid = -1
    private var pat: ByteArray? = null
    private var pmt: ByteArray? = null

    fun sample(packet: ByteArray) {
        if (packet.size != 188 || packet[0] != 0x47.toByte()) return
        val pid = ((packet[1].toInt() and 31) shl 8) or (packet[2].toInt() and 255)
        if (packet[1].toInt() and 64 == 0) return
        val mode = ((packet[3].toInt() ushr 4) and 3)
        if (mode == 0 || mode == 2) return
        var o = 4 + if (mode == 3) (packet[4].toInt() and 255) + 1 else 0
        if (o >= 188) return
        // skip the pointer field
        o += 1 + (packet[o].toInt() and 255)
        if (o + 12 > 188) return
        if (pid == 0 && packet[o] == 0.toByte()) {
            val len = ((packet[o + 1].toInt() and 15) shl 8) or (packet[o + 2].toInt() and 255)
            if (o + 3 + len > 188) return
            var i = o + 8
            // Entries are four bytes each, from after the five header bytes up to the four-byte
            // CRC; with len 13 and o 5 the single entry sits at bytes 13..16. Program 0 is
            // skipped, and the first other entry sets pmtPid.
            while (i + 4 <= o + 3 + len - 4) {
                val program = ((packet[i].toInt() and 255) shl 8) or (packet[i + 1].toInt() and 255)
                if (program != 0) {
                    pmtPid = ((packet[i + 2].toInt() and 31) shl 8) or (packet[i + 3].toInt() and 255)
                    pat = packet.copyOf()
                    return
                }
                i += 4
            }
            return
        }
        if (pid == pmtPid && packet[o] == 2.toByte()) {
            val len = ((packet[o + 1].toInt() and 15) shl 8) or (packet[o + 2].toInt() and 255)
            if (o + 3 + len <= 188) pmt = packet.copyOf()
        }
    }

    @Throws(IOException::class)
    fun writeTo(output: OutputStream) {
        pat?.let { output.write(it) }
        pmt?.let { output.write(it) }
    }
}
