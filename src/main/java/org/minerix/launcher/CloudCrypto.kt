/*
 * Provides the client-side cryptography for cloud sync: URL-safe Base64, AES-256-GCM sealing of
 * JSON objects into {v, iv, data}, HMAC record IDs, PBKDF2 password keys and P-256 ECDH key
 * wrapping. A 32-byte master key travels only inside sealed objects. deviceUnlock and
 * unlockPassword derive a key-encrypting key and open a wrapped {key}. browserShare derives such a
 * key with a fresh salt and seals the master key for a browser. Every seal binds the account,
 * keyId and a context string through aad, so a wrapped key opens only under the same binding.
 */
package org.minerix.launcher

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/** Client-side cryptography for cloud sync. */
object CloudCrypto {
    private val random = SecureRandom()

    fun b64(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    fun bytes(value: String): ByteArray {
        // Input must be at most 6,000,000 characters from the URL-safe alphabet. Padding, '+' or
        // '/' cause an IllegalArgumentException before any decoding.
        require(value.length <= 6_000_000 && value.matches(Regex("[A-Za-z0-9_-]*")))
        return Base64.getUrlDecoder().decode(value)
    }

    fun randomKey(): ByteArray = ByteArray(32).also(random::nextBytes)
    /**
     * The result is deterministic. The same key and identity always give the same ID: a 32-byte
     * MAC encoded as 43 characters.
     */
    fun recordId(key: ByteArray, identity: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return b64(mac.doFinal("MineRix record v1|$identity".toByteArray()))
    }

    fun passwordKey(password: CharArray, salt: ByteArray, iterations: Int = 600_000): ByteArray {
        // iterations must be exactly 600000, so a server config with any other count fails here.
        require(password.size in 12..256 && salt.size == 32 && iterations == 600_000)
        val spec = PBEKeySpec(password, salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun aad(account: String, keyId: String, record: String): ByteArray =
        "MineRixCloud/v1|$account|$keyId|$record".toByteArray()

    fun seal(key: ByteArray, value: JSONObject, aad: ByteArray): JSONObject {
        require(key.size == 32)
        // GCM needs an IV that is unique for each key, so a fresh random 12-byte IV is drawn on
        // every call.
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        // data holds the ciphertext followed by the 128-bit authentication tag.
        return JSONObject().put("v", 1).put("iv", b64(iv))
            .put("data", b64(cipher.doFinal(value.toString().toByteArray())))
    }

    fun open(key: ByteArray, value: JSONObject, aad: ByteArray): JSONObject {
        require(key.size == 32 && value.getInt("v") == 1)
        val iv = bytes(value.getString("iv"))
        require(iv.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        // doFinal throws if the key, iv, data or aad differ from those used in seal. The plaintext
        // must also be valid UTF-8, or decoding throws CharacterCodingException.
        return JSONObject(
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(cipher.doFinal(bytes(value.getString("data"))))).toString()
        )
    }

    // HKDF-SHA256: extract, then a single expand block
    fun derive(secret: ByteArray, salt: ByteArray, info: String): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = hmac.doFinal(secret)
        hmac.init(SecretKeySpec(prk, "HmacSHA256"))
        // The output is a single 32-byte block, HMAC(PRK, info || 0x01), which is exactly the size
        // of an AES-256 key that seal and open accept.
        return hmac.doFinal(info.toByteArray() + byteArrayOf(1))
    }

    fun devicePair(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"), random)
    }.generateKeyPair()

    /**
     * Hashes the decoded X.509 key bytes, so equal keys give equal 43-character fingerprints.
     */
    fun fingerprint(publicKey: String): String =
        b64(MessageDigest.getInstance("SHA-256").digest(bytes(publicKey)))

    fun deviceUnlock(
        account: String, deviceId: String, keyId: String, privateKey: ByteArray,
        publicKey: String, envelope: JSONObject
    ): ByteArray {
        // These checks run before any key work. The envelope must name the same keyId and the
        // fingerprint of this device's public key.
        require(envelope.getInt("v") == 1 && envelope.getString("keyId") == keyId &&
            envelope.getString("fingerprint") == fingerprint(publicKey))
        val factory = KeyFactory.getInstance("EC")
        val private = factory.generatePrivate(PKCS8EncodedKeySpec(privateKey))
        val peer = factory.generatePublic(X509EncodedKeySpec(bytes(envelope.getString("ephemeral"))))
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(private)
        agreement.doPhase(peer, true)
        // The same context is used as the HKDF info and inside the aad. A mismatch in the account,
        // the device or the key makes open fail.
        val context = "MineRix share v1|$account|$deviceId|${fingerprint(publicKey)}"
        val kek = derive(agreement.generateSecret(), bytes(envelope.getString("salt")), context)
        val opened = open(kek, envelope.getJSONObject("wrapped"), aad(account, keyId, context))
        // The unwrapped key must decode to exactly 32 bytes.
        return bytes(opened.getString("key")).also { require(it.size == 32) }
    }

    /**
     * Opens the master key that the account's cloud password wraps. config is the server's
     * password config: {v:1, keyId, iterations:600000, salt (32 bytes), wrapped:{v:1, iv, data}},
     * where wrapped seals {key} under passwordKey(password, salt) with account and keyId bound into
     * the AAD, as deviceUnlock's envelope does for a device.
     */
    fun unlockPassword(account: String, keyId: String, config: JSONObject, password: CharArray): ByteArray {
        require(config.getInt("v") == 1 && config.getString("keyId") == keyId)
        val key = passwordKey(password, bytes(config.getString("salt")), config.getInt("iterations"))
        try {
            val context = "MineRix password v1|$account|$keyId"
            val opened = open(key, config.getJSONObject("wrapped"), aad(account, keyId, context))
            return bytes(opened.getString("key")).also { require(it.size == 32) }
        } finally {
            // Zeroes the derived password key on both success and failure.
            key.fill(0)
        }
    }

    fun browserShare(
        account: String, keyId: String, requestId: String, privateKey: ByteArray,
        publicKey: String, browserPublic: String, master: ByteArray
    ): JSONObject {
        val factory = KeyFactory.getInstance("EC")
        val private = factory.generatePrivate(PKCS8EncodedKeySpec(privateKey))
        val peer = factory.generatePublic(X509EncodedKeySpec(bytes(browserPublic)))
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(private)
        agreement.doPhase(peer, true)
        // A fresh 32-byte salt is drawn for each share and returned in plain text, so the browser
        // can derive the same key-encrypting key.
        val salt = randomKey()
        val browserFingerprint = fingerprint(browserPublic)
        val sourceFingerprint = fingerprint(publicKey)
        // The browser must rebuild this exact string, including the requestId and both
        // fingerprints, for both the HKDF info and the aad.
        val context = "MineRix browser handoff v1|$account|$keyId|$requestId|$browserFingerprint|$sourceFingerprint"
        val kek = derive(agreement.generateSecret(), salt, context)
        return JSONObject().put("v", 1).put("keyId", keyId).put("requestId", requestId)
            .put("browserFingerprint", browserFingerprint)
            .put("sourceFingerprint", sourceFingerprint)
            .put("salt", b64(salt))
            .put("wrapped", seal(kek, JSONObject().put("key", b64(master)), aad(account, keyId, context)))
    }
}
