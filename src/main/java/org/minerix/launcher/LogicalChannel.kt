/*
 * One channel identity grouping its playable variants, optionally country-scoped.
 */
package org.minerix.launcher

data class LogicalChannel(
    val name: String,
    val variants: List<ChannelVariant>,
    val country: String = ""
)
