/*
 * Keeps the cloud secrets of this device as one JSON object, encrypted at rest as SubdlKeyStore
 * does (prefs "cloud_secure", "data" and "iv"): the account they belong to, the vault master key
 * and its keyId, the device key pair, and the local provider and history archives. load gives {}
 * while nothing is saved and throws when the saved value cannot be opened; save replaces the whole
 * object. Writers that edit part of it hold lock around load and save.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONObject

class CloudSecretStore(context: Context) {
    private val secure = SecurePreference(context, "cloud_secure", "data", "minerix.cloud.v1")

    fun load(): JSONObject = secure.read()?.let(::JSONObject) ?: JSONObject()

    fun save(value: JSONObject) = secure.write(value.toString())

    /** The stored ciphertext, compared by catalogue snapshots. */
    fun catalogueDisplayScope(): String = secure.envelope()

    companion object {
        val lock = Any()
    }
}
