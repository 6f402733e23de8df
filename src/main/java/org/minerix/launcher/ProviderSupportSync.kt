/*
 * Lets a user share one encrypted Cloud provider record with developer support, then accept the
 * developer's encrypted edit back into their own records. create finds the matching provider row,
 * decrypts it with the saved master key, builds a grant through ProviderSupportCrypto and posts
 * it. proposal and apply fetch the grant list and open each reply through a per-grant private key
 * that is sealed under the master key. apply checks the reply against the user's current record,
 * seals new records and reports them to the service. Every copy of master or private key bytes is
 * zero-filled in a finally block after use.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ProviderSupportSync {
    /**
     * changed becomes true once any grant is applied; message keeps only the text from the last
     * grant processed, because each loop pass overwrites it.
     */
    data class Applied(val changed: Boolean = false, val message: String? = null)

    /**
     * Decrypts a row with account, keyId and row id bound as associated data, so a cipher moved to
     * another row fails to open. It then requires version 1 and a record id, derived from the
     * stored identity, that equals the row id. Any failure throws.
     */
    private fun decode(saved: JSONObject, account: String, row: CloudDatabase.Row): JSONObject {
        val master = CloudCrypto.bytes(saved.getString("master"))
        return try {
            CloudCrypto.open(
                master,
                row.cipher,
                CloudCrypto.aad(account, saved.getString("keyId"), row.id),
            ).also { document ->
                require(document.getInt("v") == 1 &&
                    CloudCrypto.recordId(master, document.getString("identity")) == row.id)
                CloudRules.validate(row.kind, document)
            }
        } finally {
            master.fill(0)
        }
    }

    /**
     * Copies exactly seven contract fields. name defaults to an empty string and format defaults
     * to "ts"; the other five use get, so a missing id, server, username, password or allowHttp
     * throws JSONException.
     */
    private fun providerValue(value: JSONObject) = JSONObject().also { provider ->
        listOf("id", "name", "server", "username", "password", "allowHttp", "format").forEach {
            provider.put(it, when (it) {
                "name" -> value.optString(it)
                "format" -> value.optString(it, "ts")
                else -> value.get(it)
            })
        }
    }

    fun create(
        context: Context,
        network: CloudNetwork,
        db: CloudDatabase,
        account: String,
        saved: JSONObject,
        providerKey: String,
    ): JSONObject {
        // Nothing can be decrypted without the unlocked master key, so sharing stops before any
        // network call.
        if (!saved.has("master")) {
            throw IllegalArgumentException("Unlock Cloud & Backups before sharing a selected provider.")
        }
        val rows = db.rows(account)
        // Decodes every provider row, deleted ones included, and keeps the first live one whose
        // history identity matches providerKey. One row that fails to decode aborts the whole
        // search.
        val source = rows.filter { it.kind == "provider" }
            .map { it to decode(saved, account, it) }
            .firstOrNull {
                !it.second.optBoolean("deleted") &&
                    SeriesHistory.identity(CloudSync.provider(it.second.getJSONObject("value"))) == providerKey
            } ?: error("Add this provider to Cloud first, then sync.")
        val key = network.request("provider-support/key")
        val master = CloudCrypto.bytes(saved.getString("master"))
        // A fresh random grant id, together with the source row's id and version, ties the grant
        // to the exact record version that was shared.
        val grant = try {
            ProviderSupportCrypto.grant(
                account,
                saved.getString("keyId"),
                UUID.randomUUID().toString(),
                source.first.id,
                source.first.version,
                key,
                providerValue(source.second.getJSONObject("value")),
                master,
            )
        } finally {
            master.fill(0)
        }
        // The owner is checked again after the network calls, so a grant built for one account is
        // never posted after a switch to another.
        if (account != ProviderLibraryOptions.owner(context)) {
            error("Account changed. Review permission again.")
        }
        return network.request("provider-support", grant)
    }

    fun proposal(network: CloudNetwork, account: String, saved: JSONObject, id: String): JSONObject {
        // A grant is pending only if it is not revoked and its revision exceeds the acknowledged
        // one. For example, revision 3 with acknowledged 2 is pending, but 2 with 2 is not.
        val grant = network.request("provider-support").getJSONArray("grants")
            .let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
            .firstOrNull {
                it.optString("id") == id && !it.optBoolean("revoked") &&
                    it.optLong("revision") > it.optLong("acknowledged")
            } ?: error("No pending edit is available.")
        return open(saved, account, grant).getJSONObject("provider")
    }

    private fun open(saved: JSONObject, account: String, grant: JSONObject): JSONObject {
        // The grant must use the current keyId and carry expires equal to 0.
        require(grant.getString("keyId") == saved.getString("keyId") && grant.getLong("expires") == 0L)
        val master = CloudCrypto.bytes(saved.getString("master"))
        // The per-grant private key is sealed under the master key with associated data naming
        // this grant id, so it opens only for this grant.
        val privateKey = try {
            CloudCrypto.open(
                master,
                grant.getJSONObject("clientKey"),
                CloudCrypto.aad(account, saved.getString("keyId"), "support-reply-private:${grant.getString("id")}"),
            ).getString("privateKey")
        } finally {
            master.fill(0)
        }
        val key = CloudCrypto.bytes(privateKey)
        return try {
            ProviderSupportCrypto.open(key, grant.getJSONObject("reply"), account, saved.getString("keyId"),
                grant.getString("id"), "reply").also {
                // The decrypted reply must match the grant's revision and name the grant's
                // providerId as previousId, which rejects stale or mismatched replies.
                require(it.getLong("revision") == grant.getLong("revision") &&
                    it.getString("previousId") == grant.getString("providerId") &&
                    it.getLong("expires") == 0L)
            }
        } finally {
            key.fill(0)
        }
    }

    fun apply(
        context: Context,
        network: CloudNetwork,
        db: CloudDatabase,
        account: String,
        saved: JSONObject,
        allowHttpGrant: String? = null,
    ): Applied {
        var changed = false
        var message: String? = null
        // Each grant runs inside its own runCatching, so one failure only sets that grant's
        // message and the loop continues.
        for (grant in network.request("provider-support").getJSONArray("grants").let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
        }) {
            if (grant.optBoolean("revoked") || !grant.has("reply")) continue
            if (grant.optLong("revision") <= grant.optLong("acknowledged")) continue
            // When allowHttpGrant is given, only that grant is considered.
            if (allowHttpGrant != null && grant.optString("id") != allowHttpGrant) continue
            message = runCatching {
                val reply = open(saved, account, grant)
                val rows = db.rows(account).filter { it.kind == "provider" || it.kind == "preferences" }
                val previous = rows.firstOrNull {
                    it.kind == "provider" && it.id == grant.getString("recordId")
                } ?: error("The original provider is unavailable.")
                val previousValue = decode(saved, account, previous)
                // If the original record is deleted, the grant is withdrawn on the server instead
                // of applied.
                if (previousValue.optBoolean("deleted")) {
                    network.request("provider-support", JSONObject().put("id", grant.getString("id")), "DELETE")
                    return@runCatching "Provider help ended because the original provider was removed."
                }
                // Unsynced local edits take precedence, so nothing is written over them.
                if (previous.dirty) {
                    return@runCatching "Your provider has local edits waiting to sync. The developer edit was not applied."
                }
                val ours = previousValue.getJSONObject("value")
                // The reply must be based on the exact provider value held now; any later change
                // makes the stamps differ.
                if (ProviderSupportCrypto.stamp(ours) != reply.getString("baseStamp")) {
                    return@runCatching "Your provider changed after help was granted. No automatic overwrite; turn help off and share the updated provider again."
                }
                // Apply only the provider contract fields. Never copy `checkRevision`, `healthRequest`,
                // or other device-local/security metadata from a developer reply into the user's record.
                val provider = providerValue(reply.getJSONObject("provider"))
                // Called only for its checks; its result is not used.
                CloudSync.provider(provider)
                // The new id must be 8 to 80 letters, digits or hyphens.
                require(Regex("[A-Za-z0-9-]{8,80}").matches(provider.getString("id")))
                require(ProviderSupportCrypto.stamp(provider) == reply.getString("stamp"))
                val downgrades = previousValue.getJSONObject("value").getString("server").startsWith("https://") &&
                    provider.getString("server").startsWith("http://")
                if (downgrades && grant.getString("id") != allowHttpGrant) {
                    return@runCatching "Review the developer's HTTP change in Settings → IPTV Providers → Developer Provider Help."
                }
                val providers = rows.map { it to decode(saved, account, it) }
                // A changed id creates a new provider record, so it is refused once five live
                // providers exist. Four allows it, and five blocks it.
                if (provider.getString("id") != grant.getString("providerId") &&
                    providers.count { it.first.kind == "provider" && !it.second.optBoolean("deleted") } >= 5
                ) {
                    return@runCatching "The edited server needs a new provider identity. Remove an unused account provider first; history stays intact."
                }
                val records = JSONArray()
                // Fresh check and health-request tokens so the edited server is verified again,
                // written in the same encrypted mutation as the endpoint update.
                provider.put("checkRevision", UUID.randomUUID().toString())
                    .put("healthRequest", UUID.randomUUID().toString())
                val master = CloudCrypto.bytes(saved.getString("master"))
                try {
                    applyRecord(master, rows, saved, account, db, context, records, "provider",
                        "provider:${provider.getString("id")}", provider)
                    // The default_provider preference is read from the decoded rows. If it pointed
                    // at the old id, it is repointed at the new one in the same batch.
                    val defaultProvider = providers.firstOrNull {
                        it.second.optString("identity") == "preferences:default_provider"
                    }?.second?.optString("value")
                    if (provider.getString("id") != grant.getString("providerId") &&
                        defaultProvider == grant.getString("providerId")) {
                        applyRecord(master, rows, saved, account, db, context, records,
                            "preferences", "preferences:default_provider", provider.getString("id"))
                    }
                } finally {
                    master.fill(0)
                }
                // The account is checked once more before the server is told the edit was applied.
                if (account != ProviderLibraryOptions.owner(context)) error("Account changed.")
                // sourceVersion and stamp tie this application to the record version and reply
                // that were verified.
                network.request("provider-support/apply", JSONObject().put("id", grant.getString("id"))
                    .put("revision", grant.getLong("revision"))
                    .put("sourceVersion", previous.version)
                    .put("providerId", provider.getString("id"))
                    .put("stamp", reply.getString("stamp"))
                    .put("records", records))
                // Set only after the apply request returns without throwing.
                changed = true
                "Developer edit received for login verification. Your history and recordings are preserved."
            }.fold({ it }, {
                // CloudFailure messages are shown as they are; any other error becomes a generic
                // message saying local data is unchanged.
                if (it is CloudFailure) it.message
                else "A developer edit could not be verified. Your existing provider and local data are unchanged."
            })
        }
        return Applied(changed, message)
    }

    private fun applyRecord(
        master: ByteArray,
        rows: List<CloudDatabase.Row>,
        saved: JSONObject,
        account: String,
        db: CloudDatabase,
        context: Context,
        records: JSONArray,
        kind: String,
        identity: String,
        payload: Any,
    ) {
        // The record id comes from the identity, so an existing row with that identity is updated
        // rather than duplicated.
        val id = CloudCrypto.recordId(master, identity)
        val current = rows.firstOrNull { it.id == id }
        if (current != null && decode(saved, account, current).optBoolean("deleted")) {
            error("This provider was removed.")
        }
        // The per-account clock is incremented and saved before the document is validated and
        // sealed, so a later failure still leaves the counter advanced.
        val revision = db.number(account, "clock") + 1
        db.number(account, "clock", revision)
        val document = JSONObject()
            .put("v", 1)
            .put("identity", identity)
            .put("clock", JSONObject().put("n", revision).put("actor",
                MembershipStore(context).load().optString("deviceId")))
            .put("value", payload)
            .put("deleted", false)
        CloudRules.validate(kind, document)
        // base is the current row's version, or 0 for a new record, and each record gets a fresh
        // random mutation id.
        records.put(JSONObject().put("id", id).put("kind", kind).put("base", current?.version ?: 0L)
            .put("mutation", UUID.randomUUID().toString())
            .put("cipher", CloudCrypto.seal(master, document,
                CloudCrypto.aad(account, saved.getString("keyId"), id))))
    }
}
