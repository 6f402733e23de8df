/*
 * Immutable record of a MirrorPermitScope with account and device strings; data-class equality
 * compares all three fields.
 */
package org.minerix.launcher

data class VerifiedMirrorPermit(
    val scope: MirrorPermitScope,
    val account: String,
    val device: String,
)
