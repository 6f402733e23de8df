/*
 * Wraps a value with a note, creation time and stale flag.
 */
package org.minerix.launcher

data class SportsData<T>(
    val value: T,
    val note: String = "",
    val updated: Long = System.currentTimeMillis(),
    val stale: Boolean = false,
)
