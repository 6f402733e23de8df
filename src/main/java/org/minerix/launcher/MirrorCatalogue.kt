/*
 * Builds paged browse rows as JSON and remembers what each row selects. load takes a kind, page
 * and query, reads entries from the search database or from one series' episode list, and gives
 * each row a random token. That token maps to a Choice in an access-ordered map: selection turns
 * it back into a copy of the stored Intent, and an episodes request turns it into a series. All
 * public methods are synchronized because they share the two maps, and each first checks that the
 * catalog revision has not changed since construction.
 */
package org.minerix.launcher

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

class MirrorCatalogue(private val context: Context, private val provider: Provider) {
  /**
   * Playable rows carry an intent; series rows carry only a summary, which an episodes request
   * uses later.
   */
  private data class Choice(
    val title: String,
    val kind: String,
    val intent: Intent? = null,
    val series: SeriesSummary? = null,
  )

  // Random row tokens mapped to what they select; least recently used ones are dropped past 512.
  private val choices =
    object : LinkedHashMap<String, Choice>(128, .75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Choice>?) = size > 512
    }
  // Only the most recently opened series is kept.
  private val shows =
    object : LinkedHashMap<String, SeriesDetails>(1, .75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SeriesDetails>?) =
        size > 1
    }
  /**
   * Captured once, so after the catalog revision changes every call fails its check and a new
   * instance is needed.
   */
  private val revision = SearchCatalog.revision(context)

  @Synchronized
  fun details(id: String, name: String): SeriesDetails {
    check(SearchCatalog.revision(context) == revision)
    // Series details are fetched only on a cache miss, and opening another series evicts the
    // previous one.
    return shows.getOrPut(id) { XtreamClient(provider).seriesDetails(SeriesSummary(id, name)) }
  }

  @Synchronized
  fun selection(token: String): Intent {
    check(SearchCatalog.revision(context) == revision)
    // Returns a copy, so callers cannot change the stored intent.
    return choices[token]?.intent?.let(::Intent) ?: error("This choice expired; reopen Browse")
  }

  @Synchronized
  fun load(data: JSONObject): JSONObject {
    check(SearchCatalog.revision(context) == revision)
    val kind = data.optString("kind", "movie")
    // A missing page reads as 0.
    val requestedPage = data.optInt("page").coerceIn(0, 100_000)
    val query = data.optString("query").take(100)
    val rows = JSONArray()
    var total: Int
    var page: Int
    var message = ""
    if (kind == "episodes") {
      val series = choices[data.getString("series")]?.series ?: error("Series choice expired")
      val episodes = details(series.id, series.name).episodes
      total = episodes.size
      // Clamps to the last 30-row page, so with 61 episodes any page above 2 becomes 2; an empty
      // list gives page 0.
      page = requestedPage.coerceAtMost(((episodes.size - 1) / 30).coerceAtLeast(0))
      episodes.drop(page * 30).take(30).forEach { episode ->
        val title = "S${episode.item.season} E${episode.item.episode} · ${episode.item.name}"
        val intent = PlaybackActivity.episodeIntent(context, episode)
        rows.loadRow(Choice(title, "episode", intent))
      }
    } else {
      require(kind in listOf("live", "movie", "series"))
      val scope =
        when (kind) {
          "live" -> SearchScope.LIVE
          "series" -> SearchScope.SERIES
          else -> SearchScope.MOVIE
        }
      SearchCatalog.request(context, revision, provider, scope)
      val database = SearchCatalog.database(context)
      val result =
        if (query.isBlank()) database.browse(revision, kind, requestedPage)
        else database.query(revision, scope, query, mapOf(kind to requestedPage)).first()
      total = result.total
      page = result.page
      message = SearchCatalog.status(revision, scope)
      result.entries.forEach { entry ->
        if (kind == "series") {
          rows.loadRow(Choice(entry.name, kind, series = SeriesSummary(entry.id, entry.name)))
        } else if (kind == "live") {
          // Live entries with no variants get no row, so a page can hold fewer rows than its
          // entries while the total stays the same.
          database.variants(revision, entry.key).takeIf { it.isNotEmpty() }?.also { variants ->
            rows.loadRow(
              Choice(
                entry.name,
                kind,
                PlaybackActivity.liveIntent(context, LogicalChannel(entry.name, variants)),
              )
            )
          }
        } else {
          rows.loadRow(
            Choice(
              entry.name,
              kind,
              PlaybackActivity.catalogIntent(
                context,
                CatalogItem(entry.id, entry.name, "movie", extension = entry.extension),
              ),
            )
          )
        }
      }
    }
    return JSONObject()
      .put("rows", rows)
      .put("total", total)
      .put("page", page)
      .put("message", message.take(300))
  }

  private fun JSONArray.loadRow(choice: Choice) {
    // The token is 16 random bytes encoded with CloudCrypto.b64.
    val token = ByteArray(16).also(SecureRandom()::nextBytes).let(CloudCrypto::b64)
    choices[token] = choice
    put(
      JSONObject()
        .put("name", choice.title.replace(Regex("[\\p{Cntrl}]"), " ").take(90))
        .put("kind", choice.kind)
        .put("token", token)
    )
  }
}
