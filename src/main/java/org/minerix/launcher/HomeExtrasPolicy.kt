/*
 * Permits extras only when resumed on home, outside a pending last-channel startup.
 */
package org.minerix.launcher

object HomeExtrasPolicy {
    fun allowed(
        resumed: Boolean,
        home: Boolean,
        startupPending: Boolean,
        lastChannelStartup: Boolean
    ): Boolean = resumed && home && !(startupPending && lastChannelStartup)
}
