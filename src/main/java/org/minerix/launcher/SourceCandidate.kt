/*
 * Pairs a search result with its identity, language and family-completeness flag.
 */
package org.minerix.launcher

data class SourceCandidate(
    val result: SearchResult,
    val identity: ContentIdentity?,
    val language: String = "",
    val familyComplete: Boolean = true,
)
