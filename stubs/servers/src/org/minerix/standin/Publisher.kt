/*
 * Part of the service stand-ins: the publisher that signs the tokens the app checks with Membership.claims
 * (the update feed's "signed" entry, Watch Together permits). ES256 JWS with kid "publisher-1"; the app
 * trusts the public half of this stand-in key pair (Membership.publishers). A real publisher signs with its
 * own key, whose public half then replaces that entry.
 */
package org.minerix.standin

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

object Publisher {
    private const val KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgX7Bo-LIf3rDW1CslnXTiyTOTWtXhJ_RTMfShw0O8Xs-hRANCAARd3EAAO5LanFhRXa_rFp_g-tQFIOyWR60D6_x6r2L1J-bwjXrlaH-2IrjPScgm1dDRRZ8oNt0uxh1AdBbvWD1f"

    /** Returns header.payload.signature, the signature as the 64-byte r||s of ECDSA P-256 over SHA-256. */
    fun sign(claims: JSONObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val head = encoder.encodeToString("{\"alg\":\"ES256\",\"kid\":\"publisher-1\"}".toByteArray())
        val body = encoder.encodeToString(claims.toString().toByteArray())
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getUrlDecoder().decode(KEY)))
        val der = Signature.getInstance("SHA256withECDSA").run { initSign(key); update("$head.$body".toByteArray()); sign() }
        // DER SEQUENCE { INTEGER r, INTEGER s } to fixed-width r||s.
        var at = 2
        val parts = (0 until 2).map {
            val length = der[at + 1].toInt()
            val value = der.copyOfRange(at + 2, at + 2 + length).dropWhile { b -> b == 0.toByte() }
            at += 2 + length
            ByteArray(32 - value.size) + value.toByteArray()
        }
        return "$head.$body." + encoder.encodeToString(parts[0] + parts[1])
    }
}
