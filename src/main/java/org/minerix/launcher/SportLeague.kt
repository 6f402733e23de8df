package org.minerix.launcher

/** A competition within a sport. */
data class SportLeague(
    val id: String,
    val name: String,
    val sport: String,
)
