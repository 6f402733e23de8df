/*
 * Issue checks a verified permit against the current session, records the permit's scope as
 * consumed, and returns a random token. Allows later checks that token against the session, peer
 * and optional device. Both maps drop stale entries lazily during issue, and revoke cancels every
 * outstanding token but keeps the consumed scopes.
 */
package org.minerix.launcher

/**
 * Issues short-lived observation tokens from verified Observe permits; each
 * permit scope can be redeemed only once while it is remembered.
 */
internal class MirrorObservationGrants(private val clock: () -> Long) {
    data class Session(
        val account: String,
        val profile: String,
        val pin: String,
        val session: String,
        val generation: Long
    )

    private data class Grant(
        val session: Session,
        val peer: String,
        val device: String,
        val expires: Long
    )

    /**
     * Token to grant; each grant expires 60 seconds after it is issued.
     */
    private val grants = LinkedHashMap<String, Grant>()
    /**
     * Scope to the time at which it may be redeemed again.
     */
    private val consumed = LinkedHashMap<MirrorPermitScope, Long>()

    @Synchronized
    fun issue(proof: VerifiedMirrorPermit, current: Session, peer: String): String {
        val scope = proof.scope
        require(
            scope.purpose == MirrorPermitPurpose.OBSERVE &&
                scope.role == MirrorPermitRole.REQUESTER &&
                proof.account == current.account &&
                scope.profile == current.profile &&
                scope.pin == current.pin &&
                scope.session == current.session &&
                scope.generation == current.generation &&
                peer.isNotBlank()
        )
        val now = clock()
        /**
         * Prunes expired grants and grants from any other session, so a session change voids the
         * tokens issued earlier.
         */
        grants.values.removeAll { it.expires <= now || it.session != current }
        consumed.values.removeAll { it <= now }
        /**
         * Refuses a scope that is still remembered, and caps the remembered scopes at 128 and the
         * live tokens at 8.
         */
        require(scope !in consumed && consumed.size < 128 && grants.size < 8)
        // A redeemed scope is remembered for 90 seconds so it cannot be reused.
        consumed[scope] = now + 90_000
        /**
         * The token is a prefixed base64 random key, stored with the peer and the permit's device.
         */
        return CloudCrypto.b64(CloudCrypto.randomKey()).let { "observe_$it" }
            .also { value -> grants[value] = Grant(current, peer, proof.device, now + 60_000) }
    }

    /** A null `device` skips the device check. */
    @Synchronized
    fun allows(token: String, current: Session, peer: String, device: String? = null): Boolean =
        grants[token]?.let {
            // Needs the exact session, including its generation, and the same peer, and the grant
            // must not have expired.
            it.session == current && it.peer == peer && (device == null || it.device == device) &&
                clock() < it.expires
        } ?: false

    @Synchronized
    fun revoke() = grants.clear()
}
