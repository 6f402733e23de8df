/*
 * Keeps the SubDL API key encrypted with an AES-GCM key held in the Android Keystore. The
 * ciphertext and its IV are stored in private shared preferences. save validates the key, encrypts
 * it, commits both values, and then activates a SubtitleCache tied to a hash of the key. load
 * reverses the encryption and reports any failure as a SubtitleFailure. clear removes the cache,
 * the preferences and the keystore entry.
 */
package org.minerix.launcher

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SubdlKeyStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("subdl_secure", Context.MODE_PRIVATE)
    private val alias = "minerix.subdl.v1"

    /**
     * Reuses the stored key when one exists. When it is missing and create is false, check throws,
     * and load turns that into a SubtitleFailure.
     */
    private fun key(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        check(create)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Returns an empty string when no key has ever been saved.
     */
    fun load(): String = try {
        val encoded = prefs.getString("ciphertext", null) ?: return ""
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Decrypts with the IV stored at save time and a 128-bit authentication tag, so any
        // tampered or mismatched data makes doFinal fail.
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)))
        String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), Charsets.UTF_8)
    } catch (_: Exception) {
        throw SubtitleFailure("The saved SubDL key could not be unlocked. Enter it again in Settings → Subtitles.")
    }

    fun save(value: String) {
        // Accepts 10 to 256 letters, digits, underscores or hyphens. This check runs before the
        // try block, so its message is not replaced by the storage message.
        if (!value.matches(Regex("[A-Za-z0-9_-]{10,256}")))
            throw SubtitleFailure("Enter the API key from subdl.com/panel/api.")
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // With no parameters given, the cipher picks its own IV, which is then read from
            // cipher.iv and stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // commit writes synchronously and returns false on failure, and check turns that into
            // an exception reported as a storage problem.
            check(prefs.edit()
                .putString("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .commit())
            // Runs only after both values have been persisted.
            cache(value).activate()
        } catch (_: Exception) {
            throw SubtitleFailure("Could not securely save this key. Check available device storage.")
        }
    }

    fun clear() {
        cache("").clear()
        // Here a failed commit escapes as IllegalStateException, because clear does not wrap it in
        // a SubtitleFailure.
        check(prefs.edit().clear().commit())
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            // With the alias deleted, the next save generates a fresh key.
            deleteEntry(alias)
        }
    }

    /**
     * Builds the cache under the app cache directory, named by a hash of the given key value.
     */
    fun cache(value: String) = SubtitleCache(
        File(context.cacheDir, "downloaded-subtitles"),
        SubtitleCache.hash(value)
    )
}
