/*
 * Pairs a shelf's member categories with its items.
 */
package org.minerix.launcher

data class GenreShelfContents<T>(
    val members: List<LiveCategory>,
    val items: List<T>,
)
