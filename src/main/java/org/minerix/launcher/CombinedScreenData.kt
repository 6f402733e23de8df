/*
 * Holds one page of the combined screen: categories, three row lists, the total, a status message
 * and countries.
 */
package org.minerix.launcher

data class CombinedScreenData(val categories: List<LiveCategory>, val rows: List<CombinedBrowseRow>, val recent: List<CombinedBrowseRow>, val rated: List<CombinedBrowseRow>, val total: Int, val page: Int, val message: String, val countries: List<String> = emptyList(), val checkingProviders: Boolean = false)
