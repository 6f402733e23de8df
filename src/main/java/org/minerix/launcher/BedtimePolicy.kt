/*
 * Sleep-timer choices, brightness steps and the rules for remaining time and dim alpha.
 */
package org.minerix.launcher

object BedtimePolicy {
    val minutes = listOf(0, 15, 30, 45, 60, 90, 120)
    val brightness = listOf(100, 85, 70, 55, 40, 25)
    /**
     * Gives 0 when the deadline came from another boot, and caps the rest at two hours.
     */
    fun remaining(deadline: Long, now: Long, savedBoot: String, boot: String) = if (deadline <= 0L || now < 0L || savedBoot.isEmpty() || savedBoot != boot) 0L else (deadline - now).coerceIn(0L, 120L * 60_000)
    /**
     * For example, 25% gives alpha 0.75.
     */
    fun alpha(percent: Int) = 1f - percent.coerceIn(25, 100) / 100f
}
