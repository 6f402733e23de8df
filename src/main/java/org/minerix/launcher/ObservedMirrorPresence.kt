/*
 * Wraps a mirror connection and its permit scope to read presence metadata or take over the
 * session. join signs a JOIN scope with a random nonce and posts it over a separate connection
 * that shares the current token. It then verifies the receipt against that scope with the HOST
 * role and opens a handoff connection to the returned endpoint.
 */
package org.minerix.launcher

import org.json.JSONObject

class ObservedMirrorPresence(
    private val connection: MirrorConnection,
    private val scope: MirrorPermitScope,
    val metadata: JSONObject,
) {
    fun refresh(): JSONObject = connection.request("/presence/metadata", JSONObject())

    fun join(
        sign: (MirrorPermitScope) -> String,
        verify: (String, MirrorPermitScope) -> Unit,
        active: () -> Boolean,
    ): MirrorConnection {
        val joinScope =
            scope.copy(
                purpose = MirrorPermitPurpose.JOIN,
                nonce = CloudCrypto.b64(CloudCrypto.randomKey()),
            )
        val claimer = MirrorConnection(connection.invitation, 25000).also { it.token = connection.token }
        val claim =
            claimer.request(
                "/presence/join",
                JSONObject()
                    .put("nonce", joinScope.nonce)
                    .put("ticket", sign(joinScope)),
            )
        verify(
            claim.getString("receipt"),
            joinScope.copy(role = MirrorPermitRole.HOST),
        )
        val invitation =
            MirrorRules.invitation(
                CloudCrypto.b64(claim.getJSONObject("endpoint").toString().toByteArray(Charsets.UTF_8)),
            )
        // require throws before any handoff unless the endpoint keeps the original host and the
        // scope's pin and active still holds.
        require(
            invitation.getString("host") == connection.invitation.getString("host") &&
                invitation.getString("pin") == scope.pin,
        )
        require(active())
        return MirrorConnection(invitation).also {
            it.token = claim.getString("token")
            it.request("/handoff", JSONObject())
        }
    }
}
