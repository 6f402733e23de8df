/*
 * Pairs a broadcast name with a country that defaults to empty.
 */
package org.minerix.launcher

data class SportBroadcast(
    val name: String,
    val country: String = "",
)
