/*
 * Immutable viewer record keyed by id and name, where omitted color defaults to 0 and archived to
 * false.
 */
package org.minerix.launcher

data class ViewerProfile(
    val id: String,
    val name: String,
    val color: Int = 0,
    val archived: Boolean = false,
)
