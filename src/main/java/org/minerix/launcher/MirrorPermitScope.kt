/*
 * Describes one mirror permit request and validates every field when it is built. request turns it
 * into version-2 JSON. verify rebuilds that JSON and requires a claim to echo each field, name the
 * same account and another device, and fall inside a 60-second lifetime.
 */
package org.minerix.launcher

import org.json.JSONObject

data class MirrorPermitScope(
    val purpose: MirrorPermitPurpose, val role: MirrorPermitRole, val profile: String,
    val pin: String, val session: String, val nonce: String,
    val hostNonce: String, val generation: Long,
) {init {
    // The pin must be 64 lowercase hex characters, and the session must be 22 URL-safe characters.
    require(ProfileRules.validId(profile) && pin.matches(Regex("[a-f0-9]{64}")) && session.matches(Regex("[A-Za-z0-9_-]{22}")))
    val challenge = Regex("[A-Za-z0-9_-]{43}")
    require(nonce.matches(challenge) && hostNonce.matches(challenge) && nonce != hostNonce)
    // The generation must be below 2^53, the range a double holds exactly.
    require(generation in 0..<(1L shl 53))
}

    fun request() = JSONObject()
        .put("v", 2).put("purpose", purpose.wire).put("role", role.wire)
        .put("profile", profile).put("pin", pin).put("session", session)
        .put("nonce", nonce).put("hostNonce", hostNonce).put("generation", generation)

    internal fun verify(
        claim: JSONObject, account: String, localDevice: String, selectedProfile: String, now: Long,
    ): VerifiedMirrorPermit {
        require(account.isNotEmpty() && claim.opt("sub") == account && selectedProfile == profile)
        val device = claim.optString("device")
        require(localDevice.isNotEmpty() && device.isNotEmpty() && device != localDevice)
        require(claim.opt("aud") == "minerix-lan-mirror" && claim.opt("v") == 2)
        val expected = request()
        for (key in listOf("purpose", "role", "profile", "pin", "session", "nonce", "hostNonce")) {
            require(claim.opt(key) == expected.get(key))
        }
        // The type check rejects a generation sent as a string or a decimal, which getLong would
        // otherwise coerce.
        require((claim.opt("generation") is Int || claim.opt("generation") is Long) && claim.getLong("generation") == generation)
        val issued = claim.getLong("iat"); val expires = claim.getLong("exp"); val ttl = 60L
        // With now 1000, iat must be between 940 and 1015 and exp must equal iat+60 and be at
        // least 1000. For example, iat 1010 with exp 1070 passes.
        require(issued <= now + 15 && now - ttl <= issued && expires == issued + ttl && now <= expires)
        return VerifiedMirrorPermit(this, account, device)
    }
}
