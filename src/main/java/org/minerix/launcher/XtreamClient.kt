/*
 * Fetches Xtream-style provider data over HTTP and turns it into app models, or answers the same
 * calls from an M3U playlist when the provider is one. Public catalogue methods run inside parse,
 * which checks for cancellation and turns unexpected errors into ProviderFailure. Most of them
 * call request, which opens one HttpURLConnection at a time and reads its body under a size cap.
 * Each open connection is kept in a shared volatile field so that cancel can disconnect it from
 * another thread, and cancelPermanently sets a flag that makes every later call throw
 * InterruptedException.
 */
package org.minerix.launcher

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

class XtreamClient(private val provider: Provider, private val shortTimeout: Boolean = false) {
    /**
     * Holds the request in progress so cancel can disconnect it, and request clears it only while
     * it still points to its own connection.
     */
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var cancelled = false
    /**
     * Non-null only for M3U providers, and each method branches on it instead of making Xtream
     * HTTP calls.
     */
    private val playlist = if (provider.isM3u) M3URequest(provider) else null

    /**
     * Stops only the work in progress, and later calls still run, unlike after cancelPermanently.
     */
    fun cancel() { connection?.disconnect(); playlist?.cancel() }
    internal fun cancelPermanently() { cancelled = true; cancel() }
    fun authenticate(): Provider {
        if (playlist != null) { playlist.ensure(force = true); return provider }
        // Rebuilds the Provider with the format authenticatedFormat reads from the account
        // response, which is capped at 256 KiB.
        return Provider(provider.server, provider.username, provider.password, provider.allowHttp, ProviderJson.authenticatedFormat(request(provider.api(), 256 * 1024)))
    }
    fun access(): ProviderAccess {
        // M3U sources report both counts as null, and for Xtream the response goes through
        // authenticatedFormat before user_info is read.
        if (playlist != null) return ProviderAccess(null, null); val response = request(provider.api(), 256 * 1024); ProviderJson.authenticatedFormat(response)
        val info = JSONObject(response).optJSONObject("user_info") ?: JSONObject()
        return ProviderAccess(info.accessNumber("max_connections"), info.accessNumber("active_cons"))
    }
    /**
     * Keeps only integers from 0 to 10000 read from the string form, so "5" gives 5 while "-1",
     * "abc" or "20000" give null.
     */
    private fun JSONObject.accessNumber(name: String) = optString(name).toIntOrNull()?.takeIf { it >= 0 && it < 10001 }
    fun subscription(): ProviderSubscription = ProviderSubscription.parse(request(provider.api(), 256 * 1024))
    fun archiveChannels(category: String): Map<String, Catchup> = parse {
        // More than 20,000 channels fails require, and parse reports that as a ProviderFailure.
        val channels = JSONArray(request(provider.api("get_live_streams", category))); require(channels.length() <= 20_000)
        val archiveDays = buildMap {
            (0 until channels.length()).mapNotNull { channels.optJSONObject(it) }.forEach { channel ->
                val id = channel.optString("stream_id")
                // Clamped to 0..30 days, so 45 becomes 30, and a missing value gives 0 and the
                // channel is dropped.
                val days = channel.optInt("tv_archive_duration").coerceIn(0, 30)
                if (channel.optInt("tv_archive") == 1 && days > 0 && id.matches(Regex("[0-9]+"))) put(id, days)
            }
        }
        // Skips the second account request when no channel has an archive.
        if (archiveDays.isEmpty()) return@parse emptyMap()
        // The account response carries the provider's timezone.
        val zone = JSONObject(request(provider.api(), 256 * 1024)).optJSONObject("server_info")?.optString("timezone").orEmpty()
        archiveDays.mapValues { Catchup(it.value, "xc", zone = zone) }
    }
    fun categories() = parse { if (playlist != null) { playlist.ensure(force = true); M3UCatalog.categories(provider, "live") } else ProviderJson.categories(request(provider.api("get_live_categories"))) }
    fun channels(category: String?) = parse { if (playlist != null) { playlist.ensure(); M3UCatalog.items(provider, "live", category).map { LiveChannel(it.id, it.name, category.orEmpty()) } } else ProviderJson.channels(request(provider.api("get_live_streams", category))) }
    /**
     * For M3U, series categories skip the forced reload and other kinds force one, while catalog
     * and channels call ensure without force.
     */
    fun catalogCategories(kind: String) = parse { if (playlist != null) { if (kind != "series") playlist.ensure(force = true); M3UCatalog.categories(provider, kind) } else ProviderJson.categories(request(provider.api(if (kind == "series") "get_series_categories" else "get_vod_categories"))) }
    fun catalog(kind: String, category: String?) = parse { if (playlist != null) { playlist.ensure(); M3UCatalog.items(provider, kind, category) } else ContentJson.items(request(provider.api(if (kind == "series") "get_series" else "get_vod_streams", category)), kind) }
    /**
     * Has no M3U branch and always sends get_series_info.
     */
    fun episodes(id: String) = parse { ContentJson.episodes(request(provider.api("get_series_info") + "&series_id=" + Provider.encode(id))) }
    fun subtitleMetadata(id: String, series: Boolean, episodeId: String = "") = parse {
        if (playlist != null) { playlist.ensure(); return@parse M3UCatalog.metadata(provider, id) }
        // A non-numeric id fails require, which parse reports as a ProviderFailure, and episodeId
        // is passed on only for series.
        require(id.matches(Regex("[0-9]+"))); val action = if (series) "get_series_info" else "get_vod_info"; val key = if (series) "series_id" else "vod_id"
        SubtitleEpisodeMetadata.info(JSONObject(request(provider.api(action) + "&$key=${Provider.encode(id)}")), if (series) episodeId else "")
    }
    fun seriesDetails(summary: SeriesSummary) = parse {
        if (playlist != null) throw ProviderFailure("This M3U source has no structured seasons or episodes. Use an Xtream series provider for TV Shows.")
        val source = SearchSource(provider)
        val details = SeriesJson.details(summary.id, request(provider.api("get_series_info") + "&series_id=" + Provider.encode(summary.id)), summary)
        // Artwork is filtered through safeArtwork, and every episode then gets the filtered series
        // poster as its seriesImage.
        val safeSummary = details.summary.copy(image = source.safeArtwork(details.summary.image))
        details.copy(summary = safeSummary, backdrop = source.safeArtwork(details.backdrop), episodes = details.episodes.map { episode ->
            episode.copy(item = episode.item.copy(image = source.safeArtwork(episode.item.image), seriesImage = safeSummary.image))
        })
    }
    /**
     * The short EPG asks for 12 entries and caps the response at 512 KiB.
     */
    fun epg(id: String) = parse { if (playlist != null) emptyList() else ContentJson.programmes(request(provider.api("get_short_epg") + "&stream_id=" + Provider.encode(id) + "&limit=12", 512 * 1024)) }
    fun guide(id: String) = parse {
        // The digit check runs before the M3U branch, so M3U providers also reject non-numeric
        // ids.
        require(id.matches(Regex("[0-9]+")))
        if (playlist != null) emptyList() else ContentJson.programmes(request(provider.api("get_simple_data_table") + "&stream_id=" + Provider.encode(id), 2 * 1024 * 1024), 2048)
    }
    /**
     * featured is not wrapped in parse itself, but each catalog call inside it is, and for M3U it
     * returns the first two movies whose names accept approves.
     */
    fun featured(accept: (String, String) -> Boolean = { _, _ -> true }) = if (playlist != null) { playlist.ensure(); M3UCatalog.items(provider, "movie", null).filter { accept(it.name, "") }.take(2) } else {
        // A category passes when CatalogueLanguage detects nothing in its name or accept approves
        // the name.
        val acceptedCategory: (LiveCategory) -> Boolean = { CatalogueLanguage.detect("", it.name).isEmpty() || accept("", it.name) }
        val newMovies = catalogCategories("movie").firstOrNull { it.name.contains("new release", true) && acceptedCategory(it) }?.let { category ->
            catalog("movie", category.id).filter { accept(it.name, category.name) }.sortedByDescending { it.added }.take(2)
        }.orEmpty()
        // Picks the first category with "new" but not "news", so "New Shows" is kept and "News" is
        // skipped, then falls back to "TV SHOWS". If neither exists, catalog is called with a null
        // category.
        val categories = catalogCategories("series"); val shows = categories.firstOrNull { it.name.contains("new", true) && !it.name.contains("news", true) && acceptedCategory(it) } ?: categories.firstOrNull { it.name.equals("TV SHOWS", true) && acceptedCategory(it) }
        val episodes = catalog("series", shows?.id).filter { accept(it.name, shows?.name.orEmpty()) }.sortedByDescending { it.added }.take(2)
        // Returns at most four items, with movies first.
        newMovies + episodes
    }
    /**
     * Interruption and ProviderFailure pass through unchanged, and any other Exception becomes the
     * generic unreadable-response failure.
     */
    private fun <T> parse(block: () -> T): T = try {
        if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
        block()
    } catch (error: InterruptedException) { throw error } catch (error: ProviderFailure) { throw error } catch (error: Exception) { throw ProviderFailure("The provider returned an unreadable response. Try again or check the server address.") }

    private fun request(address: String, limit: Int = 6 * 1024 * 1024): String {
        if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
        val url = URL(address)
        // Plain http is refused before any connection opens unless the provider allows it.
        if (url.protocol == "http" && !provider.allowHttp) throw ProviderFailure("This provider requires HTTP permission. Reconnect in Settings.")
        val current = url.openConnection() as HttpURLConnection
        // The connection is published before any network I/O so cancel can reach it.
        connection = current
        val started = System.nanoTime()
        return try {
            // Checking again after publishing catches a cancel that ran before the field was set.
            if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException()
            current.connectTimeout = if (shortTimeout) 1_500 else 12_000; current.readTimeout = if (shortTimeout) 2_000 else 15_000
            // Redirects are not followed, so a 3xx status reaches the when below and gets its own
            // message.
            current.instanceFollowRedirects = false; current.useCaches = false
            current.setRequestProperty("Accept", "application/json"); current.setRequestProperty("User-Agent", "MineRix/0.2")
            when (val code = current.responseCode) {
                200 -> current.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8_192)
                    while (!cancelled && !Thread.currentThread().isInterrupted) {
                        // In short mode the whole read is also limited to 6 s from started,
                        // checked before every read.
                        if (shortTimeout && System.nanoTime() - started > 6_000_000_000L) throw ProviderFailure("The metadata check timed out. Try again later.")
                        val read = input.read(buffer); if (read < 0) return@use output.toString("UTF-8")
                        // With a 262,144-byte limit and 260,000 bytes already read, an 8,192-byte
                        // read fails here before anything is written.
                        if (output.size() + read > limit) throw ProviderFailure("The provider response is too large. Choose a smaller category.")
                        output.write(buffer, 0, read)
                    }
                    // Reached only when the loop stops because of cancellation or interruption.
                    throw InterruptedException()
                }
                401, 403 -> throw ProviderFailure("Access denied. Check your provider login and subscription.")
                in 300..399 -> throw ProviderFailure("The server redirected this request. Enter its final server address in setup.")
                else -> throw ProviderFailure("The provider is unavailable. Try again shortly.")
            }
        } catch (error: ProviderFailure) { throw error } catch (error: InterruptedException) { throw error } catch (_: SSLException) {
            // SSLException is caught before Exception so that TLS failures get their own message.
            throw ProviderFailure("The server's secure connection could not be verified. Check its HTTPS address.")
        } catch (_: Exception) {
            // Timeouts, unknown hosts and other I/O errors all end up here.
            throw ProviderFailure("Could not reach the provider. Check your connection and server address, then retry.")
        } finally { current.disconnect(); if (connection === current) connection = null }
    }
}
