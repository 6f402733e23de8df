/*
 * Decides whether a programme can be replayed from a provider's archive and builds its replay
 * address. A Catchup holds an archive depth in days, a mode, a template and a zone. available
 * checks the programme against the window, and address either formats a timeshift path (mode "xc")
 * or fills placeholders in a template. Both results then go through M3UParser.address for
 * transport checks. The companion turns M3U attributes into a Catchup.
 */
package org.minerix.launcher

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class Catchup(
    val days: Int = 0,
    val mode: String = "",
    val template: String = "",
    val zone: String = ""
) {
    fun available(p: Programme, now: Long): Boolean {
        if (days !in 1..30 || mode !in setOf("xc", "default", "append")) return false
        // The programme must have ended, have positive length and start no earlier than days ×
        // 86,400,000 ms ago; for example, days=2 rejects a start older than now minus 172,800,000.
        if (p.start < now - days * 86_400_000L || p.end > now || p.end <= p.start) return false
        // For "xc" the zone must be a known TimeZone ID; other modes need a template that passes
        // validTemplate.
        return if (mode == "xc") zone in zones else validTemplate(template)
    }

    fun address(provider: Provider, id: String, live: String, p: Programme, now: Long): String {
        // Callers should check available first, since a failure here throws
        // IllegalArgumentException.
        require(available(p, now)) { "This programme is outside the supported archive window." }
        val value = if (mode == "xc") {
            // "xc" needs a provider that is not M3U and an all-digit stream id.
            require(!provider.isM3u && id.matches(Regex("[0-9]+")))
            val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            format.timeZone = TimeZone.getTimeZone(zone)
            val start = format.format(Date(p.start))
            // Duration rounded up to whole minutes, at least one.
            val minutes = ((p.end - p.start + 59_999) / 60_000).coerceAtLeast(1)
            "${provider.server}/timeshift/${Provider.encode(provider.username)}/${Provider.encode(provider.password)}/$minutes/$start/$id.ts"
        } else {
            // In append mode the template is a suffix on the live address.
            var target = if (mode == "append") live + template else template
            // Every placeholder becomes Unix seconds; a 90-minute programme gives {duration} 5400.
            mapOf(
                "utc" to p.start / 1000,
                "start" to p.start / 1000,
                "utcend" to p.end / 1000,
                "end" to p.end / 1000,
                "duration" to (p.end - p.start) / 1000,
                "lutc" to now / 1000,
                "now" to now / 1000
            ).forEach { (name, seconds) -> target = target.replace("{$name}", seconds.toString()) }
            // A leftover brace means an unrecognised placeholder.
            require('{' !in target && '}' !in target) { "This provider's archive template is not supported." }
            target
        }
        // A null result means the scheme is not allowed for this provider.
        return M3UParser.address(value, provider.server, provider.allowHttp)
            ?: throw ProviderFailure("Archive transport is not permitted. Check the provider's HTTPS/HTTP settings.")
    }

    companion object {
        private val zones = TimeZone.getAvailableIDs().toSet()
        private fun validTemplate(value: String): Boolean {
            // {utc} or {start} is required; the probe replaces every known placeholder, so any
            // remaining brace marks an unknown one.
            if (value.isBlank() || !value.contains(Regex("\\{(?:utc|start)\\}"))) return false
            val probe = value.replace(Regex("\\{(?:utc|start|utcend|end|duration|lutc|now)\\}"), "1")
            return '{' !in probe && '}' !in probe
        }

        fun m3u(a: Map<String, String>): Catchup {
            if (a["catchup-enable"] == "0") return Catchup()
            // An explicit disable or a non-zero correction yields a Catchup that available always
            // rejects, since days is 0.
            if (a["catchup-correction"]?.toDoubleOrNull().let { it != null && it != 0.0 }) return Catchup()
            // catchup-days wins over tvg-rec and is clamped to 0..30.
            val days = (a["catchup-days"] ?: a["tvg-rec"])?.toIntOrNull()?.coerceIn(0, 30) ?: 0
            val mode = (a["catchup"] ?: a["catchup-type"]).orEmpty().lowercase()
            val template = a["catchup-source"].orEmpty().take(4_096)
            // zone is never set here, so M3U entries never use "xc".
            return if (mode in setOf("default", "append") && template.contains(Regex("\\{(?:utc|start)\\}"))) {
                Catchup(days = days, mode = mode, template = template)
            } else Catchup()
        }
    }
}
