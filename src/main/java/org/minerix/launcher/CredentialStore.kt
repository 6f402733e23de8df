/*
 * Keeps the login of the IPTV provider in current use, encrypted at rest as SubdlKeyStore keeps its
 * key (prefs "provider_secure", "ciphertext" and "iv"; the JSON inside is server, username,
 * password, allowHttp and format). load gives null when none is saved and throws when the saved
 * value cannot be opened. save tells CloudSync before the write, so the outgoing provider's
 * history is archived, and after it, so an edit reaches the cloud copy; with share a provider the
 * cloud has not seen is uploaded too. Both hooks return at once while CloudSync applies cloud data.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONObject

class CredentialStore(private val context: Context) {
    private val secure = SecurePreference(context, "provider_secure", "ciphertext", "minerix.provider.v1")

    fun load(): Provider? = try {
        secure.read()?.let(::JSONObject)?.let {
            Provider(it.getString("server"), it.getString("username"), it.getString("password"),
                it.getBoolean("allowHttp"), it.optString("format", "ts"))
        }
    } catch (_: Exception) {
        throw IllegalStateException("The saved provider login could not be unlocked. Enter the provider details again.")
    }

    fun save(provider: Provider, share: Boolean = false) {
        // A login that can no longer be opened has nothing left to archive.
        if (runCatching { load() }.isSuccess) CloudSync.providerEditing(context, provider)
        secure.write(JSONObject().put("server", provider.server).put("username", provider.username)
            .put("password", provider.password).put("allowHttp", provider.allowHttp).put("format", provider.format).toString())
        CloudSync.providerEdited(context, provider, share)
    }

    /** Forgets the login and its keystore key; history files are left to the caller. */
    fun clear() = secure.clear(forget = true)

    /** Archives the current provider with its history for this profile, then stops using it. */
    fun detachPreservingHistory() = synchronized(CloudSecretStore.lock) {
        load()?.let { CloudProviderArchive.save(context, it) }
        secure.clear()
    }

    /** The stored ciphertext: it changes with every save, which is what catalogue snapshots compare. */
    fun catalogueDisplayScope(): String = secure.envelope()
}
