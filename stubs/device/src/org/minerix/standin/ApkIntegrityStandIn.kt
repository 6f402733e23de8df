/*
 * Stand-in for one step of the device's APK signature check that cannot run on a JVM: Android's
 * verifier (android.util.apk.ApkSigningBlockUtils) memory-maps the package and wraps the mapping in a
 * platform-only DirectByteBuffer constructor. This Robolectric shadow does the same integrity check by
 * reading the file instead: the chunked digests (APK Signature Scheme v2/v3) of the entries, the central
 * directory and the end record (its directory offset set to the signing block's, as signed) must equal
 * the digests the verified signer signed. Everything else (finding the signing block, the signer's
 * signature and certificates) stays the platform's own code. src/test/resources/robolectric.properties
 * registers it for the tests and the start.
 */
package org.minerix.standin

import android.util.apk.SignatureInfo
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.util.apk.ApkSigningBlockUtils", isInAndroidSdk = false)
class ApkIntegrityStandIn {
    companion object {
        private const val CHUNK = 1 shl 20

        @JvmStatic
        @Implementation
        fun verifyIntegrity(expected: Map<Int, ByteArray>, apk: RandomAccessFile, info: SignatureInfo) {
            if (expected.isEmpty()) throw SecurityException("No digests provided")
            val eocd = info.eocd.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val end = ByteArray(eocd.remaining()).also { eocd.get(it) }
            ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN).putInt(16, info.apkSigningBlockOffset.toInt())
            for ((algorithm, digest) in expected) {
                val name = when (algorithm) { 1 -> "SHA-256"; 2 -> "SHA-512"; else -> throw SecurityException("Unsupported content digest $algorithm") }
                val chunks = mutableListOf<ByteArray>()
                fun chunk(bytes: ByteArray, length: Int) = chunks.add(MessageDigest.getInstance(name).run {
                    update(0xa5.toByte()); update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length).array())
                    update(bytes, 0, length); digest()
                })
                for ((from, to) in listOf(0L to info.apkSigningBlockOffset, info.centralDirOffset to info.eocdOffset)) {
                    var at = from
                    while (at < to) {
                        val length = minOf(CHUNK.toLong(), to - at).toInt()
                        val bytes = ByteArray(length)
                        apk.seek(at); apk.readFully(bytes)
                        chunk(bytes, length); at += length
                    }
                }
                var at = 0
                while (at < end.size) { val length = minOf(CHUNK, end.size - at); chunk(end.copyOfRange(at, at + length), length); at += length }
                val top = MessageDigest.getInstance(name).run {
                    update(0x5a.toByte()); update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(chunks.size).array())
                    chunks.forEach(::update); digest()
                }
                if (!MessageDigest.isEqual(top, digest)) throw SecurityException("$name digest of the package contents does not match")
            }
        }
    }
}
