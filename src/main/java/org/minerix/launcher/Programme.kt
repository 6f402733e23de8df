/*
 * Holds one programme's title, description, and start and end times.
 */
package org.minerix.launcher

data class Programme(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long
)
