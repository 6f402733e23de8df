/*
 * Pairs an optional SubdlFile result with a reason string describing it.
 */
package org.minerix.launcher

data class EpisodeFileMatch(
    val file: SubdlFile?,
    val reason: String,
)
