/*
 * One value kept encrypted in private shared preferences, the way SubdlKeyStore keeps the SubDL
 * key: AES-GCM under a 256-bit key held in the Android Keystore, with the ciphertext and its IV
 * stored as Base64 next to each other. read gives null when nothing is stored and throws when the
 * value cannot be opened (another install, a lost keystore entry or tampered data). seal and open
 * serve values kept outside preferences, such as the password-less on-device backups.
 */
package org.minerix.launcher

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class SecurePreference(context: Context, file: String, private val key: String, private val alias: String) {
    private val prefs = context.applicationContext.getSharedPreferences(file, Context.MODE_PRIVATE)

    /** The stored ciphertext exactly as written, or "" when nothing is stored. */
    fun envelope(): String = prefs.getString(key, "").orEmpty()

    fun read(): String? {
        val data = prefs.getString(key, null) ?: return null
        return String(open(alias, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP), Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    fun write(value: String) {
        val (iv, data) = seal(alias, value.toByteArray(Charsets.UTF_8))
        // Both values go in one synchronous commit, and a failed commit throws.
        check(prefs.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(iv, Base64.NO_WRAP)).commit())
    }

    /** Removes the value; with forget the keystore entry goes too, so the next write makes a fresh key. */
    fun clear(forget: Boolean = false) {
        check(prefs.edit().remove(key).remove("iv").commit())
        if (forget) synchronized(SecurePreference) { keyStore().deleteEntry(alias) }
    }

    companion object {
        private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        /** Reuses the stored key; a missing key is made only for encryption, so open fails instead. */
        private fun secret(alias: String, create: Boolean): SecretKey = synchronized(this) {
            (keyStore().getKey(alias, null) as? SecretKey)?.let { return it }
            check(create)
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            generator.generateKey()
        }

        /** Returns the IV the cipher chose and the ciphertext with its 128-bit tag. */
        fun seal(alias: String, value: ByteArray): Pair<ByteArray, ByteArray> {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secret(alias, true))
            return cipher.doFinal(value).let { cipher.iv to it }
        }

        fun open(alias: String, iv: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secret(alias, false), GCMParameterSpec(128, iv))
            return cipher.doFinal(data)
        }
    }
}
