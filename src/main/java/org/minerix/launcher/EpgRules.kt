/*
 * Validates guide URLs, normalises channel names for matching and parses XMLTV timestamps.
 * `EpgDatabase` uses `name` for both storing and looking up names, so the two sides always agree.
 */
package org.minerix.launcher

import java.net.URI
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object EpgRules {
    /**
     * Throws IllegalArgumentException with a user-facing message on any rejected value. Port -1
     * means none was given, and `toASCIIString` percent-encodes non-ASCII characters.
     */
    fun url(value: String, http: Boolean): String {
        // Reject overlong values and control characters before parsing.
        require(value.length <= 4096 && value.none(Char::isISOControl)) { "Enter a valid XMLTV URL." }
        val uri = runCatching { URI(value.trim()) }.getOrNull()
            ?: throw IllegalArgumentException("Enter a complete XMLTV URL.")
        require(
            uri.scheme in listOf("https", "http") &&
                !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
                uri.rawFragment == null && (uri.port == -1 || uri.port in 1..65_535)
        ) { "Use an HTTP/HTTPS XMLTV URL without embedded user-info or fragments." }
        require(uri.scheme == "https" || http) {
            "Enable Allow HTTP for this EPG source, or use HTTPS."
        }
        return uri.toASCIIString()
    }

    /**
     * Example: "News FHD backup" becomes "news" after lowercasing, removing quality tags and
     * collapsing spaces.
     */
    fun name(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase().replace(Regex("\\b(hd|sd|fhd|uhd|4k|backup)\\b"), " ")
        .replace(Regex("\\s+"), " ").trim()

    /**
     * Any parse failure gives null instead of throwing.
     */
    fun time(value: String): Long? = runCatching {
        val parts = value.trim().split(Regex("\\s+"))
        val stamp = parts[0]
        require(stamp.matches(Regex("[0-9]{12}([0-9]{2})?")))
        // A missing zone means UTC.
        val zone = parts.getOrElse(1) { "+0000" }.let {
            when (it) { "UTC", "GMT", "Z" -> "+0000"; "BST" -> "+0100"; else -> it }
        }
        require(zone.matches(Regex("[+-][0-9]{4}")))
        // Offsets above 14 hours or 59 minutes are rejected.
        require(zone.substring(1, 3).toInt() <= 14 && zone.takeLast(2).toInt() <= 59)
        // Parsing is strict, so values such as month 13 fail instead of rolling over.
        SimpleDateFormat((if (stamp.length == 14) "yyyyMMddHHmmss" else "yyyyMMddHHmm") + " Z", Locale.ROOT)
            .apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }
            .parse("$stamp $zone")!!.time
    }.getOrNull()
}
