/*
 * A callable reference bound to one PlaybackActivity, usable wherever a four-argument function is
 * expected. Invoking it calls promotePlayback on that activity.
 */
package org.minerix.launcher

import java.net.Inet4Address
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * The arity, owner, name and signature must match promotePlayback's real parameters, because
 * reflection and reference equality rely on them.
 */
internal class PromotePlaybackReference(activity: PlaybackActivity) : FunctionReferenceImpl(
    4,
    activity,
    PlaybackActivity::class.java,
    "promotePlayback",
    "promotePlayback(Lorg/minerix/launcher/VerifiedMirrorPermit;Ljava/lang/String;Ljava/net/Inet4Address;Lkotlin/jvm/functions/Function0;)Ljava/util/concurrent/CompletableFuture;",
    0,
), Function4<VerifiedMirrorPermit, String, Inet4Address, Function0<Boolean>, CompletableFuture<JSONObject>> {
    /**
     * Casts the stored receiver back and forwards all four arguments unchanged.
     */
    override fun invoke(
        p1: VerifiedMirrorPermit,
        p2: String,
        p3: Inet4Address,
        p4: Function0<Boolean>,
    ): CompletableFuture<JSONObject> = (receiver as PlaybackActivity).promotePlayback(p1, p2, p3, p4)
}
