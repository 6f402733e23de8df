/*
 * Serves the presence endpoints of one hosting profile. A caller reads the host nonce from the
 * challenge path, trades a verified observe ticket for a bearer token, then uses that token to
 * read metadata or, with a join ticket, to be promoted. Each request rebuilds a generation-0
 * session from the invite and shares one nonce and grants store.
 */
package org.minerix.launcher

import android.os.SystemClock
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class MirrorPresenceProtocol(
    private val profile: String,
    private val account: String,
    private val current: () -> Boolean,
    private val descriptor: () -> JSONObject,
    private val verify: (String, MirrorPermitScope) -> VerifiedMirrorPermit,
    private val sign: (MirrorPermitScope) -> String,
    private val promote: ((VerifiedMirrorPermit, String) -> CompletableFuture<JSONObject>)? = null
) {
    /**
     * Drawn once per instance, so every challenge returns the same nonce and every permit scope
     * binds to it.
     */
    private val hostNonce = CloudCrypto.b64(CloudCrypto.randomKey())
    private val grants = MirrorObservationGrants(SystemClock::elapsedRealtime)

    fun request(path: String, body: JSONObject, authorization: String?, peer: String, invite: JSONObject): JSONObject {
        require(current())
        val grant = MirrorObservationGrants.Session(account, profile, invite.getString("pin"), invite.getString("session"), 0L)
        return when (path) {
            "/presence/challenge" -> JSONObject().put("hostNonce", hostNonce).put("generation", grant.generation)
            "/presence/observe" -> {
                val scope = MirrorPermitScope(MirrorPermitPurpose.OBSERVE, MirrorPermitRole.REQUESTER, profile, grant.pin,
                    grant.session, body.getString("nonce"), hostNonce, grant.generation)
                val proof = verify(body.getString("ticket"), scope)
                val token = grants.issue(proof, grant, peer)
                // The receipt signs the caller's own scope with only the role switched to HOST,
                // tying it to their nonce and ticket.
                JSONObject()
                    .put("receipt", sign(scope.copy(role = MirrorPermitRole.HOST)))
                    .put("token", token)
                    .also { require(current()) }
            }
            "/presence/metadata" -> {
                // Only observe tokens pass; a missing or different header fails with the same
                // message as the grants check.
                val presented = authorization?.takeIf { it.startsWith("Bearer observe_") }
                    ?.removePrefix("Bearer ") ?: throw IllegalArgumentException("Failed requirement.")
                require(grants.allows(presented, grant, peer)) { "Failed requirement." }
                val response = descriptor()
                // The reply is capped at 8192 bytes of encoded text, and current() is checked
                // again after the descriptor is built.
                require(response.toString().toByteArray().size <= 8192 && current())
                response
            }
            "/presence/join" -> {
                val promoter = promote ?: error("Unavailable")
                val presented = authorization?.removePrefix("Bearer ").orEmpty()
                require(grants.allows(presented, grant, peer))
                val scope = MirrorPermitScope(MirrorPermitPurpose.JOIN, MirrorPermitRole.REQUESTER, profile, grant.pin,
                    grant.session, body.getString("nonce"), hostNonce, grant.generation)
                val proof = verify(body.getString("ticket"), scope)
                require(grants.allows(presented, grant, peer, proof.device))
                val receipt = sign(scope.copy(role = MirrorPermitRole.HOST))
                require(current())
                // Blocks the request thread for up to 22 seconds; a slow promotion surfaces as a
                // TimeoutException from get.
                val assignment = promoter(proof, peer).get(22, TimeUnit.SECONDS)
                // Parsing the string form gives a fresh object, so adding the receipt leaves the
                // future's result untouched.
                JSONObject(assignment.toString()).put("receipt", receipt)
            }
            else -> error("Unavailable")
        }
    }
}
