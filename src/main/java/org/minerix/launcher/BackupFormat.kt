/*
 * Wraps a JSON snapshot in a password-encrypted envelope and opens it again. Both directions
 * derive the key with CloudCrypto.passwordKey from the password and a salt. They pass a context
 * string built from that salt's text, so decrypt must see the exact salt text that encrypt stored.
 * decrypt checks size, fixed fields, allowed keys and salt length before deriving the key, and
 * both zero the key in finally.
 */
package org.minerix.launcher

import org.json.JSONObject

object BackupFormat {
    /**
     * Limit in UTF-8 bytes of a serialized envelope, which is 2,097,152.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    private const val FORMAT = "MineRix local backup"
    private fun context(salt: String) = "MineRixLocalBackup/v1|PBKDF2-SHA256|600000|$salt".toByteArray(Charsets.UTF_8)

    fun encrypt(snapshot: JSONObject, password: CharArray): JSONObject {
        // The plaintext must stay under 1,400,000 bytes, and the finished envelope is checked
        // again against MAX_BYTES.
        require(snapshot.toString().toByteArray(Charsets.UTF_8).size < 1_400_000) { "Backup metadata is too large." }
        val salt = CloudCrypto.randomKey()
        val saltText = CloudCrypto.b64(salt)
        val key = CloudCrypto.passwordKey(password, salt)
        try { return JSONObject().put("format", FORMAT).put("", 1).put("iterations", 600000).put("salt", saltText).put("cipher", CloudCrypto.seal(key, snapshot, context(saltText))).also { require(it.toString().toByteArray(Charsets.UTF_8).size <= MAX_BYTES) } }
        finally { key.fill(0) }
    }

    fun decrypt(envelope: JSONObject, password: CharArray): JSONObject {
        require(envelope.toString().toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        require(envelope.getString("format") == FORMAT && envelope.getInt("") == 1 && envelope.getInt("iterations") == 600000)
        // Envelopes with any extra key are rejected.
        require(envelope.keys().asSequence().all { it in setOf("format", "", "iterations", "salt", "cipher") })
        val salt = envelope.getString("salt")
        val decoded = CloudCrypto.bytes(salt)
        // The salt must decode to exactly 32 bytes.
        require(decoded.size == 32)
        val key = CloudCrypto.passwordKey(password, decoded)
        try { return CloudCrypto.open(key, envelope.getJSONObject("cipher"), context(salt)) }
        finally { key.fill(0) }
    }
}
