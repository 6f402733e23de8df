/*
 * Picks, cleans up and orders sport events for a chosen country. select keeps events that pass
 * relevant, rewrites each with normalize, then sorts them with freshLive, the favourite test and
 * rank. freshLive is the shared freshness rule: normalize uses it to blank stale live status and
 * clock, and the sort uses it to put fresh live events first. All checks take an explicit now, so
 * one select call judges every event against the same moment.
 */
package org.minerix.launcher

object SportsPolicy {
    val countries = listOf("United Kingdom", "United States", "Ireland", "Canada", "Australia", "France", "Germany", "Spain", "Italy", "New Zealand", "India", "South Africa", "Worldwide")
    /**
     * League ids that rank 100 for United Kingdom and Ireland, whatever the league name says.
     */
    private val ukIds = setOf("4328", "4329", "4480", "4481", "4330", "4364", "4494")
    /**
     * Matches college leagues, which relevant hides outside the United States and Worldwide.
     */
    private val college = Regex("ncaa|ncaaf|ncaab|college|sun belt|big ten|big 12|pac[- ]?12|mountain west|mid-american", RegexOption.IGNORE_CASE)
    /**
     * Events of interest across countries: they rank 90 for United Kingdom and Ireland and 65
     * elsewhere.
     */
    private val global = Regex("formula 1|grand prix|champions league|europa league|world cup|international|grand slam|wimbledon|australian open|french open|us open|pdc|premier league darts|world darts|six nations|rugby world|boxing|ufc", RegexOption.IGNORE_CASE)

    /**
     * Only college-matching events are ever dropped, and only when not followed. The country
     * comparisons are case-sensitive, so "worldwide" would still hide college games.
     */
    fun relevant(e: SportEvent, country: String, followed: Boolean): Boolean = followed || country.equals("Worldwide") || country.equals("United States") || !college.containsMatchIn(e.league + " " + e.title)

    /**
     * The first matching tier wins. For example, with country "Germany", an event broadcast in
     * Germany scores 85, a Formula 1 race with no German broadcast or country scores 65, and
     * anything else scores 10.
     */
    fun rank(e: SportEvent, country: String): Int {
        val c = country
        val s = (e.league + " " + e.title).lowercase()
        // s is already lowercased, so these patterns work without IGNORE_CASE. The word boundaries
        // stop "nba" from matching inside longer words.
        if (c == "United States" && Regex("\\bnfl\\b|\\bnba\\b|\\bmlb\\b|\\bnhl\\b|major league soccer|ncaa|college").containsMatchIn(s)) return 100
        if (c == "United Kingdom" || c == "Ireland") {
            if (e.leagueId in ukIds || Regex("premier league|championship|fa cup|carabao|league cup|champions league|europa league|six nations").containsMatchIn(s)) return 100
            if (e.sport == "Formula 1" || global.containsMatchIn(s)) return 90
        }
        // Unlike the branches above, broadcast and event country comparisons ignore case.
        if (e.broadcasts.any { it.country.equals(country, true) }) return 85
        if (e.country.equals(country, true)) return 80
        if (global.containsMatchIn(s) || e.sport == "Formula 1") return 65
        return 10
    }

    // Live data counts as fresh only if it was updated within the last five minutes (demo events always are).
    fun freshLive(e: SportEvent, now: Long = System.currentTimeMillis()): Boolean =
        e.live && (e.demo || e.updated > 0 && now - e.updated in 0..300_000)

    /**
     * Final, postponed and cancelled statuses win even over the live flag. A stale live event
     * shows "Status unknown" and loses its clock.
     */
    fun normalize(e: SportEvent, now: Long = System.currentTimeMillis()) = e.copy(
        status = when {
            e.status.uppercase() in setOf("FT", "FINISHED", "FINAL", "AET", "AFTER EXTRA TIME", "MATCH FINISHED") -> "Finished"
            e.status.uppercase() in setOf("PST", "POSTPONED", "P-P") -> "Postponed"
            e.status.uppercase() in setOf("CANCELLED", "CANCELED", "CANC") -> "Cancelled"
            // Live events keep their raw status only while freshLive holds.
            e.live -> if (freshLive(e, now)) e.status else "Status unknown"
            // An empty or not-started status counts as scheduled only while start is still ahead.
            // A past start falls through to "Status unknown".
            e.status.uppercase() in setOf("SCHEDULED", "NOT STARTED", "NS", "") && e.start > now -> "Scheduled"
            else -> "Status unknown"
        },
        clock = if (e.live && !freshLive(e, now)) "" else e.clock
    )

    // Order: fresh live first, then favourites, then higher rank, then earliest known start, then id.
    fun select(events: List<SportEvent>, country: String, favourite: (SportEvent) -> Boolean, now: Long = System.currentTimeMillis()) =
        events.filter { relevant(it, country, favourite(it)) }.map { normalize(it, now) }
            .sortedWith(compareBy<SportEvent>({ !freshLive(it, now) }, { !favourite(it) }, { -rank(it, country) }, { if (it.start > 0) it.start else Long.MAX_VALUE }, { it.id }))
}
