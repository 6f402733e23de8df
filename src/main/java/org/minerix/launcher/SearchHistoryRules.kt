/*
 * Keeps recent searches per provider and scope, adding, capping and converting them to and from a
 * JSON array string under the same checks.
 */
package org.minerix.launcher

import org.json.JSONArray
import org.json.JSONObject

internal object SearchHistoryRules {
  const val LIMIT = 20
  const val TOTAL_LIMIT = 60

  /**
   * Cuts to 120 characters before collapsing whitespace and trimming, so the result may be
   * shorter.
   */
  fun query(value: String): String = value.take(120)
    .replace(Regex("\\s+"), " ")
    .filterNot(Char::isISOControl)
    .trim()

  fun add(
    entries: List<RecentSearch>,
    provider: String,
    scope: String,
    text: String,
  ): List<RecentSearch> {
    val clean = query(text)
    // Invalid input returns the list unchanged: a query under two characters, a provider that is
    // not 64 lowercase hex characters, or an unknown scope.
    if (
      clean.length < 2 ||
      !Regex("[a-f0-9]{64}").matches(provider) ||
      SearchScope.entries.none { it.name == scope }
    ) return entries
    val key = SearchRules.normalize(clean)
    val next = entries
      .filterNot {
        it.provider == provider &&
          it.scope == scope &&
          SearchRules.normalize(it.query) == key
      }
      .let { listOf(RecentSearch(provider, scope, clean)) + it }
    // Only this provider and scope count toward LIMIT: of 25 such entries, the first 20 stay, and
    // the rest obey the overall cap of 60.
    var count = 0
    return next.filter {
      if (it.provider == provider && it.scope == scope) ++count <= LIMIT else true
    }.take(TOTAL_LIMIT)
  }

  /**
   * A parse error or input over 40,000 characters yields an empty list.
   */
  fun decode(value: String): List<RecentSearch> = runCatching {
    require(value.length <= 40_000)
    val rows = JSONArray(value)
    buildList {
      for (i in 0 until minOf(rows.length(), TOTAL_LIMIT)) {
        val item = rows.optJSONObject(i) ?: continue
        val provider = item.optString("provider")
        val scope = item.optString("scope")
        val clean = query(item.optString("query"))
        if (
          Regex("[a-f0-9]{64}").matches(provider) &&
          SearchScope.entries.any { it.name == scope } &&
          clean.length >= 2
        ) add(RecentSearch(provider, scope, clean))
      }
    }
  }.getOrDefault(emptyList())

  fun encode(entries: List<RecentSearch>): String = JSONArray(
    entries.take(TOTAL_LIMIT).map {
      JSONObject()
        .put("provider", it.provider)
        .put("scope", it.scope)
        .put("query", it.query)
    },
  ).toString()
}
