/*
 * A callable reference bound to one PlaybackActivity, usable wherever a four-argument function is
 * expected. Invoking it calls promotePlayback on that activity.
 */
package org.minerix.launcher

import java.net.Inet4Address
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

internal class PromotePlaybackReference(private val activity: PlaybackActivity) : Function4<VerifiedMirrorPermit, String, Inet4Address, Function0<Boolean>, CompletableFuture<JSONObject>> {
    /**
     * Forwards all four arguments unchanged.
     */
    override fun invoke(
        permit: VerifiedMirrorPermit,
        peer: String,
        address: Inet4Address,
        current: Function0<Boolean>,
    ): CompletableFuture<JSONObject> = activity.promotePlayback(permit, peer, address, current)
}
