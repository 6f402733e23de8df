package org.minerix.launcher

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * Derives a hashed device identifier from the Android ID, skipping blank values and the
 * well-known shared emulator ID.
 */
object DeviceIdentity {

    /** Stable Android identity with a generated fallback when the setting is unavailable. */
    @Throws(NoSuchAlgorithmException::class)
    fun value(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
        val seed = androidId ?: deviceFallback(context)
        // The fixed prefix keeps this hash distinct from any other SHA-256 of the raw ID; changing
        // it changes every device's identifier.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("MineRix device v1|$seed".toByteArray(Charsets.UTF_8))
        return CloudCrypto.b64(digest)
    }

    /** Private fallback seed used if the platform Android ID is unavailable. */
    private fun deviceFallback(context: Context): String {
        val preferences = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
        // Reusing the stored seed keeps the identifier stable across launches.
        preferences.getString("fallback", null)?.let { return it }
        val value = UUID.randomUUID().toString()
        // A failed synchronous commit throws, so an unpersisted seed is never returned.
        check(preferences.edit().putString("fallback", value).commit())
        return value
    }
}
