/*
 * Stores a provider's server, login and stream format, and builds the URLs used to reach it in one
 * of two modes. In Xtream mode the credentials are percent-encoded into player_api.php queries or
 * into the path of live and on-demand stream URLs. In M3U mode (format "m3u" or "m3u-vod") the
 * playlist address is the server and media URLs come from M3UCatalog lookups. The companion
 * factories check user input before construction: validate normalizes the server address, and m3u
 * checks the playlist address through M3UParser.
 */
package org.minerix.launcher

import java.net.URI
import java.net.URLEncoder

class Provider(
    val server: String,
    val username: String,
    val password: String,
    val allowHttp: Boolean,
    val format: String = "ts"
) {
    val isM3u: Boolean get() = format in setOf("m3u", "m3u-vod")
    /**
     * Credentials sit in fields and in every generated URL, so the text form leaves them out of
     * logs.
     */
    override fun toString(): String = "Provider(credentials redacted)"

    /**
     * Appends optional parameters only when they are non-null, e.g. api("get_live_streams") gives
     * ".../player_api.php?username=u&password=p&action=get_live_streams"; throws
     * IllegalStateException in M3U mode.
     */
    fun api(action: String? = null, category: String? = null): String {
        check(!isM3u) { "M3U playlists do not use the Xtream API" }
        var url = "$server/player_api.php?username=${encode(username)}&password=${encode(password)}"
        if (action != null) url += "&action=${encode(action)}"
        if (category != null) url += "&category_id=${encode(category)}"
        return url
    }

    fun stream(id: String): String {
        // Digit-only ids cannot add path separators or a different extension to the URL.
        require(id.matches(Regex("[0-9]+"))) { "Invalid channel identifier." }
        if (isM3u) return M3UCatalog.media(this, id, "live").getString("url")
        // Any format other than "m3u8", including unexpected values, falls back to the "ts"
        // extension.
        val extension = if (format == "m3u8") "m3u8" else "ts"
        return "$server/live/${encode(username)}/${encode(password)}/$id.$extension"
    }

    fun onDemand(id: String, kind: String, extension: String): String {
        require(id.matches(Regex("[0-9]+"))) { "Failed requirement." }
        require(kind in listOf("movie", "episode")) { "Failed requirement." }
        if (isM3u) return M3UCatalog.media(this, id, kind).getString("url")
        // Episodes are served under the "series" root.
        val root = if (kind == "movie") "movie" else "series"
        val containerExtension = ContentJson.extension(extension)
        return "$server/$root/${encode(username)}/${encode(password)}/$id.$containerExtension"
    }

    companion object {
        fun m3u(input: String, allowHttp: Boolean, movies: Boolean = false): Provider {
            // The length limit applies to the trimmed input.
            require(input.trim().length <= 2048) { "The playlist URL is too long." }
            val url = requireNotNull(M3UParser.address(input, input.trim(), allowHttp)) {
                "Enter a complete HTTPS playlist URL, or explicitly allow HTTP. Embedded user-info and fragments are not supported."
            }
            // The playlist URL takes the server slot and the credentials stay empty.
            return Provider(url, "", "", allowHttp, if (movies) "m3u-vod" else "m3u")
        }

        // Percent-encodes spaces as %20 rather than '+' so values are safe in path segments.
        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        fun normalizeServer(input: String, allowHttp: Boolean): String {
            // Parse errors become IllegalArgumentException, the same type that require throws for
            // the checks below.
            val uri = try { URI(input.trim()) } catch (_: Exception) { throw IllegalArgumentException("Enter a valid server URL, including https://.") }
            require(uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank()) { "Enter a server URL beginning with https:// or http://." }
            require(uri.scheme != "http" || allowHttp) { "This server uses HTTP. Enable the HTTP option to continue, or use HTTPS." }
            require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "Enter the server address only, without login details or playlist parameters." }
            // URI reports -1 when no port was given.
            if (uri.port != -1) require(uri.port in 1..65535) { "The server port is invalid." }
            val path = uri.rawPath.orEmpty().trimEnd('/').removeSuffix("/player_api.php")
            return "${uri.scheme}://${uri.rawAuthority}$path"
        }

        fun validate(server: String, username: String, password: String, allowHttp: Boolean): Provider {
            // The username must contain non-space text and is trimmed; the password only has to be
            // non-empty and is kept exactly as entered.
            require(username.isNotBlank() && password.isNotEmpty()) { "Enter both your username and password." }
            require(username.length <= 1024 && password.length <= 1024) { "Login details are too long." }
            return Provider(normalizeServer(server, allowHttp), username.trim(), password, allowHttp)
        }
    }
}
