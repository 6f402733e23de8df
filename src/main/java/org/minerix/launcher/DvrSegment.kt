/*
 * Holds one stored segment's sequence, file name, duration, byte size and discontinuity flag.
 */
package org.minerix.launcher

data class DvrSegment(
    val sequence: Long,
    val filename: String,
    val duration: Double,
    val bytes: Long,
    val discontinuity: Boolean = false,
)
