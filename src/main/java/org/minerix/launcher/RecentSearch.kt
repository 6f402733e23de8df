package org.minerix.launcher

/** A remembered search query for a provider and scope. */
data class RecentSearch(
    val provider: String,
    val scope: String,
    val query: String,
)
