/*
 * Merges refresh requests: take returns null when none is pending, otherwise whether any request
 * was forced, and then clears both flags.
 */
package org.minerix.launcher

internal class CatalogueRefreshGate {
    private var pending = false
    private var forced = false

    fun request(force: Boolean) { pending = true; forced = forced || force }
    fun take(): Boolean? = if (!pending) null else forced.also { pending = false; forced = false }
}
