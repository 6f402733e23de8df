/*
 * Root-path MirrorContent that throws on every resource request and holds nothing to close.
 */
package org.minerix.launcher

object PresenceOnlyContent : MirrorContent {
    override val path = "/"
    override fun resource(path: String): MirrorContent.Resource = error("Unavailable")
    override fun close() = Unit
}
