/*
 * Decides whether a guide programme shows a sports event. normal makes broadcaster and channel
 * names comparable: a leading country tag ("UK:", "US |"), punctuation and quality tags go, so
 * "UK: Sport One FHD" and "Sport One" both read "sport one". supports needs programme evidence and
 * event evidence together: the programme must run across the event's start and not have ended,
 * and its title or description must name the event. A channel the event lists as a broadcaster
 * for the country needs one name; any other channel needs both sides, or the title's main words.
 */
package org.minerix.launcher

object SportsMatchRules {
    private val prefix = Regex("^\\s*[A-Za-z]{2,3}\\s*[:|]\\s*")
    private val punctuation = Regex("[^\\p{L}\\p{N}]+")
    private val common = setOf("sample", "live", "match", "game", "event", "sport", "sports", "tomorrow")

    fun normal(name: String): String = EpgRules.name(name.replace(prefix, "").replace(punctuation, " "))

    fun supports(event: SportEvent, channelName: String, programme: Programme, country: String, now: Long): Boolean {
        if (event.start <= 0) return false
        val end = if (programme.end > programme.start) programme.end else programme.start + 3 * 3_600_000L
        if (programme.start > event.start + 30 * 60_000L || end <= event.start || end <= now) return false
        val text = " " + normal(programme.title + " " + programme.description) + " "
        fun named(value: String): Boolean {
            val words = normal(value).split(' ').filter { it.length >= 3 && it !in common }
            return words.isNotEmpty() && (" ${words.joinToString(" ")} " in text || words.filter { it.length >= 4 }.maxByOrNull(String::length)?.let { " $it " in text } == true)
        }
        val channel = normal(channelName)
        val listed = channel.isNotEmpty() && event.broadcasts.any {
            (it.country.isBlank() || it.country.equals(country, true)) && normal(it.name).let { b -> b.isNotEmpty() && (b in channel || channel in b) }
        }
        val sides = listOf(event.home, event.away).filter(String::isNotBlank)
        val titleWords = normal(event.title).split(' ').filter { it.length >= 4 && it !in common }
        val title = titleWords.isNotEmpty() && titleWords.count { " $it " in text } >= minOf(2, titleWords.size)
        return if (listed) sides.any(::named) || title || named(event.league)
        else if (sides.size == 2) sides.all(::named) else title
    }
}
