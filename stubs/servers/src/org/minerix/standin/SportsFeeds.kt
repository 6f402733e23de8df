/*
 * Stand-in for the sports feeds SportsApi reads, none of which can be had here: the launcher's own feed
 * (feed.launcher-service.example: /v1/events, /v1/leagues, /v1/table/ID, /v1/event/ID), TheSportsDB
 * (www.thesportsdb.com: /api/v1/json/KEY/eventsday|all_leagues|lookuptimeline|lookuplineup|
 * lookupeventstats|lookuptv|eventresults|lookuptable.php, /api/v2/json/livescore/SPORT with X-API-KEY),
 * Jolpica's F1 data (api.jolpi.ca: /ergast/f1/current.json, /ergast/f1/SEASON/ROUND/results.json,
 * /ergast/f1/current/driverStandings.json and constructorStandings.json) and football-data.org
 * (api.football-data.org: /v4/competitions/CODE/standings with X-Auth-Token).
 * One data file (stubs/servers/sports/sports.json) holds competitions with their team records, squads,
 * fixtures with timelines and statistics, and F1 rounds and drivers. Each request lays the fixtures out
 * around the current time (a start "minutes" from now, or the next multiple of "every" minutes at least
 * "after" minutes ahead), derives status, clock, score, timeline and results from the time elapsed,
 * ranks tables from the records, and answers in that feed's own form.
 * Served through ServiceHost under the four host names (hosts()); on its own:
 * MAVEN_OPTS="-Djdk.net.hosts.file=stubs/hosts" mvn -q test-compile exec:java -Dexec.mainClass=org.minerix.standin.SportsFeeds
 */
package org.minerix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

class SportsFeeds(file: File = File("stubs/servers/sports/sports.json")) : HttpHandler {
    private val data = JSONObject(file.readText())
    private val leagues = objects(data.getJSONArray("leagues"))
    private val f1 = data.getJSONObject("f1")

    private class Refused(val status: Int, message: String) : Exception(message)

    override fun handle(x: HttpExchange) {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = x.requestURI.path
        val q = ProviderServer.query(x.requestURI.rawQuery)
        val now = System.currentTimeMillis() / 60_000 * 60_000
        val reply = try {
            when (host) {
                "feed.launcher-service.example" -> feed(path, q, now)
                "www.thesportsdb.com" -> sportsDb(path, q, x.requestHeaders.getFirst("X-API-KEY"), now)
                "api.jolpi.ca" -> jolpica(path, now)
                "api.football-data.org" -> footballData(path, x.requestHeaders.getFirst("X-Auth-Token"))
                else -> throw Refused(404, "Unknown host.")
            }
        } catch (e: Refused) {
            return ProviderServer.send(x, e.status, "application/json", JSONObject().put("message", e.message).toString().toByteArray())
        }
        ProviderServer.send(x, 200, "application/json", reply.toString().toByteArray())
    }

    /** A fixture laid out at [now]: state, score and timeline follow from the minutes elapsed. */
    private inner class Fixture(val json: JSONObject, now: Long) {
        val id: String = json.getString("id")
        val sport: String = json.getString("sport")
        val league = league(json.getString("league"))
        val home: String = json.getString("home")
        val away: String = json.getString("away")
        val title: String = json.optString("title").ifEmpty { "$home vs $away" }
        val start = start(json.getJSONObject("start"), now)
        /** Half length and break in minutes for sports played in halves. */
        private val halves = mapOf("Football" to (45 to 15), "Rugby" to (40 to 20))[sport]
        private val length = halves?.let { 2 * it.first + it.second } ?: json.optInt("length", 90)
        private val elapsed = ((now - start) / 60_000).toInt()
        val started = elapsed >= 0
        val finished = elapsed >= length
        val timeline = objects(json.optJSONArray("timeline")).filter { started && at(it.getInt("minute")) <= elapsed }
        val score: Pair<Int, Int>? = if (!started) null else
            timeline.partition { it.getString("side") == "home" }.let { (h, a) -> h.sumOf { it.optInt("points") } to a.sumOf { it.optInt("points") } }
        val status = when {
            !started -> "Not Started"
            finished -> if (halves != null) "FT" else "Finished"
            halves == null -> "In Progress"
            elapsed < halves.first -> "1H"
            elapsed < halves.first + halves.second -> "HT"
            else -> "2H"
        }
        val clock = if (status == "1H") "$elapsed'" else if (status == "2H") "${elapsed - halves!!.second}'" else ""

        /** The minutes after kick-off at which match minute [minute] is played. */
        private fun at(minute: Int) = if (halves != null && minute > halves.first) minute + halves.second else minute

        val broadcasts get() = objects(json.optJSONArray("broadcasts"))
        val statistics get() = if (started) objects(json.optJSONArray("statistics")) else emptyList()
        /** Final placings once finished: winner first, each with its result and the score. */
        val results: List<List<String>> get() = if (!finished || score == null) emptyList() else {
            val (h, a) = score
            val detail = json.optString("result").ifEmpty { if (league.optString("unit") == "sets") "$h – $a sets" else "$h – $a" }
            val rows = listOf(listOf(home, if (h > a) "Won" else if (h < a) "Lost" else "Draw"), listOf(away, if (a > h) "Won" else if (a < h) "Lost" else "Draw"))
            (if (a > h) rows.reversed() else rows).mapIndexed { i, row -> listOf("${i + 1}", row[0], row[1], detail) }
        }
        /** number, player, team, position, substitute. */
        val lineups: List<List<String>> get() = listOf(home, away).flatMap { team ->
            data.optJSONObject("squads")?.optJSONArray(team).let { strings(it) }.map { line ->
                val (number, player, role) = line.split('|')
                listOf(number, player, team, POSITIONS.getValue(role), if (role == "S") "Yes" else "No")
            }
        }
    }

    private fun fixtures(now: Long) = objects(data.getJSONArray("fixtures")).map { Fixture(it, now) }

    private fun league(id: String) = leagues.firstOrNull { it.getString("id") == id } ?: throw Refused(404, "No such league.")

    /** The league's records, best first: points, then goal (or leg, point) difference, then scored. */
    private fun table(league: JSONObject) = objects(league.getJSONArray("table")).map { row ->
        row to row.getInt("won") * league.optInt("win", 3) + row.getInt("drawn") * league.optInt("draw", 1)
    }.sortedWith(compareByDescending<Pair<JSONObject, Int>> { it.second }
        .thenByDescending { it.first.getInt("for") - it.first.getInt("against") }.thenByDescending { it.first.getInt("for") })
        .mapIndexed { i, (row, points) -> Standing(i + 1, row, points) }

    private class Standing(val rank: Int, val row: JSONObject, val points: Int) {
        val team: String = row.getString("team")
        val difference = row.getInt("for") - row.getInt("against")
        fun line() = "P ${row.getInt("played")}  W ${row.getInt("won")}  D ${row.getInt("drawn")}  L ${row.getInt("lost")}  GD $difference  Pts $points"
    }

    // ---- The launcher's feed ----

    private fun feed(path: String, q: Map<String, String>, now: Long): JSONObject {
        val root = JSONObject().put("updated", now).put("latestUpdated", now)
        return when {
            path == "/v1/events" -> {
                val from = runCatching { LocalDate.parse(q["day"]) }.getOrNull() ?: throw Refused(400, "day must be a UTC date.")
                val days = q["days"]?.toIntOrNull()?.takeIf { it in 1..14 } ?: throw Refused(400, "days must be 1 to 14.")
                val sport = q["sport"].orEmpty()
                val items = (fixtures(now).map { cloudEvent(it, now) } + raceEvents(now))
                    .filter { (sport == "All" || it.getString("sport") == sport) && utcDate(it.getLong("start")).let { d -> !d.isBefore(from) && d.isBefore(from.plusDays(days.toLong())) } }
                root.put("items", JSONArray(items.sortedBy { it.getLong("start") }))
                    .put("coverage", "Stand-in feed: fixtures laid out around today; scores follow the clock.")
            }
            path == "/v1/leagues" -> root.put("items", JSONArray(leagues.map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("sport", it.getString("sport")) } +
                JSONObject().put("id", "f1").put("name", "Formula 1 World Championship").put("sport", "Formula 1")))
            path == "/v1/table/f1-drivers" -> root.put("items", JSONArray(drivers().mapIndexed { i, d ->
                row("${i + 1}. ${name(d)}", "${d.getInt("points")} points  ·  ${d.getInt("wins")} wins  ·  ${d.getString("team")}", name(d)) }))
            path == "/v1/table/f1-constructors" -> root.put("items", JSONArray(constructors().mapIndexed { i, (team, points, wins) ->
                row("${i + 1}. $team", "$points points  ·  $wins wins", team) }))
            path.startsWith("/v1/table/") -> root.put("items", JSONArray(table(league(path.removePrefix("/v1/table/"))).map {
                row("${it.rank}. ${it.team}", it.line() + "  ·  " + it.row.optString("form"), it.team) }))
            path.startsWith("/v1/event/") -> {
                val id = path.removePrefix("/v1/event/")
                fixtures(now).firstOrNull { it.id == id }?.let { f -> root.put("item", cloudEvent(f, now)).put("sections", sections(f)) }
                    ?: raceEvents(now).firstOrNull { it.getString("id") == id }?.let { race -> root.put("item", race).put("sections", raceSections(race)) }
                    ?: throw Refused(404, "No such event.")
            }
            else -> throw Refused(404, "Unknown request.")
        }
    }

    private fun cloudEvent(f: Fixture, now: Long) = JSONObject().put("id", f.id).put("sport", f.sport).put("title", f.title)
        .put("leagueId", f.league.getString("id")).put("league", f.league.getString("name")).put("start", f.start)
        .put("status", f.status).put("home", f.home).put("away", f.away).put("score", f.score?.let { "${it.first} – ${it.second}" } ?: "")
        .put("clock", f.clock).put("detail", f.json.optString("detail")).put("country", f.league.optString("country")).put("updated", now)
        .put("broadcasts", JSONArray(f.broadcasts))

    private fun sections(f: Fixture) = JSONObject()
        .put("Timeline", JSONArray(f.timeline.map { row("${it.getInt("minute")}′ ${it.getString("type")} ${it.getString("player")}", side(f, it)) }))
        .put("Line-ups", JSONArray(f.lineups.map { (number, player, team, position, sub) ->
            row("$number. $player", listOf(team, position, if (sub == "Yes") "Substitute" else "").filter(String::isNotEmpty).joinToString("  ·  "), player) }))
        .put("Statistics", JSONArray(f.statistics.map { row(it.getString("name"), "${it.getString("home")}  ·  ${it.getString("away")}") }))
        .put("Results", JSONArray(f.results.map { (position, name, result, detail) -> row("$position. $name", "$result  ·  $detail", name) }))
        .put("TV channels", JSONArray(f.broadcasts.map { row(it.getString("name"), it.optString("country")) }))

    private fun side(f: Fixture, entry: JSONObject) = if (entry.getString("side") == "home") f.home else f.away

    private fun row(title: String, detail: String, entity: String = "") = JSONObject().put("title", title).put("detail", detail).put("entity", entity).put("badge", "")

    // ---- Formula 1 (the launcher's feed and Jolpica) ----

    private fun rounds() = objects(f1.getJSONArray("rounds"))

    private fun season(now: Long) = utcDate(now).year.toString()

    /** Each round as a race event plus one event a session, as the launcher's feed lists them. */
    private fun raceEvents(now: Long) = rounds().flatMap { round ->
        val id = "f1-${season(now)}-${round.getInt("round")}"
        val sessions = round.getJSONObject("sessions")
        listOf(raceEvent(id, round.getString("name"), start(round.getJSONObject("start"), now), 120, now)) +
            sessions.keys().asSequence().toList().map { name ->
                raceEvent("$id-$name", "${round.getString("name")} · ${name.replace(Regex("([a-z])([A-Z])"), "$1 $2")}", start(sessions.getJSONObject(name), now), 60, now)
            }
    }

    private fun raceEvent(id: String, title: String, start: Long, minutes: Int, now: Long) = JSONObject().put("id", id).put("sport", "Formula 1")
        .put("title", title).put("leagueId", "f1").put("league", "Formula 1").put("start", start)
        .put("status", if (now < start) "Not Started" else if (now < start + minutes * 60_000L) "In Progress" else "Finished")
        .put("updated", now).put("broadcasts", f1.getJSONArray("broadcasts"))

    private fun raceSections(race: JSONObject): JSONObject {
        val round = race.getString("id").split('-').takeIf { it.size == 3 }?.get(2)
        val results = rounds().firstOrNull { it.getInt("round").toString() == round && race.getString("status") == "Finished" }
            ?.let { objects(it.optJSONArray("results")) }.orEmpty()
        return JSONObject().put("Results", JSONArray(results.mapIndexed { i, r -> row("${i + 1}. ${name(r)}", "${r.getString("status")}  ·  ${r.getInt("points")} points", name(r)) }))
            .put("TV channels", JSONArray(objects(f1.getJSONArray("broadcasts")).map { row(it.getString("name"), it.optString("country")) }))
    }

    private fun drivers() = objects(f1.getJSONArray("drivers")).sortedByDescending { it.getInt("points") }

    /** Team, points and wins, summed over the team's drivers. */
    private fun constructors() = drivers().groupBy { it.getString("team") }
        .map { (team, list) -> Triple(team, list.sumOf { it.getInt("points") }, list.sumOf { it.getInt("wins") }) }.sortedByDescending { it.second }

    private fun name(driver: JSONObject) = "${driver.getString("given")} ${driver.getString("family")}"

    private fun person(driver: JSONObject) = JSONObject().put("givenName", driver.getString("given")).put("familyName", driver.getString("family"))

    private fun jolpica(path: String, now: Long): JSONObject {
        val season = season(now)
        // A real Jolpica response also carries xmlns, url, offset and total in MRData and follows
        // the limit and offset query parameters. Here the query is never read, limit is always
        // "100" and the other fields are absent.
        val data = JSONObject().put("series", "f1").put("limit", "100")
        val parts = path.removePrefix("/ergast/f1/").removeSuffix(".json").split('/')
        when {
            // Each race here carries only season, round, raceName, date, time and its sessions. A
            // real Jolpica race also gives url and Circuit.
            parts == listOf("current") -> data.put("RaceTable", JSONObject().put("season", season).put("Races", JSONArray(rounds().map { round ->
                jolpicaTime(JSONObject().put("season", season).put("round", round.getInt("round").toString()).put("raceName", round.getString("name")), start(round.getJSONObject("start"), now)).also { race ->
                    val sessions = round.getJSONObject("sessions")
                    sessions.keys().forEach { race.put(it, jolpicaTime(JSONObject(), start(sessions.getJSONObject(it), now))) }
                }
            })))
            parts.size == 3 && parts[2] == "results" -> {
                val round = rounds().firstOrNull { parts[0] == season && it.getInt("round").toString() == parts[1] }
                val done = round != null && now >= start(round.getJSONObject("start"), now) + 120 * 60_000L
                data.put("RaceTable", JSONObject().put("season", parts[0]).put("round", parts[1]).put("Races", JSONArray(if (!done) emptyList() else listOf(
                    JSONObject().put("season", season).put("round", parts[1]).put("raceName", round!!.getString("name")).put("Results", JSONArray(
                        objects(round.optJSONArray("results")).mapIndexed { i, r ->
                            JSONObject().put("position", "${i + 1}").put("points", r.getInt("points").toString()).put("status", r.getString("status")).put("Driver", person(r))
                        }))))))
            }
            parts == listOf("current", "driverStandings") || parts == listOf("current", "constructorStandings") -> {
                // Real standings rows also carry positionText, and each driver row lists its
                // Constructors. Here a driver row has only position, points, wins and the two
                // names.
                val rows = if (parts[1] == "driverStandings") drivers().mapIndexed { i, d ->
                    JSONObject().put("position", "${i + 1}").put("points", "${d.getInt("points")}").put("wins", "${d.getInt("wins")}").put("Driver", person(d))
                } else constructors().mapIndexed { i, (team, points, wins) ->
                    JSONObject().put("position", "${i + 1}").put("points", "$points").put("wins", "$wins").put("Constructor", JSONObject().put("name", team))
                }
                val done = rounds().filter { now >= start(it.getJSONObject("start"), now) + 120 * 60_000L }.maxOfOrNull { it.getInt("round") } ?: 0
                data.put("StandingsTable", JSONObject().put("season", season).put("StandingsLists", JSONArray().put(JSONObject().put("season", season)
                    .put("round", done.toString()).put(if (parts[1] == "driverStandings") "DriverStandings" else "ConstructorStandings", JSONArray(rows)))))
            }
            else -> throw Refused(404, "Unknown request.")
        }
        return JSONObject().put("MRData", data)
    }

    /** Jolpica's date and time fields (UTC) for [start]. */
    private fun jolpicaTime(json: JSONObject, start: Long) = Instant.ofEpochMilli(start).atOffset(ZoneOffset.UTC)
        .let { json.put("date", it.toLocalDate().toString()).put("time", it.toLocalTime().toString().let { t -> if (t.length == 5) "$t:00" else t } + "Z") }

    // ---- TheSportsDB ----

    private fun sportsDb(path: String, q: Map<String, String>, apiKey: String?, now: Long): JSONObject {
        if (path.startsWith("/api/v2/json/livescore/")) {
            if (apiKey.isNullOrBlank()) throw Refused(401, "An API key is required.")
            val sport = path.removePrefix("/api/v2/json/livescore/")
            return JSONObject().put("livescore", JSONArray(fixtures(now).filter { it.started && !it.finished && it.league.getString("upstream").equals(sport, true) }.map(::sportsDbEvent)))
        }
        val endpoint = Regex("/api/v1/json/[A-Za-z0-9_-]{3,128}/([a-z_]+)\\.php").matchEntire(path)?.groupValues?.get(1) ?: throw Refused(404, "Unknown request.")
        fun event() = fixtures(now).firstOrNull { it.id == q["id"] }
        return when (endpoint) {
            "eventsday" -> JSONObject().put("events", fixtures(now).filter { utcDate(it.start).toString() == q["d"] && it.league.getString("upstream") == q["s"] }
                .map(::sportsDbEvent).ifEmpty { null }?.let(::JSONArray) ?: JSONObject.NULL)
            "all_leagues" -> JSONObject().put("leagues", JSONArray(leagues.map {
                JSONObject().put("idLeague", it.getString("id")).put("strLeague", it.getString("name")).put("strSport", it.getString("upstream")) }))
            "lookuptimeline" -> JSONObject().put("timeline", list(event()?.let { f -> f.timeline.map {
                JSONObject().put("intTime", it.getInt("minute").toString()).put("strTimeline", it.getString("type")).put("strPlayer", it.getString("player"))
                    .put("strTimelineDetail", if (it.optInt("points") > 0) "${it.getInt("points")} pt" else "").put("strTeam", side(f, it)) } }))
            "lookuplineup" -> JSONObject().put("lineup", list(event()?.lineups?.map { (number, player, team, position, sub) ->
                JSONObject().put("intSquadNumber", number).put("strPlayer", player).put("strTeam", team).put("strPosition", position).put("strSubstitute", sub) }))
            "lookupeventstats" -> JSONObject().put("eventstats", list(event()?.statistics?.map {
                JSONObject().put("strStat", it.getString("name")).put("intHome", it.getString("home")).put("intAway", it.getString("away")) }))
            "lookuptv" -> JSONObject().put("tvevent", list(event()?.broadcasts?.map {
                JSONObject().put("idEvent", q["id"]).put("strChannel", it.getString("name")).put("strCountry", it.optString("country")) }))
            "eventresults" -> JSONObject().put("results", list(event()?.results?.map { (position, name, result, detail) ->
                JSONObject().put("intPosition", position).put("strPlayer", name).put("strResult", result).put("strDetail", detail) }))
            "lookuptable" -> {
                // A real lookuptable also takes the season as s. Here s is ignored, and strSeason
                // always names the season running at the current time.
                val league = league(q["l"].orEmpty())
                JSONObject().put("table", JSONArray(table(league).map {
                    JSONObject().put("intRank", "${it.rank}").put("strTeam", it.team).put("intPlayed", "${it.row.getInt("played")}").put("intWin", "${it.row.getInt("won")}")
                        .put("intDraw", "${it.row.getInt("drawn")}").put("intLoss", "${it.row.getInt("lost")}").put("intGoalDifference", "${it.difference}")
                        .put("intPoints", "${it.points}").put("strForm", it.row.optString("form")).put("strGroup", "").put("strSeason", footballSeason(now)).put("strBadge", "")
                }))
            }
            else -> throw Refused(404, "Unknown request.")
        }
    }

    private fun sportsDbEvent(f: Fixture): JSONObject {
        val time = Instant.ofEpochMilli(f.start).atOffset(ZoneOffset.UTC)
        val sets = f.league.optString("unit") == "sets"
        val (home, away) = f.score?.let { "${it.first}" to "${it.second}" } ?: (null to null)
        return JSONObject().put("idEvent", f.id).put("strEvent", f.title).put("strSport", f.league.getString("upstream"))
            .put("idLeague", f.league.getString("id")).put("strLeague", f.league.getString("name"))
            .put("strTimestamp", time.toLocalDateTime().toString().let { if (it.length == 16) "$it:00" else it })
            .put("dateEvent", time.toLocalDate().toString()).put("strTime", time.toLocalTime().toString().let { if (it.length == 5) "$it:00" else it })
            .put("strStatus", f.status).put("strHomeTeam", f.home).put("strAwayTeam", f.away)
            .put(if (sets) "intHomeSets" else "intHomeScore", home ?: JSONObject.NULL).put(if (sets) "intAwaySets" else "intAwayScore", away ?: JSONObject.NULL)
            .put("strResult", if (f.finished) f.json.optString("result") else "").put("strProgress", f.clock)
            .put("strDescriptionEN", f.json.optString("detail"))
    }

    // ---- football-data.org ----

    private fun footballData(path: String, token: String?): JSONObject {
        // Any non-blank X-Auth-Token is accepted, whereas football-data.org rejects a token it
        // does not know.
        if (token.isNullOrBlank()) throw Refused(403, "The resource you are looking for is restricted. Please pass a valid API token.")
        val code = Regex("/v4/competitions/([A-Z]+)/standings").matchEntire(path)?.groupValues?.get(1) ?: throw Refused(404, "Unknown request.")
        val league = leagues.firstOrNull { it.optString("code") == code } ?: throw Refused(404, "Competition not found.")
        val now = System.currentTimeMillis()
        // The season query parameter is ignored. The real season object also has id, endDate and
        // currentMatchday, and the real competition has id and emblem. Here those fields are
        // absent and startDate is always 8 August.
        return JSONObject().put("competition", JSONObject().put("code", code).put("name", league.getString("name")))
            .put("season", JSONObject().put("startDate", footballSeason(now).take(4) + "-08-08"))
            .put("standings", JSONArray().put(JSONObject().put("stage", "REGULAR_SEASON").put("type", "TOTAL").put("group", JSONObject.NULL)
                .put("table", JSONArray(table(league).map {
                    // Real table rows also give goalsFor and goalsAgainst, and the team has id,
                    // shortName and tla. Here only goalDifference is given and crest is null.
                    JSONObject().put("position", it.rank).put("team", JSONObject().put("name", it.team).put("crest", JSONObject.NULL))
                        .put("playedGames", it.row.getInt("played")).put("won", it.row.getInt("won")).put("draw", it.row.getInt("drawn"))
                        .put("lost", it.row.getInt("lost")).put("goalDifference", it.difference).put("points", it.points).put("form", it.row.optString("form"))
                }))))
    }

    /** The football season running at [now], which starts in August: "2026-2027". */
    private fun footballSeason(now: Long) = utcDate(now).let { if (it.monthValue >= 8) it.year else it.year - 1 }.let { "$it-${it + 1}" }

    companion object {
        private val POSITIONS = mapOf("GK" to "Goalkeeper", "DF" to "Defender", "MF" to "Midfielder", "FW" to "Forward", "S" to "")

        /** The four feed hosts, all answered by one stand-in. */
        fun hosts(feeds: SportsFeeds = SportsFeeds()) = arrayOf<Pair<String, HttpHandler>>(
            "feed.launcher-service.example" to feeds, "www.thesportsdb.com" to feeds, "api.jolpi.ca" to feeds, "api.football-data.org" to feeds)

        /**
         * A start laid out around [now]: {"minutes": n} is n minutes from now; {"every": m, "after": k} is the first
         * multiple of m minutes since the epoch at least k minutes ahead.
         */
        fun start(spec: JSONObject, now: Long): Long = if (spec.has("every")) {
            val step = spec.getLong("every") * 60_000
            (now + spec.optLong("after") * 60_000 + step - 1) / step * step
        } else now / 60_000 * 60_000 + spec.getLong("minutes") * 60_000

        private fun utcDate(time: Long) = Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC).toLocalDate()

        private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

        private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

        /** TheSportsDB answers null for an empty list. */
        private fun list(items: List<JSONObject>?): Any = items?.takeIf { it.isNotEmpty() }?.let(::JSONArray) ?: JSONObject.NULL

        @JvmStatic
        fun main(args: Array<String>) {
            ServiceHost.start(*hosts())
            println("Sports feeds stand-in on port 443 for ${hosts().joinToString { it.first }} (data: stubs/servers/sports/sports.json)")
            Thread.currentThread().join()
        }
    }
}
