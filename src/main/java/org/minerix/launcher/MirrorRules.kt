/*
 * Holds stateless checks and arithmetic for mirroring playback to a peer on the local network. It
 * decides which artwork URLs may be shared and whether a peer is on the same IPv4 subnet or is a
 * private dotted-quad host. It also validates invitation strings, maps HTTP Range headers to byte
 * ranges and hashes bytes to hex. expectedPosition estimates where the remote playhead is now, and
 * correction turns the gap to it into a playback speed, or null.
 */
package org.minerix.launcher

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONObject

/** Pure rules for private-subnet trust, invitations, byte ranges and drift. */
internal object MirrorRules {
    const val BLOCK = 512 * 1024
    const val CACHE_BYTES = 32L * 1024 * 1024

    /**
     * Any parse failure, including a null host or path, yields false through runCatching. For
     * example, /t/p/w500/abc.jpg passes, while /t/p/w1/abc.jpg fails because the width needs two
     * to four digits.
     */
    internal fun shareableArtwork(address: String): Boolean = runCatching {
        val uri = URI(address)
        address.length <= 1500 && uri.scheme == "https" &&
            uri.host.equals("image.tmdb.org", ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null &&
            Regex("""/t/p/(original|w[0-9]{2,4})/[A-Za-z0-9_-]+\.(jpg|jpeg|png|webp)""").matches(uri.rawPath)
    }.getOrDefault(false)

    internal fun sameSubnet(local: Inet4Address, peer: InetAddress, prefixLength: Int): Boolean {
        if (peer !is Inet4Address || prefixLength !in 1..32) return false
        // With prefix 24, -1 shl 8 keeps the top 24 bits; with prefix 32 the shift is zero and
        // every bit is compared.
        val mask = (-1 shl (32 - prefixLength))
        // Packs the four bytes big-endian, masking each with 0xff so sign extension of negative
        // bytes does not leak into higher bits.
        fun Inet4Address.value() = address.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xff) }
        // Infix and binds tighter than ==, so the masked difference is what is compared with zero.
        return (local.value() xor peer.value()) and mask == 0
    }

    fun privateHost(host: String): Boolean {
        if (!Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}""").matches(host)) return false
        val parts = host.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.any { it !in 0..255 }) return false
        return parts[0] == 10 || (parts[0] == 172 && parts[1] in 16..31) ||
            (parts[0] == 192 && parts[1] == 168)
    }

    /**
     * Every failed check throws through require, and missing keys make the org.json getters throw.
     * The 64-character lowercase pin has the same shape that digest produces.
     */
    fun invitation(value: String): JSONObject {
        require(value.length in 1..2048)
        val json = JSONObject(String(CloudCrypto.bytes(value), Charsets.UTF_8))
        require(json.getInt("v") == 1 && privateHost(json.getString("host")) &&
            json.getInt("port") in 1024..65535 &&
            Regex("""[a-f0-9]{64}""").matches(json.getString("pin")) &&
            Regex("""[A-Za-z0-9_-]{43}""").matches(json.getString("invite")) &&
            Regex("""[A-Za-z0-9_-]{22}""").matches(json.getString("session")))
        return json
    }

    /**
     * A null header means the whole content. With size 1000, bytes=900- gives 900..999 and
     * bytes=0-5000 is clamped to 0..999. The suffix form bytes=-100 does not match and throws.
     */
    fun range(value: String?, size: Long): LongRange {
        require(size > 0)
        if (value == null) return 0L until size
        val match = Regex("""bytes=([0-9]+)-([0-9]*)""").matchEntire(value) ?: error("Unsupported range")
        val start = match.groupValues[1].toLong()
        val end = match.groupValues[2].toLongOrNull() ?: (size - 1)
        require(start in 0 until size && end >= start)
        return start..minOf(end, size - 1)
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

    fun correction(
        deltaMs: Long,
        playing: Boolean,
        live: Boolean,
        explicitSeek: Boolean,
        seekCooldownElapsed: Boolean,
    ): Float? {
        val absolute = abs(deltaMs)
        return when {
            explicitSeek -> if (absolute <= 250) 1f else null
            !live && playing -> when {
                // Above 3 s with the cooldown still running, this falls through to the capped rate
                // rather than returning null.
                absolute > 3_000 && seekCooldownElapsed -> null
                // Outside 300 ms the rate is 1 plus delta/15000, so 600 ms gives 1.04. Beyond 1200
                // ms the clamp holds it at ±0.08.
                absolute <= 300 -> 1f
                else -> 1f + (deltaMs / 15_000f).coerceIn(-0.08f, 0.08f)
            }
            // Live or stopped playback never changes speed; only small drift is tolerated.
            else -> if (absolute <= 1_000) 1f else null
        }
    }

    /**
     * Advances only while playing and not buffering. Half the round trip (capped at 750) and the
     * sent-minus-sampled age (clamped to 0..1500) are added. For example, position 10000, round
     * trip 400 and age 100 give 10300.
     */
    fun expectedPosition(state: JSONObject, roundTrip: Long): Long {
        val advancing = state.optBoolean("playing") && !state.optBoolean("buffering")
        val captureAge = (state.optLong("sent") - state.optLong("sampled")).coerceIn(0L, 1_500L)
        val transport = (roundTrip / 2).coerceIn(0L, 750L)
        return state.getLong("position") + if (advancing) transport + captureAge else 0L
    }
}
