/*
 * Works out which saved providers were deleted remotely. Each provider or playlist document is
 * rebuilt into a Provider and hashed to a canonical key. A key counts as removed only if no
 * document keeps it live. visible then hides a provider that is either hidden locally or removed
 * remotely.
 */
package org.minerix.launcher

import java.security.MessageDigest
import org.json.JSONObject

object ProviderRemovalRules {
    /**
     * The key is the lowercase hex SHA-256 of the string CloudRules.providerIdentity returns.
     */
    fun canonicalKey(provider: Provider): String =
        MessageDigest.getInstance("SHA-256")
            .digest(CloudRules.providerIdentity(provider).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Keys of providers deleted in some document and live in none. */
    fun removed(documents: List<JSONObject>): Set<String> {
        val deleted = mutableSetOf<String>()
        val live = mutableSetOf<String>()
        // Only documents whose identity starts with provider or playlist before the first colon
        // are read.
        documents.filter { it.optString("identity").substringBefore(':') in setOf("provider", "playlist") }
            .forEach { document ->
            val value = document.getJSONObject("value")
            val format = value.optString("format")
            // The two m3u formats are rebuilt without credentials, and m3u-vod passes true as the
            // third argument. Every other format needs a username and password.
            val p = if (format in setOf("m3u", "m3u-vod")) Provider.m3u(
                value.getString("server"), value.getBoolean("allowHttp"), format == "m3u-vod"
            ) else Provider.validate(
                value.getString("server"), value.getString("username"),
                value.getString("password"), value.getBoolean("allowHttp")
            )
            val key = canonicalKey(p)
            if (document.optBoolean("deleted")) deleted += key else live += key
        }
        // A live copy wins over a deletion: deleted A and B with live B gives only A.
        return deleted - live
    }

    /**
     * The two checks use different identities: the hidden set holds SeriesHistory identities, and
     * the remote set holds canonical keys.
     */
    fun visible(provider: Provider, hidden: Set<String>, remote: Set<String>) =
        SeriesHistory.identity(provider) !in hidden && canonicalKey(provider) !in remote
}
