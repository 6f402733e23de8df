/*
 * Holds one page of search results with its kind, total and page number.
 */
package org.minerix.launcher

data class SearchPage(
  val kind: String,
  val total: Int,
  val page: Int,
  val entries: List<SearchResult>,
)
