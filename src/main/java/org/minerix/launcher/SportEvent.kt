/*
 * Models a sports fixture as an immutable data class whose fields mostly default to empty or zero.
 * Two computed flags classify the free-text status against fixed code sets, ignoring case.
 */
package org.minerix.launcher

import java.util.Locale

/** A sports fixture with its teams, score, state and broadcasts. */
data class SportEvent(
    val id: String,
    val sport: String,
    val title: String,
    val leagueId: String = "",
    val league: String = "",
    val start: Long = 0,
    val status: String = "",
    val home: String = "",
    val away: String = "",
    val homeId: String = "",
    val awayId: String = "",
    val homeBadge: String = "",
    val awayBadge: String = "",
    val score: String = "",
    val clock: String = "",
    val detail: String = "",
    val demo: Boolean = false,
    val country: String = "",
    val artwork: String = "",
    val updated: Long = 0,
    val broadcasts: List<SportBroadcast> = emptyList(),
) {
    /**
     * Uppercasing with the root locale makes "ht" or "Ht" match "HT" and gives true; an empty or
     * unlisted status gives false.
     */
    val live: Boolean get() = status.uppercase(Locale.ROOT) in setOf("LIVE","IN PLAY","IN PROGRESS","1H","2H","HT","ET","PEN","Q1","Q2","Q3","Q4")
    /**
     * Cancelled and postponed fixtures count as finished, and a status found in neither set leaves
     * both flags false.
     */
    val finished: Boolean get() = status.uppercase(Locale.ROOT) in setOf("FT","FINISHED","MATCH FINISHED","AFTER EXTRA TIME","AET","FINAL","CANCELLED","POSTPONED")
}
