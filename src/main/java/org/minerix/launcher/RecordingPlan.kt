/*
 * Describes one planned recording, with programme times in epoch milliseconds and padding in
 * minutes.
 */
package org.minerix.launcher

data class RecordingPlan(
    val id: String,
    val owner: String,
    val profile: String,
    val provider: String,
    val channel: String,
    val category: String,
    val title: String,
    val start: Long,
    val end: Long,
    val before: Int = 2,
    val after: Int = 5,
    val state: String = "scheduled",
    val message: String = "",
    val recording: String = ""
) {
    /**
     * Example: start 10:00 with before 2 gives 9:58; end 11:00 with after 5 gives 11:05. overlaps
     * uses strict bounds, so plans that only touch do not overlap.
     */
    val from get() = start - before * 60_000L
    val until get() = end + after * 60_000L
    fun overlaps(other: RecordingPlan) = from < other.until && until > other.from
}
