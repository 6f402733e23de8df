/*
 * Computes an HMAC-SHA256 keyed by the decoded secret over a fixed label, session and nonce joined
 * by newlines, returned encoded.
 */
package org.minerix.launcher

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MirrorProof {
    fun sign(secret: String, session: String, nonce: String): String =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(CloudCrypto.bytes(secret), "HmacSHA256"))
            CloudCrypto.b64(doFinal("minerix-resume-v1\n$session\n$nonce".toByteArray()))
        }
}
