/*
 * Trims stored plan history and checks a new plan before it is accepted.
 */
package org.minerix.launcher

/** Resource-bound rules preserving active plans while retaining recent history. */
object RecordingPlanRules {
    fun retained(rows: List<RecordingPlan>): List<RecordingPlan> {
        val active = rows.filter { it.state in listOf("scheduled", "starting", "recording") }
        val historic = rows.filterNot { it.state in listOf("scheduled", "starting", "recording") }
        // Active plans are always kept and placed first; of the rest, only the last 96 in list
        // order remain.
        return active + historic.takeLast(96)
    }

    fun validate(p: RecordingPlan, now: Long) {
        require(p.channel.matches(Regex("[0-9]{1,30}")) && p.provider.matches(Regex("[a-f0-9]{64}")))
        // Example: 10:00–16:00 with padding 2 and 5 spans 6h07m and is rejected.
        require(p.start > now && p.end > p.start && p.until - p.from <= 6 * 60 * 60_000L) {
            "Choose a future programme lasting no more than six hours including padding."
        }
        require(p.before in 0..15 && p.after in 0..15)
    }
}
