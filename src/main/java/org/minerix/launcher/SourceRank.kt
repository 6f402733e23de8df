/*
 * Value record of the facts used to rank one source, defaulting to healthy, unblocked and not
 * failed.
 */
package org.minerix.launcher

data class SourceRank(
    val reference: String,
    val provider: String,
    val priority: Int,
    val health: Int = 1,
    val blocked: Boolean = false,
    val failed: Boolean = false,
    val height: Int = 0,
    val captions: Boolean = false
)
