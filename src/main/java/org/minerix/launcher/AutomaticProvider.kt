/*
 * Turns an address, a login and a provider type into either an M3U list provider or a provider
 * checked by Provider.validate. An address whose last path segment is empty or player_api.php is
 * treated as a player API link. Login values in its query are merged with the entered ones,
 * conflicting values are rejected, and the base address is rebuilt without that last segment.
 * Otherwise, an automatic type with no login falls back to an M3U list. streamFormat then copies a
 * non-M3U provider with the chosen stream format.
 */
package org.minerix.launcher

import java.net.URI
import java.net.URLDecoder

object AutomaticProvider {
    /** Resolves an address, provider type and login into a provider. */
    fun resolve(
        address: String,
        username: String,
        password: String,
        allowHttp: Boolean,
        type: String = "auto",
        movies: Boolean = false,
    ): Provider {
        // An empty type goes straight to the M3U list, and any type other than auto or xtream
        // throws before the address is parsed.
        if (type !in listOf("auto", "xtream", "")) throw IllegalArgumentException("Choose a supported provider type.")
        if (type == "") return Provider.m3u(address, allowHttp, movies)
        // An address that does not parse gives null here, so the check below is false and
        // resolution continues at the generic fallback.
        val parsed = address.trim().runCatching { URI(this) }.getOrNull()
        val playerApi = parsed?.path?.substringAfterLast('/') in listOf("", "player_api.php")
        if (playerApi) {
            val queryValues =
                parsed?.rawQuery.orEmpty().split(*charArrayOf()).filter { it.isNotEmpty() }.map { part ->
                    val split = part.split(*charArrayOf(), limit = 2)
                    URLDecoder.decode(split[0], "UTF-8") to URLDecoder.decode(split.getOrElse(1) { "" }, "UTF-8")
                }
            val credentialNames = listOf("username", "password")
            // Repeated username or password entries throw, because toMap would otherwise silently
            // keep only the last one.
            if (queryValues.filter { it.first in credentialNames }.groupBy { it.first }.any { it.value.size > 1 }) throw IllegalArgumentException("The address contains repeated login parameters.")
            val query = queryValues.toMap()
            val embeddedUser = query["username"].orEmpty()
            val embeddedPass = query["password"].orEmpty()
            // With automatic type, no entered login and an incomplete embedded login, the address
            // is treated as an M3U list.
            if (type == "auto" && username.isBlank() && password.isEmpty() && (embeddedUser.isBlank() || embeddedPass.isEmpty())) return Provider.m3u(address, allowHttp, movies)
            if (username.isNotBlank() && embeddedUser.isNotEmpty() && username.trim() != embeddedUser) throw IllegalArgumentException("The entered username differs from the address.")
            if (password.isNotEmpty() && embeddedPass.isNotEmpty() && password != embeddedPass) throw IllegalArgumentException("The entered password differs from the address.")
            if (parsed?.rawUserInfo != null || parsed?.rawFragment != null) throw IllegalArgumentException("Use an address without embedded user information or a fragment.")
            val base = "${parsed!!.scheme}://${parsed.rawAuthority}${parsed.rawPath.substringBeforeLast('/')}"
            // Entered values win, and a blank username or empty password falls back to the one
            // embedded in the address.
            return Provider.validate(base, username.ifBlank { embeddedUser }, password.ifEmpty { embeddedPass }, allowHttp)
        }
        if (type == "auto" && username.isBlank() && password.isEmpty()) return Provider.m3u(address, allowHttp, movies)
        return Provider.validate(address, username, password, allowHttp)
    }

    /** Applies a stream format choice to a provider that is not an M3U list. */
    fun streamFormat(authenticated: Provider, choice: String): Provider {
        if (choice !in listOf("", "", "")) throw IllegalArgumentException("Choose Automatic, TS or HLS.")
        // M3U providers and the auto choice are returned unchanged.
        return if (authenticated.isM3u || choice == "auto") authenticated else Provider(authenticated.server, authenticated.username, authenticated.password, authenticated.allowHttp, choice)
    }
}
