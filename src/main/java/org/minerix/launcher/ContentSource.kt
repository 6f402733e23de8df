/*
 * Pairs a saved provider's search result with its optional identity, match confidence, reason,
 * language and rejection flag.
 */
package org.minerix.launcher

data class ContentSource(
    val entry: SavedProvider,
    val result: SearchResult,
    val identity: ContentIdentity?,
    val confidence: SourceMatchRules.Confidence = SourceMatchRules.Confidence.STRONG,
    val reason: String = "",
    val language: String = "",
    val rejected: Boolean = false,
)
