/*
 * Accepts a revision only if it is greater than every one already accepted.
 */
package org.minerix.launcher

internal class FeaturedDeliveryGate {
    private var delivered = -1L

    fun accept(revision: Long): Boolean {
        if (revision <= delivered) return false
        delivered = revision
        return true
    }
}
