/*
 * Decides when frame capture may run. ready needs availability and a time past next, and each
 * request moves next 2000 units ahead. Three recoverable failures in a row start a 15000-unit
 * back-off, which is allowed twice before capture is disabled. A non-recoverable failure disables
 * capture at once, as do three slow successes in a row.
 */
package org.minerix.launcher

class CreditsCapturePolicy {
    private var next = 0L
    private var consecutive = 0
    var recoveries = 0
        private set
    private var slow = 0

    var failures = 0
        private set
    var available = true
        private set

    fun ready(now: Long): Boolean = available && now >= next
    fun requested(now: Long) { next = now + 2_000 }
    fun unsupported() { available = false }

    fun failure(now: Long, recoverable: Boolean) {
        failures++
        if (!recoverable) {
            available = false
            return
        }
        consecutive++
        if (consecutive >= 3) {
            consecutive = 0
            if (recoveries >= 2) {
                available = false
            } else {
                recoveries++
                next = now + 15_000
            }
        }
    }

    fun success(cpuNanos: Long, captureNanos: Long) {
        consecutive = 0
        // Slow means more than 30 ms of CPU time or more than 500 ms of capture time, and any
        // faster frame resets the streak.
        slow = if (cpuNanos > 30_000_000L || captureNanos > 500_000_000L) slow + 1 else 0
        if (slow >= 3) available = false
    }
}
