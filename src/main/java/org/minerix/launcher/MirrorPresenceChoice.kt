package org.minerix.launcher

/** A playing card with the observed presence it belongs to, labelled by [account] and
 * [profile]. */
data class MirrorPresenceChoice(
    val card: MirrorPlayingCard,
    val observed: ObservedMirrorPresence,
    val account: String,
    val profile: String,
)
