/*
 * Seals and opens provider data in envelopes that only the intended key holder can read, and
 * builds the request that grants developer access to one provider. seal pairs the key from
 * CloudCrypto.devicePair with the recipient's public key by ECDH, derives a key from the shared
 * secret, a random salt and a context label, and encrypts with matching AAD; open repeats the
 * derivation from the private key and the sent ephemeral key. Both sides must pass the same
 * account, keyId, id and direction, or the derived key and AAD differ and opening fails.
 */
package org.minerix.launcher

import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import org.json.JSONObject

/** Local envelope actions for explicit developer-support grants. */
object ProviderSupportCrypto {
    /**
     * Fingerprints a provider. Each field is prefixed with its UTF-8 byte length, so "abc" becomes
     * "3:abc", which keeps a "|" inside a value from shifting field boundaries. getString and
     * getBoolean throw if server, username, password or allowHttp is missing.
     */
    fun stamp(value: JSONObject): String = listOf(
        value.getString("server"), value.getString("username"), value.getString("password"),
        if (value.getBoolean("allowHttp")) "1" else "0", value.optString("format", "ts"),
        value.optString("name")
    ).joinToString("|") { "${it.toByteArray().size}:$it" }
        .let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).let(CloudCrypto::b64) }

    private fun info(account: String, keyId: String, id: String, direction: String): String =
        "MineRixProviderSupport/v1|$account|$keyId|$id|$direction"

    fun seal(publicKey: String, value: JSONObject, account: String, keyId: String, id: String, direction: String): JSONObject {
        val pair = CloudCrypto.devicePair()
        val remote = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(CloudCrypto.bytes(publicKey)))
        val agreement = KeyAgreement.getInstance("ECDH").apply {
            init(pair.private); doPhase(remote, true)
        }
        // A new random salt per envelope gives a different derived key each time, even for the
        // same recipient.
        val shared = agreement.generateSecret(); val salt = CloudCrypto.randomKey()
        val label = info(account, keyId, id, direction); val resultKey = CloudCrypto.derive(shared, salt, label)
        // The finally block zeroes the shared secret and derived key whether sealing succeeds or
        // throws.
        return try {
            JSONObject().put("v", 1).put("ephemeral", CloudCrypto.b64(pair.public.encoded))
                .put("salt", CloudCrypto.b64(salt))
                .put("wrapped", CloudCrypto.seal(resultKey, value, CloudCrypto.aad(account, keyId, label)))
        } finally { shared.fill(0); resultKey.fill(0) }
    }

    fun open(privateKey: ByteArray, box: JSONObject, account: String, keyId: String, id: String, direction: String): JSONObject {
        // Rejects anything but version 1 with a 32-byte salt by throwing IllegalArgumentException
        // before any key work.
        require(box.getInt("v") == 1 && CloudCrypto.bytes(box.getString("salt")).size == 32)
        val factory = KeyFactory.getInstance("EC")
        val local = factory.generatePrivate(PKCS8EncodedKeySpec(privateKey))
        val remote = factory.generatePublic(X509EncodedKeySpec(CloudCrypto.bytes(box.getString("ephemeral"))))
        val agreement = KeyAgreement.getInstance("ECDH").apply { init(local); doPhase(remote, true) }
        val shared = agreement.generateSecret()
        val label = info(account, keyId, id, direction)
        val resultKey = CloudCrypto.derive(shared, CloudCrypto.bytes(box.getString("salt")), label)
        return try {
            CloudCrypto.open(resultKey, box.getJSONObject("wrapped"), CloudCrypto.aad(account, keyId, label))
        } finally { shared.fill(0); resultKey.fill(0) }
    }

    fun grant(
        account: String, keyId: String, id: String, recordId: String, sourceVersion: Long,
        server: JSONObject, provider: JSONObject, master: ByteArray
    ): JSONObject {
        val publicKey = server.getString("publicKey")
        // Refuses a server key whose fingerprint does not match the keyId it was sent with.
        require(CloudCrypto.fingerprint(publicKey) == server.getString("keyId"))
        val pair = CloudCrypto.devicePair()
        val private = pair.private.encoded
        // The reply private key is stored only encrypted under master, with AAD tied to this grant
        // id; the raw bytes are zeroed afterwards.
        val clientKey = try {
            CloudCrypto.seal(master,
                JSONObject().put("privateKey", CloudCrypto.b64(private)),
                CloudCrypto.aad(account, keyId, "support-reply-private:$id"))
        } finally { private.fill(0) }
        val request = JSONObject().put("id", id).put("action", "grant").put("confirmed", true)
            .put("providerId", provider.getString("id")).put("recordId", recordId)
            .put("sourceVersion", sourceVersion).put("keyId", keyId)
            .put("serverKeyId", server.getString("keyId"))
            .put("replyPublic", CloudCrypto.b64(pair.public.encoded))
            .put("clientKey", clientKey)
        // Sealed with direction "offer", so open must also be given "offer" for this envelope.
        val envelope = seal(publicKey, JSONObject().put("provider", provider), account, keyId, id, "offer")
        return request.put("offer", envelope)
    }
}
