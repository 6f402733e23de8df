/*
 * Opens an observing connection to a mirror host from an invite. It fetches a challenge, then
 * sends a signed OBSERVE ticket tied to a fresh random nonce and the host's nonce and generation.
 * Next it checks the host's receipt against the same scope in the HOST role, then adopts the
 * returned token and reads the metadata. Each step needs the previous one, and any failure throws
 * before a presence object is returned.
 */
@file:JvmName("MirrorPlaybackPresenceKt")

package org.minerix.launcher

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

@Throws(KeyManagementException::class, NoSuchAlgorithmException::class, JSONException::class)
internal fun openMirrorPresence(
    invite: JSONObject,
    profile: String,
    sign: (MirrorPermitScope) -> String,
    verify: (String, MirrorPermitScope) -> Unit
): ObservedMirrorPresence {
    val connection = MirrorConnection(invite, 2_500)
    val challenge = connection.request("/presence/challenge", JSONObject())
    val scope = MirrorPermitScope(
        MirrorPermitPurpose.OBSERVE,
        MirrorPermitRole.REQUESTER,
        profile,
        invite.getString("pin"),
        invite.getString("session"),
        CloudCrypto.b64(CloudCrypto.randomKey()),
        challenge.getString("hostNonce"),
        challenge.getLong("generation")
    )
    val response = connection.request("/presence/observe",
        JSONObject().put("nonce", scope.nonce).put("ticket", sign(scope)))
    verify(response.getString("receipt"), scope.copy(role = MirrorPermitRole.HOST))
    val token = response.getString("token")
    // Only tokens with the observe_ prefix are accepted. Any other token throws
    // IllegalArgumentException before it is attached to the connection.
    require(token.startsWith("observe_"))
    connection.token = token
    val metadata = connection.request("/presence/metadata", JSONObject())
    return ObservedMirrorPresence(connection, scope, metadata)
}
