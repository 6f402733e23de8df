/*
 * Each scope pairs a title with the item kinds it queries; SPORT reuses the live kind, and parse
 * returns GLOBAL for null or unmatched names.
 */
package org.minerix.launcher

enum class SearchScope(val title: String, val kinds: List<String>) {
    /** Live TV, Movies, and TV Shows. */
    GLOBAL("Search everything", listOf("live", "movie", "series")),
    LIVE("Search Live TV", listOf("live")),
    MOVIE("Search Movies", listOf("movie")),
    SERIES("Search TV Shows", listOf("series")),
    SPORT("Search Sport", listOf("live"));

    companion object {
        fun parse(value: String?): SearchScope = entries.firstOrNull { it.name == value } ?: GLOBAL
    }
}
