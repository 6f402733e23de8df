/*
 * Converts sports-event JSON from a feed into SportEvent values and back, and sorts and
 * date-filters them. Feed rows pass through rows and then event, which cleans each field with
 * text, image, category and timestamp. events drops rows whose id is bad or already seen. pack and
 * unpack round-trip a SportEvent through a flat JSONObject and re-check image URLs on the way back
 * in. order, utcDates and inWindow work on the start time in epoch milliseconds, where 0 means
 * unknown.
 */
package org.minerix.launcher

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

internal object SportsJson {
    val sports = listOf("Football", "Formula 1", "Darts", "Boxing", "Tennis", "Rugby")

    /**
     * Treats the literal string "null" as missing and caps the result at 1,200 characters, so
     * callers always get a non-null, bounded string.
     */
    fun text(json: JSONObject, key: String) =
        json.optString(key).takeUnless { it == "null" }.orEmpty().take(1_200)
    @JvmName("textOf") fun JSONObject.text(key: String) = text(this, key)

    /**
     * Keeps the value only if it parses as an https URI with a host, no user info and at most
     * 2,048 characters. A parse failure or any rejected value yields "".
     */
    fun image(value: String) = runCatching {
        URI(value).takeIf { it.scheme == "https" && it.host != null && it.userInfo == null && value.length <= 2_048 }
            ?.let { value }.orEmpty()
    }.getOrDefault("")

    /**
     * Matching ignores case, but unmatched names are returned unchanged.
     */
    fun category(raw: String) = when (raw.lowercase()) {
        "soccer" -> "Football"
        "formula 1" -> "Formula 1"
        "rugby union", "rugby league" -> "Rugby"
        else -> raw
    }

    fun apiSport(sport: String) = when (sport) {
        "Football" -> "Soccer"
        "Formula 1" -> "Motorsport"
        "Rugby" -> "Rugby Union"
        else -> sport
    }

    /**
     * Uses the first listed field that holds an array, reads at most 1,500 entries and skips
     * entries that are not objects. If no field matches, the result is an empty list.
     */
    fun rows(root: JSONObject, vararg fields: String): List<JSONObject> {
        val array = fields.firstNotNullOfOrNull { root.optJSONArray(it) } ?: JSONArray()
        return (0 until array.length().coerceAtMost(1_500)).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * A blank date, or a date with no 'T' and a blank time, yields 0. A date-time without a zone
     * or offset gets "Z" appended. A time such as 19:30 becomes 19:30:00 before the date and "Z"
     * are joined. Any parse failure also gives 0.
     */
    fun timestamp(date: String, time: String): Long {
        if (date.isBlank() || 'T' !in date && time.isBlank()) return 0L
        return runCatching {
            val instant = if ('T' in date) date.let { if (it.endsWith("Z") || it.contains(Regex("[+-][0-9]{2}:[0-9]{2}$"))) it else "${it}Z" }
            else {
                val clock = time.ifBlank { "00:00:00" }.let { if (it.length == 5) "$it:00" else it }.removeSuffix("Z")
                "${date}T${clock}Z"
            }
            Instant.parse(instant).toEpochMilli()
        }.getOrDefault(0L)
    }

    fun event(json: JSONObject): SportEvent? {
        val id = text(json, "idEvent")
        // Rows whose id is not 1 to 20 digits are dropped, so every event id is numeric.
        if (!Regex("[0-9]{1,20}").matches(id)) return null
        val home = text(json, "intHomeScore")
        val away = text(json, "intAwayScore")
        val sets = listOf(text(json, "intHomeSets"), text(json, "intAwaySets"))
        val legs = listOf(text(json, "intHomeLegs"), text(json, "intAwayLegs"))
        // A sets or legs part appears only when both sides are present. For example, sets 3 and 1
        // with blank legs give "Sets 3 – 1".
        val dartsScore = listOf(
            "Sets ${sets[0]} – ${sets[1]}".takeIf { sets.none { it.isBlank() } },
            "Legs ${legs[0]} – ${legs[1]}".takeIf { legs.none { it.isBlank() } },
        ).filterNotNull().joinToString(" · ")
        // A darts-style score comes first. Otherwise both plain scores are used, and if either is
        // blank, strResult is used instead.
        val score = dartsScore.ifBlank { if (home.isBlank() || away.isBlank()) text(json, "strResult") else "$home – $away" }
        val sport = category(text(json, "strSport"))
        return SportEvent(
            id = id,
            sport = sport,
            title = text(json, "strEvent").ifBlank { "${text(json, "strHomeTeam")} vs ${text(json, "strAwayTeam")}" },
            leagueId = text(json, "idLeague"),
            league = text(json, "strLeague"),
            start = timestamp(text(json, "strTimestamp").ifBlank { text(json, "dateEvent") }, text(json, "strTime")),
            status = text(json, "strStatus"),
            home = text(json, "strHomeTeam"),
            away = text(json, "strAwayTeam"),
            homeId = text(json, "idHomeTeam"),
            awayId = text(json, "idAwayTeam"),
            homeBadge = image(text(json, "strHomeTeamBadge")),
            awayBadge = image(text(json, "strAwayTeamBadge")),
            score = score,
            clock = text(json, "strProgress").ifBlank { text(json, "intTime") },
            detail = text(json, "strDescriptionEN"),
        )
    }

    /**
     * When ids repeat, the first occurrence is kept.
     */
    fun events(root: JSONObject) = rows(root, "events", "livescore", "livescores")
        .mapNotNull(::event).distinctBy(SportEvent::id)

    fun pack(e: SportEvent) = JSONObject().put("id", e.id).put("sport", e.sport)
        .put("title", e.title).put("leagueId", e.leagueId).put("league", e.league)
        .put("start", e.start).put("status", e.status).put("home", e.home).put("away", e.away)
        .put("homeId", e.homeId).put("awayId", e.awayId).put("homeBadge", e.homeBadge)
        .put("awayBadge", e.awayBadge).put("score", e.score).put("clock", e.clock)
        .put("detail", e.detail).put("demo", e.demo).put("country", e.country)
        .put("artwork", e.artwork).put("updated", e.updated)
        .put("broadcasts", JSONArray().also { array -> e.broadcasts.take(50).forEach { array.put(JSONObject().put("name", it.name).put("country", it.country)) } })

    fun unpack(j: JSONObject) = SportEvent(
        text(j, "id"), text(j, "sport"), text(j, "title"), text(j, "leagueId"), text(j, "league"),
        j.optLong("start"), text(j, "status"), text(j, "home"), text(j, "away"),
        text(j, "homeId"), text(j, "awayId"), image(text(j, "homeBadge")), image(text(j, "awayBadge")),
        text(j, "score"), text(j, "clock"), text(j, "detail"), j.optBoolean("demo"),
        text(j, "country"), image(text(j, "artwork")), j.optLong("updated"),
        rows(j, "broadcasts").take(50).map { SportBroadcast(text(it, "name"), text(it, "country")) },
    )

    /**
     * Live events come first, then favourites, then the earliest known start. An unknown start of
     * 0 sorts last, and the id breaks any remaining ties.
     */
    fun order(events: List<SportEvent>, favourite: (SportEvent) -> Boolean) = events.sortedWith(
        compareBy<SportEvent> { !it.live }.thenBy { !favourite(it) }
            .thenBy { it.start.takeIf { time -> time > 0 } ?: Long.MAX_VALUE }.thenBy { it.id }
    )

    /**
     * Lists the UTC dates that overlap the local window of days days starting at day. For example,
     * one local day in UTC+2 runs from 22:00 UTC on the previous date, so it yields two dates. The
     * end is taken one millisecond before the window closes, so a window ending exactly at UTC
     * midnight adds no extra date.
     */
    fun utcDates(day: LocalDate, days: Int, zone: ZoneId): List<String> {
        val from = day.atStartOfDay(zone).toInstant().atZone(ZoneOffset.UTC).toLocalDate()
        val to = day.plusDays(days.toLong()).atStartOfDay(zone).toInstant().minusMillis(1)
            .atZone(ZoneOffset.UTC).toLocalDate()
        return generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.map(LocalDate::toString).toList()
    }

    /**
     * An unknown start of 0 is never in the window. The window starts at local midnight of day
     * (inclusive) and ends at local midnight days later (exclusive).
     */
    fun inWindow(event: SportEvent, day: LocalDate, days: Int, zone: ZoneId): Boolean {
        val start = event.start
        return start > 0 && start >= day.atStartOfDay(zone).toInstant().toEpochMilli() &&
            start < day.plusDays(days.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()
    }
}
