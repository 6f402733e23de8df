/*
 * Shared checks and formatting for provider keys, catalogue references and labels, and a hash of a
 * provider selection.
 */
package org.minerix.launcher

import java.net.URI
import java.security.MessageDigest

object ProviderLibraryRules {
    const val MAX_COMBINED = 8
    fun keys(values: Collection<String>) = values
        .filter { it.matches(Regex("[a-f0-9]{64}")) }.distinct().take(MAX_COMBINED)

    fun reference(provider: String, kind: String, id: String): String {
        require(provider.matches(Regex("[a-f0-9]{64}")))
        require(kind in listOf("live", "movie", "series", "episode"))
        require(id.matches(Regex("[0-9]{1,30}")))
        return "$provider:$kind:$id"
    }

    /**
     * A URI without a host gives an empty host part, and the tag after it is the first six
     * characters of the history identity.
     */
    fun label(provider: Provider) =
        "${URI(provider.server).host.orEmpty()} · ${SeriesHistory.identity(provider).take(6)}"

    fun chooserLabel(entry: SavedProvider): String {
        val server = URI(entry.provider.server)
        return "${entry.name} · ${if (entry.provider.isM3u) "M3U · " else ""}${server.scheme.uppercase()} · ${server.host}${
            if (server.port > 0) ":${server.port}" else ""}"
    }

    /**
     * Sorting first makes the hash independent of order: keys b and a both hash the string "a|b".
     */
    fun historyKey(providers: Collection<String>) = MessageDigest.getInstance("SHA-256")
        .digest(keys(providers).sorted().joinToString("|").toByteArray())
        .joinToString("") { "%02x".format(it) }
}
