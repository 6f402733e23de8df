/*
 * Builds fixed sample sports events and standings rows, all flagged demo, with times worked out
 * from a supplied clock. events gives two entries per sport in SportsJson.sports plus one live
 * football match. table gives five ranked rows.
 */
package org.minerix.launcher

import java.time.Instant
import java.time.ZoneId

object SportsDemo {
    fun events(now: Long = System.currentTimeMillis()): List<SportEvent> {
        // Local midnight of the current day in the system zone. At 14:30 this is today's 00:00, so
        // the tomorrow event lands at 18:00 next day, barring a daylight-saving shift.
        val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Upcoming events start one hour out, staggered 15 minutes per sport index, so index 2
        // starts at now plus 90 minutes.
        return SportsJson.sports.flatMapIndexed { index, sport ->
            listOf(
                SportEvent("demo-$index-upcoming", sport, "Sample $sport event", "demo-$index",
                    "Demonstration competition", now + 60 * 60_000 + index * 15 * 60_000L,
                    "Not Started", "Demo City", "Sample United", demo = true),
                SportEvent("demo-$index-tomorrow", sport, "Tomorrow's sample $sport", "demo-$index",
                    "Demonstration competition", today + 24 * 60 * 60_000 + 18 * 60 * 60_000,
                    "Not Started", "Example A", "Example B", demo = true),
            )
        } + SportEvent(
            "demo-live",
            "Football",
            "Demo City vs Sample United",
            "demo-0",
            "Demonstration competition",
            now - 35 * 60_000L,
            "1H",
            "Demo City",
            "Sample United",
            score = "1 – 0",
            clock = "35'",
            demo = true,
        )
    }

    /**
     * Points drop by ten per position, from 90 for first to 50 for fifth. "constructors" gives
     * teams, "drivers" gives drivers, and any other kind gives clubs.
     */
    fun table(kind: String) = (1..5).map { position ->
        SportRow(
            title = "$position. Sample ${if (kind == "constructors") "team" else if (kind == "drivers") "driver" else "club"} $position",
            detail = "${100 - position * 10} points  ·  DEMO",
            entity = "Sample ${if (kind == "constructors") "team" else if (kind == "drivers") "driver" else "club"} $position",
        )
    }
}
