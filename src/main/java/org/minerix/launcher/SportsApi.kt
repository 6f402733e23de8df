/*
 * Fetches sports events, league lists, event detail tabs and standings from several HTTP JSON
 * feeds, or from bundled demo data, depending on the mode string. Every network read goes through
 * get, which checks a disk cache, then a shared rate budget, and then either the injected
 * transport or download. On failure, get falls back to a saved copy up to a day old. A stale flag
 * and an updated timestamp are shared across the get calls of one public request; result turns
 * them into the note, time and staleness of the SportsData it returns. events, detail, standings
 * and bundle reset both before their first get call.
 */
package org.minerix.launcher

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.ArrayDeque
import java.util.Locale
import org.json.JSONObject
import org.minerix.launcher.SportsJson.text

/**
 * Mode selects the source: "cloud" and "demo" are handled first in each method, "personal" needs a
 * validated key, and any other mode uses TheSportsDB with the fixed key. When set, force ignores
 * cache freshness. When set, transport replaces download, but the budget still applies.
 */
class SportsApi(
    private val cache: File,
    private val mode: String,
    private val personalKey: String = "",
    private val premiumLive: Boolean = false,
    private val force: Boolean = false,
    private val transport: ((String, Map<String, String>) -> String)? = null,
    private val footballToken: String = "",
) {
    /**
     * Volatile because cancel() is called from another thread while a request runs; it is checked
     * before each fetch and inside the read loop.
     */
    @Volatile private var cancelled = false
    /**
     * Holds the connection currently in progress so cancel() can disconnect it from another
     * thread; download clears it in its finally block.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Set when get served a saved copy after a failed fetch; result turns it into the "Offline /
     * cached" note prefix.
     */
    private var stale = false
    /**
     * Lowered with minOf whenever cached data is used, so it ends up as the time of the oldest
     * data behind a response.
     */
    private var updated = System.currentTimeMillis()

    /**
     * Disconnecting makes a blocked read fail; get's catch then sees cancelled and throws
     * InterruptedException, not a fallback.
     */
    fun cancel() { cancelled = true; connection?.disconnect() }

    /**
     * Evaluated on every access, so a malformed personal key fails each call with a settings
     * message instead of building a URL. In personal mode the key must be 3 to 128 characters from
     * letters, digits, underscore and hyphen.
     */
    private val key get() = when (mode) {
        "personal" -> personalKey.takeIf { it.matches(Regex("[A-Za-z0-9_-]{3,128}")) }
            ?: throw SportsFailure("Add your TheSportsDB key in Data settings.")
        else -> "123"
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Builds a TheSportsDB v1 URL, e.g. endpoint "eventsday" with query "?d=X&s=Y", and reads it
     * through get with a default five-minute cache lifetime.
     */
    private fun v1(endpoint: String, query: String = "", ttl: Long = 5 * 60_000): JSONObject =
        get("https://www.thesportsdb.com/api/v1/json/${key}/$endpoint.php$query", ttl)

    /**
     * Order matters: cancellation check, cache lookup, budget, fetch, size check, parse, write,
     * eviction. The catch covers budget and allowlist failures too, so those can also fall back to
     * a saved copy.
     */
    private fun get(address: String, ttl: Long, headers: Map<String, String> = emptyMap()): JSONObject {
        if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
        cache.mkdirs()
        // The cache name is the hex SHA-256 of the address plus both tokens, 64 characters and
        // ".json". The same URL under a different key gets its own file.
        val file = File(cache, MessageDigest.getInstance("SHA-256")
            .digest("$address$personalKey$footballToken".toByteArray()).joinToString("") { "%02x".format(it) } + ".json")
        val saved = getSaved(file)
        // A saved copy newer than ttl is returned without a network call. Example: ttl 2 minutes,
        // file written 90 seconds ago → cached.
        if (!force && saved != null && System.currentTimeMillis() - file.lastModified() < ttl) {
            updated = minOf(updated, file.lastModified())
            return saved
        }
        return try {
            budget(URL(address).host)
            val data = transport?.invoke(address, headers) ?: download(address, headers)
            // Limits the response to 2 MiB of UTF-8 bytes. A transport reply that is too large
            // throws here and ends up in the fallback path.
            require(data.toByteArray().size <= 2 * 1024 * 1024)
            val parsed = JSONObject(data)
            DvrManifest.write(file, parsed.toString())
            // Keep the response cache within a bounded total size and file count.
            cache.listFiles().orEmpty().filter { it.extension == "json" }.sortedBy { it.lastModified() }.let { files ->
                var bytes = files.sumOf { it.length() }
                // Deletion runs from the oldest modification time and stops once both limits hold.
                // Example: 70 files under 8 MiB → the 6 oldest are removed. Bytes and count drop
                // only when delete succeeds.
                var count = files.size
                files.forEach {
                    if (bytes <= 8 * 1024 * 1024 && count <= 64) return@forEach
                    val size = it.length()
                    if (it.delete()) { bytes -= size; count-- }
                }
            }
            parsed
        } catch (error: Exception) {
            // Cancellation always wins over the cached fallback, so a cancelled caller never gets
            // stale data.
            if (cancelled || error is InterruptedException) throw InterruptedException()
            // With no saved copy, a SportsFailure keeps its specific message and any other error
            // becomes the generic connection message.
            saved ?: throw (error as? SportsFailure ?: SportsFailure("Sports data is unavailable. Check your connection and try Refresh."))
            stale = true
            updated = minOf(updated, file.lastModified())
            saved
        }
    }

    /**
     * Returns null for a missing file, a file over 2 MiB, one older than 24 hours, one timestamped
     * in the future, or unparsable JSON. runCatching turns read and parse errors into null.
     */
    private fun getSaved(file: File) = runCatching {
        file.takeIf { it.isFile && it.length() <= 2 * 1024 * 1024 }?.takeIf {
            System.currentTimeMillis() - it.lastModified() in 0L..86_400_000L
        }?.let { JSONObject(it.readText()) }
    }.getOrNull()

    /**
     * Accepts only https URLs to the listed hosts, with redirects disabled, so a response can't
     * send the request to another host.
     */
    private fun download(address: String, headers: Map<String, String>): String {
        val url = URL(address)
        require(url.protocol == "https" && url.host in setOf(
            "www.thesportsdb.com", "api.jolpi.ca", "api.football-data.org",
            "relay.worker-host.example", "feed.launcher-service.example",
        ))
        val http = url.openConnection() as HttpURLConnection
        connection = http
        return try {
            http.apply {
                connectTimeout = 8_000
                readTimeout = 10_000
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("User-Agent", "MineRix-Sports/1.0")
                // Caller headers are set after the User-Agent, so they can override it.
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            // Response codes map to user-facing failures. 429 also starts a shared one-minute
            // cooldown that blocks the budget for every host.
            when (http.responseCode) {
                200 -> Unit
                401, 403 -> throw SportsFailure("Sports access denied. Check your key and subscription in Data settings.")
                429 -> { cooldown(); throw SportsFailure("Sports API limit reached. Wait at least a minute before refreshing.") }
                else -> throw SportsFailure("The sports provider is temporarily unavailable.")
            }
            http.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); var size: Int
                // read returns -1 at end of stream, which ends the loop. The check runs before
                // each write, so the buffer never grows past 2 MiB, and cancelling aborts
                // mid-body.
                while (input.read(buffer).also { size = it } >= 0) {
                    if (cancelled || output.size() + size > 2 * 1024 * 1024) throw SportsFailure("Sports response exceeded its safety limit.")
                    output.write(buffer, 0, size)
                }
                output.toString("UTF-8")
            }
        } finally { http.disconnect(); connection = null }
    }

    /**
     * Resets stale and updated, then handles the request by mode. Cloud and demo return early,
     * Formula 1 uses the Jolpica schedule, and everything else queries TheSportsDB per UTC date.
     */
    fun events(sport: String, day: LocalDate, days: Int, zone: ZoneId, liveOnly: Boolean = false): SportsData<List<SportEvent>> {
        stale = false; updated = System.currentTimeMillis()
        if (mode == "cloud") {
            val dates = SportsJson.utcDates(day, days, zone)
            val root = get("https://feed.launcher-service.example/v1/events?sport=${enc(sport)}&day=${dates.first()}&days=${dates.size}", 2 * 60_000)
            val items = SportsJson.rows(root, "items").map(SportsJson::unpack)
                .filter { SportsJson.inWindow(it, day, days, zone) && (!liveOnly || SportsPolicy.freshLive(it)) }
            val upstream = root.optLong("latestUpdated", root.optLong("updated"))
            // Cloud data counts as stale if get fell back, the feed says so, the upstream time is
            // missing, or it is more than five minutes old or in the future. Example: upstream 6
            // minutes ago → stale.
            val globalStale = stale || root.optBoolean("stale") || upstream <= 0L ||
                System.currentTimeMillis() - upstream !in 0L..5 * 60_000L
            return SportsData(
                items.map(SportsPolicy::normalize),
                root.optString("coverage").ifBlank { "Coverage depends on the configured sports provider; missing scores are not live results." },
                upstream,
                globalStale,
            )
        }
        // In demo mode, liveOnly keeps only live entries and ignores the date window.
        if (mode == "demo") return SportsData(
            SportsDemo.events().filter {
                (sport == "All" || it.sport == sport) && (if (liveOnly) it.live else SportsJson.inWindow(it, day, days, zone))
            },
            "DEMONSTRATION • not live data",
        )

        if (sport == "Formula 1") {
            // Schedule data is cached for six hours.
            val root = get("https://api.jolpi.ca/ergast/f1/current.json?limit=100", 6 * 60 * 60_000)
            val races = root.optJSONObject("MRData")?.optJSONObject("RaceTable") ?: JSONObject()
            return result(SportsJson.rows(races, "Races").flatMap { race ->
                val event = SportEvent(
                    "f1-${race.text("season")}-${race.text("round")}", sport, race.text("raceName"),
                    "f1", "Formula 1", SportsJson.timestamp(race.text("date"), race.text("time")),
                    "Scheduled", "", "", "", "", "", "", "", "",
                    "Jolpica schedule. Live session timing is not provided.", false,
                )
                // Each race adds an event per session present. The regex splits camel case, so
                // "SprintQualifying" becomes "Sprint Qualifying". Session ids get a fourth
                // segment, e.g. f1-<season>-<round>-Qualifying.
                listOf(event) + listOf("FirstPractice", "SecondPractice", "ThirdPractice",
                    "Qualifying", "Sprint", "SprintQualifying").mapNotNull { name ->
                        race.optJSONObject(name)?.let {
                            event.copy(id = "${event.id}-$name",
                                title = "${event.title} · ${name.replace(Regex("([a-z])([A-Z])"), "$1 $2")}",
                                start = SportsJson.timestamp(it.text("date"), it.text("time")))
                        }
                    }
            }.filter { !liveOnly && SportsJson.inWindow(it, day, days, zone) },
                "Jolpica F1 schedule • no live session timing")
        }

        // Queries run once per UTC date covering the local window, since a local day can span two
        // UTC dates.
        val all = mutableListOf<SportEvent>()
        SportsJson.utcDates(day, days, zone).forEach { date ->
            val upstreams = if (sport == "Rugby") listOf("Rugby Union", "Rugby League") else listOf(SportsJson.apiSport(sport))
            upstreams.forEach { all += SportsJson.events(v1("eventsday", "?d=${enc(date)}&s=${enc(it)}")) }
        }
        if (premiumLive && mode == "personal" && sport in setOf("Football", "Basketball",
                "American Football", "Ice Hockey", "Baseball")) {
            // enc writes spaces as "+", which a URL path reads literally, so they are turned into
            // %20. Example: "ice hockey" → "ice+hockey" → "ice%20hockey".
            val normal = SportsJson.apiSport(sport).lowercase(Locale.ROOT).let(::enc)
            // The livescore call sends the key as a header, and these results join the daily
            // events, so the dedup below lets them replace the daily entries.
            all += SportsJson.events(get("https://www.thesportsdb.com/api/v2/json/livescore/${normal.replace("+", "%20")}",
                2 * 60_000, mapOf("X-API-KEY" to key)))
        }
        // Later entries with the same id replace earlier ones while keeping the first position.
        val events = all.associateBy { it.id }.values
            .filter { it.sport == sport && (if (liveOnly) it.live else SportsJson.inWindow(it, day, days, zone)) }
        return result(events, when (mode) {
            "free" -> "TheSportsDB FREE • limited sample coverage; not a complete live feed"
            else -> "TheSportsDB • coverage and live availability depend on your plan"
        })
    }

    /**
     * The note, time and staleness come from the shared fields, so this must be called after all
     * get calls for the request.
     */
    private fun <T> result(value: T, note: String) = SportsData(
        value,
        if (stale) "Offline / cached • $note" else note,
        updated,
        stale,
    )

    /**
     * Cloud leagues are cached for a day and filtered by sport. Non-cloud leagues keep only
     * numeric ids, because detail and standings later require them.
     */
    fun leagues(sport: String): List<SportLeague> = when (mode) {
        "cloud" -> SportsJson.rows(get("https://feed.launcher-service.example/v1/leagues", 24 * 60 * 60_000), "items")
            .map { SportLeague(it.text("id"), it.text("name"), it.text("sport")) }
            .filter { it.sport == sport }
        "demo" -> listOf(SportLeague("demo-${SportsJson.sports.indexOf(sport)}", "Demonstration competition", sport))
        else -> if (sport == "Formula 1") listOf(SportLeague("f1", "Formula 1", sport)) else
            SportsJson.rows(v1("all_leagues", ttl = 24 * 60 * 60_000), "leagues")
                .map { SportLeague(it.text("idLeague"), it.text("strLeague"), SportsJson.category(it.text("strSport"))) }
                .filter { it.sport == sport && it.id.matches(Regex("[0-9]+")) }
    }

    /**
     * In cloud mode one tab is read from the bundle, so all tabs share one cached request.
     */
    fun detail(event: SportEvent, tab: String): SportsData<List<SportRow>> {
        stale = false; updated = System.currentTimeMillis()
        if (mode == "cloud") {
            val bundled = bundle(event)
            return SportsData(bundled.value.sections[tab].orEmpty(), updated = bundled.updated, stale = bundled.stale)
        }
        if (mode == "demo") {
            val rows = when (tab) {
                "Timeline" -> listOf(SportRow("12′ Demo scorer", "Demonstration goal"), SportRow("29′ Sample player", "Demonstration red card"))
                "Line-ups" -> (1..11).map { SportRow("$it. Sample player $it", "Demonstration line-up", "Sample player $it") }
                "Statistics" -> listOf(SportRow("Possession", "55%  ·  45%"), SportRow("Shots", "4  ·  2"))
                "TV channels" -> listOf(SportRow("Demonstration listing", "Map your own provider channel explicitly."))
                else -> listOf(SportRow("1. Sample competitor", "DEMO result", "Sample competitor"))
            }
            return SportsData(rows, "DEMONSTRATION • not live data")
        }
        // Only the race itself has a three-part id; session ids have four, so they get the "not
        // available" reply instead of a wrong race's results.
        if (event.id.startsWith("f1-")) {
            if (tab != "Results") return SportsData(emptyList(), "Jolpica provides schedules and results, not live timing, line-ups or TV broadcasts.")
            val parts = event.id.split('-')
            if (parts.size != 3) return SportsData(emptyList(), "Session results are not available from this feed.")
            val root = get("https://api.jolpi.ca/ergast/f1/${parts[1]}/${parts[2]}/results.json?limit=100", 6 * 60 * 60_000)
            val rows = SportsJson.rows(root.optJSONObject("MRData")?.optJSONObject("RaceTable") ?: JSONObject(), "Races")
                .firstOrNull()?.let { SportsJson.rows(it, "Results") }.orEmpty().map { row ->
                    val person = row.optJSONObject("Driver") ?: JSONObject()
                    val driver = "${person.text("givenName")} ${person.text("familyName")}"
                    SportRow("${row.text("position")}. $driver", "${row.text("status")}  ·  ${row.text("points")} points", driver)
                }
            return result(rows, "Jolpica F1 results")
        }
        // TheSportsDB event ids must be numeric before they are put in a query.
        require(event.id.matches(Regex("[0-9]+")))
        val endpoint = when (tab) {
            "Timeline" -> "lookuptimeline"; "Line-ups" -> "lookuplineup"
            "Statistics" -> "lookupeventstats"; "TV channels" -> "lookuptv"
            else -> "eventresults"
        }
        val root = v1(endpoint, "?id=${enc(event.id)}")
        // The rows come from whichever listed array the endpoint returns, and rows with a blank
        // title are dropped. Example Timeline: intTime "12", strTimeline "Goal", strPlayer "A" →
        // "12′  Goal  A".
        return result(SportsJson.rows(root, "timeline", "lineup", "eventstats", "tvevent", "tvchannels", "results").map {
            when (tab) {
                "Timeline" -> SportRow(listOf(it.text("intTime").takeIf(String::isNotBlank)?.plus("′"),
                    it.text("strTimeline"), it.text("strPlayer")).filterNotNull().filter(String::isNotBlank).joinToString("  "),
                    listOf(it.text("strTimelineDetail"), it.text("strTeam")).filter(String::isNotBlank).joinToString("  ·  "))
                "Line-ups" -> SportRow(listOf(it.text("intSquadNumber"), it.text("strPlayer")).filter(String::isNotBlank).joinToString(". "),
                    listOf(it.text("strTeam"), it.text("strPosition"),
                        if (it.text("strSubstitute") == "Yes") "Substitute" else "").filter(String::isNotBlank).joinToString("  ·  "),
                    it.text("strPlayer"))
                "Statistics" -> SportRow(it.text("strStat"), "${it.text("intHome")}  ·  ${it.text("intAway")}")
                "TV channels" -> SportRow(it.text("strChannel").ifBlank { it.text("strTVStation") },
                    it.text("strCountry"))
                else -> SportRow(listOf(it.text("intPosition"), it.text("strPlayer")).filter(String::isNotBlank).joinToString(". "),
                    listOf(it.text("strResult"), it.text("strDetail"),
                        it.text("intPoints").takeIf(String::isNotBlank)?.plus(" points").orEmpty()).filter(String::isNotBlank).joinToString("  ·  "), it.text("strPlayer"))
            }
        }.filter { it.title.isNotBlank() },
            when (mode) { "free" -> "TheSportsDB free • results may be truncated"; else -> "TheSportsDB" })
    }

    /**
     * kind matters only for Formula 1: "constructors" selects team standings, and any other value
     * selects driver standings.
     */
    fun standings(league: SportLeague, kind: String = "drivers"): SportsData<List<SportRow>> {
        stale = false; updated = System.currentTimeMillis()
        if (mode == "cloud") {
            // The id is checked against a letter, digit and hyphen pattern before it goes into the
            // URL path.
            val id = if (league.sport == "Formula 1") "f1-$kind" else league.id
            require(id.matches(Regex("[A-Za-z0-9-]{1,80}")))
            val root = get("https://feed.launcher-service.example/v1/table/$id", 5 * 60_000)
            return SportsData(parseRows(root), updated = root.optLong("updated"), stale = stale || root.optBoolean("stale"))
        }
        if (mode == "demo") return SportsData(
            SportsDemo.table(if (league.sport == "Formula 1") kind else "clubs"),
            "DEMONSTRATION • not live standings",
        )
        if (league.sport == "Formula 1") {
            val entity = if (kind == "constructors") "Constructor" else "Driver"
            val root = get("https://api.jolpi.ca/ergast/f1/current/${entity.lowercase(Locale.ROOT)}Standings.json?limit=100", 6 * 60 * 60_000)
            val table = SportsJson.rows(root.optJSONObject("MRData")?.optJSONObject("StandingsTable") ?: JSONObject(), "StandingsLists")
                .firstOrNull() ?: JSONObject()
            return result(SportsJson.rows(table, "${entity}Standings").map { row ->
                val item = row.optJSONObject(entity) ?: JSONObject()
                val name = if (entity == "Driver") "${item.text("givenName")} ${item.text("familyName")}" else item.text("name")
                SportRow("${row.text("position")}. $name", "${row.text("points")} points  ·  ${row.text("wins")} wins", name)
            }, "Jolpica • season ${table.text("season")} · round ${table.text("round")}")
        }
        if (league.sport != "Football") return SportsData(
            emptyList(),
            "This feed does not supply championship rankings for this sport. Event results remain available.",
        )
        // Only the three mapped league ids use football-data.org, and only when a token is set;
        // all other football leagues use the TheSportsDB table.
        val focusedCompetition = mapOf("4328" to "PL", "4329" to "ELC", "4480" to "CL")[league.id]
        if (focusedCompetition != null && footballToken.isNotBlank()) {
            require(footballToken.matches(Regex("[A-Za-z0-9_-]{3,128}")))
            val root = get(
                "https://api.football-data.org/v4/competitions/$focusedCompetition/standings",
                5 * 60_000L,
                mapOf("X-Auth-Token" to footballToken),
            )
            // The season label is the first four characters of startDate, or empty if it is
            // missing.
            val season = (root.optJSONObject("season") ?: JSONObject()).text("startDate").take(4)
            // Only TOTAL tables are kept, labelled by group, or by stage when the group is blank.
            val rows = SportsJson.rows(root, "standings")
                .filter { it.text("type") == "TOTAL" }
                .flatMap { group ->
                    val label = group.text("group").ifBlank { group.text("stage") }
                    SportsJson.rows(group, "table").map { row ->
                        val team = row.optJSONObject("team") ?: JSONObject()
                        val name = team.text("name")
                        SportRow(
                            "${row.text("position")}. $name",
                            "P ${row.text("playedGames")}  W ${row.text("won")}  D ${row.text("draw")}  L ${row.text("lost")}  GD ${row.text("goalDifference")}  Pts ${row.text("points")}  ·  ${row.text("form")}\n$label  ·  $season",
                            name,
                            SportsJson.image(team.text("crest")),
                        )
                    }
                }
            return result(rows, "football-data.org • $season • supplied competition table")
        }
        require(league.id.matches(Regex("[0-9]+")))
        val rows = SportsJson.rows(v1("lookuptable", "?l=${enc(league.id)}", 6 * 60 * 60_000), "table")
            .map {
                SportRow(
                    "${it.text("intRank")}. ${it.text("strTeam")}",
                    "P ${it.text("intPlayed")}  W ${it.text("intWin")}  D ${it.text("intDraw")}  L ${it.text("intLoss")}  GD ${it.text("intGoalDifference")}  Pts ${it.text("intPoints")}  ·  ${it.text("strForm")}\n${it.text("strGroup")}  ·  ${it.text("strSeason")}",
                    it.text("strTeam"),
                    SportsJson.image(it.text("strBadge")),
                )
            }
        return result(rows, when (mode) {
            "free" -> "TheSportsDB free • only sample rows may be returned"
            else -> "TheSportsDB • league tables where supplied"
        })
    }

    /**
     * Cloud rows share one shape: title, detail, entity and badge.
     */
    private fun parseRows(root: JSONObject) =
        SportsJson.rows(root, "items").map { SportRow(it.text("title"), it.text("detail"), it.text("entity"), SportsJson.image(it.text("badge"))) }

    /**
     * Outside cloud mode the bundle is built from five detail calls and keeps only non-empty tabs;
     * the notes from those calls are dropped.
     */
    fun bundle(event: SportEvent): SportsData<SportDetails> {
        stale = false; updated = System.currentTimeMillis()
        if (mode != "cloud") {
            val data = listOf("Timeline", "Line-ups", "Statistics", "Results", "TV channels")
                .associateWith { detail(event, it).value }
                .filterValues { it.isNotEmpty() }
            return SportsData(SportDetails(event, data))
        }
        require(event.id.matches(Regex("[A-Za-z0-9-]{1,80}")))
        val root = get("https://feed.launcher-service.example/v1/event/${event.id}", 2 * 60_000)
        val richEvent = root.optJSONObject("item")?.let(SportsJson::unpack) ?: event
        val sections = root.optJSONObject("sections") ?: JSONObject()
        // Only known tab names are kept. Each array is wrapped as "items" so parseRows can read
        // it.
        val data = sections.keys().asSequence()
            .filter { it in listOf("Timeline", "Line-ups", "Statistics", "Results", "TV channels") }
            .associateWith { parseRows(JSONObject().put("items", sections.optJSONArray(it))) }
            .filterValues { it.isNotEmpty() }
        return SportsData(
            SportDetails(richEvent, data),
            updated = root.optLong("updated"),
            stale = stale || root.optBoolean("stale"),
        )
    }

    /**
     * The budget state lives in the companion object, so every SportsApi instance shares it; both
     * functions are synchronized on it.
     */
    companion object {
        private var blocked = 0L
        private val requests = ArrayDeque<Long>()
        private val footballRequests = ArrayDeque<Long>()
        private val f1Requests = ArrayDeque<Long>()
        /**
         * Sliding one-minute windows: 9 requests for football-data.org and 20 for all other hosts
         * combined. Example: 20 requests in the last 60 seconds → the 21st throws until the oldest
         * is over a minute old.
         */
        @Synchronized private fun budget(host: String) {
            val football = host == "api.football-data.org"
            val now = System.currentTimeMillis()
            val queue = if (football) footballRequests else requests
            while (queue.isNotEmpty() && now - queue.first() > 60_000) queue.removeFirst()
            // Even cache misses during a 429 cooldown are refused, until blocked passes.
            if (now < blocked || queue.size >= if (football) 9 else 20)
                throw SportsFailure("Sports request budget reached. Wait a minute before trying again.")
            if (host == "api.jolpi.ca") {
                // Jolpica calls are capped at 3 per second and 400 per hour.
                while (f1Requests.isNotEmpty() && now - f1Requests.first() > 3_600_000) {
                    f1Requests.removeFirst()
                }
                // The per-second count scans the hourly queue rather than keeping a separate one.
                val second = f1Requests.count { now - it < 1_000 }
                if (f1Requests.size >= 400 || second >= 3) {
                    throw SportsFailure("F1 request budget reached. Wait before refreshing again.")
                }
                f1Requests.addLast(now)
            }
            // A request is recorded only after every check passes, so a refused request doesn't
            // use up budget.
            queue.addLast(now)
        }
        /**
         * Pushes blocked one minute past now, which the budget check compares against.
         */
        @Synchronized private fun cooldown() { blocked = System.currentTimeMillis() + 60_000 }
    }
}
