/*
 * Account-signed permits between devices of one MineRix account. A permit is a ticket the account
 * service signs for this device over a MirrorPermitScope request (POST mirror-permit); the other
 * device checks its signature with Membership.claims and its claim with MirrorPermitScope.verify,
 * against the signed-in account, this device and the active profile. Pairing a phone with a TV uses
 * the JOIN scope of the invitation and the pairing nonce: the phone's ticket is the requester's and
 * the TV's receipt is the host's. A permit says who is asking, not what they have paid for.
 */
package org.minerix.launcher

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

object MirrorAccount {
    fun signedIn(context: Context): Boolean {
        val saved = MembershipStore(context).load()
        return saved.optString("token").isNotEmpty() && saved.optString("deviceId").isNotEmpty() &&
            saved.optJSONObject("status")?.optString("accountId").orEmpty().isNotEmpty()
    }

    fun scopedPermit(context: Context, scope: MirrorPermitScope): JSONObject {
        check(signedIn(context) && scope.profile == ProfileStore.activeId(context)) { "Sign in to use Watch Together across your devices." }
        return CloudNetwork(context).request("mirror-permit", scope.request()).also {
            require(it.optString("ticket").length in 1..8192)
        }
    }

    fun verifyScoped(context: Context, ticket: String, scope: MirrorPermitScope): VerifiedMirrorPermit {
        val saved = MembershipStore(context).load()
        require(ticket.length in 1..8192)
        val claim = Membership.claims(ticket) ?: throw IllegalStateException("This Watch Together permit could not be verified.")
        return scope.verify(claim, saved.optJSONObject("status")?.optString("accountId").orEmpty(), saved.optString("deviceId"),
            ProfileStore.activeId(context), System.currentTimeMillis() / 1000)
    }

    fun permit(context: Context, invitation: JSONObject, nonce: String) =
        scopedPermit(context, pairing(context, invitation, nonce, MirrorTls.hosts(invitation.getString("pin"))))

    fun verify(context: Context, ticket: String, invitation: JSONObject, nonce: String) {
        verifyScoped(context, ticket, pairing(context, invitation, nonce, !MirrorTls.hosts(invitation.getString("pin"))))
    }

    // The host side of a pairing is the TV's session, given as a challenge-sized digest.
    private fun pairing(context: Context, invitation: JSONObject, nonce: String, host: Boolean) = MirrorPermitScope(
        MirrorPermitPurpose.JOIN, if (host) MirrorPermitRole.HOST else MirrorPermitRole.REQUESTER, ProfileStore.activeId(context),
        invitation.getString("pin"), invitation.getString("session"), nonce,
        CloudCrypto.b64(MessageDigest.getInstance("SHA-256").digest("minerix-pair-v1\n${invitation.getString("session")}".toByteArray())), 0L,
    )
}
