package org.minerix.launcher

/** A single line of text with optional detail, entity and badge. */
data class SportRow(
    val title: String,
    val detail: String = "",
    val entity: String = "",
    val badge: String = "",
)
