/*
 * Keeps provider settings and preferences in a per-account local table of encrypted rows and
 * pushes pending rows to the cloud "records" endpoint. The public entry points run their work
 * through enqueue, which supplies the database, the account and the saved key data. Each builds a
 * provider JSON value, and put seals that value with a logical clock into a pending row. flush
 * then sends pending rows in batches, acknowledges them and pulls the latest state. providerId
 * ties local providers and health results to cloud records by identity hash, and the applying flag
 * makes the local-edit callbacks return early.
 */
package org.minerix.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CloudSync {
    /**
     * Read by flushSoon and by put, which dereferences it with !! to get the device id, so put
     * needs it to be set first.
     */
    private var app: Context? = null

    /**
     * Volatile so that the early-return checks in providerEditing and providerEdited see the
     * latest value from any thread.
     */
    @Volatile
    private var applying = false

    /**
     * Runs on the main looper so that flushSoon can be cancelled and posted again from any thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Posted after a provider edit so the change is pushed shortly afterwards.
    private val flushSoon = Runnable {
        app?.let { request(it, true) }
    }

    /**
     * Loops until no pending rows remain. Each pass sends up to ten rows, acknowledges each by id
     * and mutation, then pulls. The conflict count is never reset, so one flush call allows only
     * three 409 retries in total across all batches.
     */
    private fun flush(network: CloudNetwork, db: CloudDatabase, account: String, saved: JSONObject, context: Context) {
        var conflicts = 0
        while (true) {
            // Pending rows come back in database order, and take(10) limits each request to ten
            // records.
            val rows = db.rows(account, pending = true).take(10)
            if (rows.isEmpty()) return
            val records = JSONArray()
            rows.forEach {
                records.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("kind", it.kind)
                        .put("base", it.version)
                        .put("mutation", it.mutation)
                        .put("cipher", it.cipher)
                )
            }
            try {
                network.request("records", JSONObject().put("records", records))
                // The mutation token is passed along with the id, so acknowledge can match the row
                // to the exact edit that was sent.
                rows.forEach { db.acknowledge(account, it.id, it.mutation) }
                pull(context, network, db, account, saved)
            } catch (failure: CloudFailure) {
                // A conflict pulls the latest state and retries, at most three times.
                if (failure.status != 409 || ++conflicts > 3) throw failure
                // After the pull, the loop reads the pending rows again and resends them. Any
                // status other than 409, or a fourth conflict, is thrown to the caller.
                pull(context, network, db, account, saved)
            }
        }
    }

    private fun put(db: CloudDatabase, account: String, saved: JSONObject, kind: String, identity: String, value: Any?, deleted: Boolean = false) {
        // The record id comes from the key and the logical identity, such as a provider kind
        // followed by ":" and the provider id, so the same identity always maps to the same row.
        val id = CloudCrypto.recordId(key(saved), identity)
        val old = db.find(account, id)
        if (old != null) {
            val current = decode(saved, account, old)
            // Stops a deleted provider from coming back through a normal edit. Only a write that
            // is itself a delete may touch a tombstoned provider.
            if (CloudRules.isProviderKind(kind) && !deleted && current.optBoolean("deleted")) {
                error("This provider was removed. Add it again as a new provider.")
            }
            // If the value and the deleted flag are unchanged, nothing is written, so the clock
            // does not advance and no pending row is created.
            if (CloudRules.canonical(current.opt("value")) == CloudRules.canonical(value) &&
                current.optBoolean("deleted") == deleted) return
        }
        // A per-account counter. For example, a stored clock of 4 gives this write n = 5, tagged
        // with this device's id as the actor.
        val clock = db.number(account, "clock") + 1
        db.number(account, "clock", clock)
        val document = JSONObject()
            .put("v", 1)
            .put("identity", identity)
            .put("clock", JSONObject().put("n", clock).put("actor", MembershipStore(app!!).load().optString("deviceId")))
            .put("value", value)
            .put("deleted", deleted)
        CloudRules.validate(kind, document)
        // Keeps the server version already known, or 0 for a new row, as the base sent by flush. A
        // fresh mutation UUID marks this edit as pending.
        db.put(
            account,
            CloudDatabase.Row(
                id = id,
                kind = kind,
                cipher = CloudCrypto.seal(key(saved), document, CloudCrypto.aad(account, saved.getString("keyId"), id)),
                version = old?.version ?: 0L,
                mutation = UUID.randomUUID().toString(),
                pending = true
            )
        )
    }

    private fun documents(db: CloudDatabase, account: String, saved: JSONObject): List<Pair<CloudDatabase.Row, JSONObject>> =
        db.rows(account).map { it to decode(saved, account, it) }

    /**
     * Same as documents, but limited to provider rows and timed under the "cloud.providers.decode"
     * label.
     */
    private fun providerDocuments(
        db: CloudDatabase,
        account: String,
        saved: JSONObject
    ): List<Pair<CloudDatabase.Row, JSONObject>> =
        CataloguePerf.measure("cloud.providers.decode") {
            db.rows(account, providersOnly = true)
                .map { it to decode(saved, account, it) }
        }

    /**
     * Returns the id of the first live provider record that matches the hash. A record matches if
     * its own provider hashes to the hash, or if the locally stored provider hashes to it and has
     * the same providerIdentity as the record.
     */
    private fun providerId(context: Context, db: CloudDatabase, account: String, saved: JSONObject, providerHash: String): String? =
        db.rows(account)
            .filter { CloudRules.isProviderKind(it.kind) }
            .map { it to decode(saved, account, it) }
            .firstOrNull { (row, value) ->
                CloudRules.isProviderKind(row.kind) &&
                    !value.optBoolean("deleted") &&
                    runCatching {
                        // Any parse or validation failure inside runCatching counts as no match
                        // instead of stopping the search.
                        val cloud = value.getJSONObject("value")
                        SeriesHistory.identity(provider(cloud)) == providerHash ||
                            CredentialStore(context).load()?.let { local ->
                                SeriesHistory.identity(local) == providerHash &&
                                    CloudRules.providerIdentity(local) ==
                                    CloudRules.providerIdentity(provider(value.getJSONObject("value")))
                            } == true
                    }.getOrDefault(false)
            }?.second?.getJSONObject("value")?.getString("id")

    /**
     * M3U formats need only the server, allowHttp and a VOD flag. Every other format must pass
     * Provider.validate and be "ts" or "m3u8", with "ts" as the default. Otherwise require throws
     * IllegalArgumentException.
     */
    fun provider(value: JSONObject): Provider =
        if (value.optString("format") in setOf("m3u", "m3u-vod")) {
            Provider.m3u(
                value.getString("server"),
                value.getBoolean("allowHttp"),
                value.optString("format") == "m3u-vod"
            )
        } else {
            val validated = Provider.validate(
                value.getString("server"),
                value.getString("username"),
                value.getString("password"),
                value.getBoolean("allowHttp")
            )
            require(value.optString("format", "ts") in listOf("ts", "m3u8"))
            Provider(
                validated.server,
                validated.username,
                validated.password,
                validated.allowHttp,
                value.optString("format", "ts")
            )
        }

    fun providerConnection(context: Context, p: Provider, result: ProviderConnection) {
        enqueue(context) { db, account, saved ->
            if (!enabled(context, account)) return@enqueue
            // Results for providers that have no cloud record are dropped.
            val id = providerId(context, db, account, saved, SeriesHistory.identity(p)) ?: return@enqueue
            documents(db, account, saved)
                .firstOrNull { (row, value) ->
                    CloudRules.isProviderKind(row.kind) &&
                        !value.optBoolean("deleted") &&
                        value.optJSONObject("value")?.optString("id") == id
                }
                ?.second?.getJSONObject("value")?.let { value ->
                    if (ProviderHealthRules.fingerprint(provider(value)) !=
                        ProviderHealthRules.fingerprint(p)
                    ) return@enqueue
                    // Copies the value before changing it, so the decoded document is left
                    // unchanged for the comparison in put.
                    val current = JSONObject(value.toString())
                    current.put(
                        "connection",
                        result.json()
                            .put("revision", value.optString("checkRevision"))
                            .put("requestId", value.optString("healthRequest"))
                    )
                    // The revision and requestId are copied from the tokens that queueProvider set
                    // when the provider last changed.
                    put(db, account, saved, CloudRules.providerKind(p), CloudRules.providerKind(p) + ":" + id, current)
                }
        }
    }

    /**
     * When an edit changes providerIdentity, the outgoing credentials are archived before they are
     * replaced. Unchanged identities are not archived.
     */
    fun providerEditing(context: Context, next: Provider) {
        if (applying) return
        val current = CredentialStore(context).load() ?: return
        if (CloudRules.providerIdentity(current) != CloudRules.providerIdentity(next)) {
            CloudProviderArchive.save(context, current)
        }
    }

    fun providerEdited(context: Context, next: Provider, shareNew: Boolean = false) {
        if (applying) return
        enqueue(context) { db, account, saved ->
            if (!enabled(context, account)) return@enqueue
            // Without shareNew, only providers that already have a cloud record are updated, and
            // new local providers stay local.
            if (!shareNew && providerId(context, db, account, saved, SeriesHistory.identity(next)) == null) return@enqueue
            if (queueProvider(context, db, account, saved, next)) {
                // Debounces the push: every queued edit cancels the pending flush and schedules it
                // again one second later, so quick edits lead to one request.
                main.removeCallbacks(flushSoon)
                main.postDelayed(flushSoon, 1_000)
            }
        }
    }

    private fun queueProvider(
        context: Context,
        db: CloudDatabase,
        account: String,
        saved: JSONObject,
        next: Provider
    ): Boolean {
        return run {
            val nextHash = SeriesHistory.identity(next)
            val previousId = providerId(context, db, account, saved, nextHash)
            // A provider the cloud has not seen gets a new random id.
            val id = previousId ?: UUID.randomUUID().toString()
            val existing =
                previousId
                    ?.let { known ->
                        documents(db, account, saved)
                            .first { (row, value) ->
                                CloudRules.isProviderKind(row.kind) &&
                                    value.getJSONObject("value").optString("id") == known
                            }.second.getJSONObject("value")
                    }
            // Starts from a copy of the existing record so that extra fields such as name and
            // connection are kept. The server, credentials and format are then always overwritten
            // from next.
            val value = (existing?.let { JSONObject(it.toString()) } ?: JSONObject()
                .put("id", id)
                .put("name", ProviderLibraryOptions(context).name(SeriesHistory.identity(next), ProviderLibraryRules.label(next))))
                .put("server", next.server)
                .put("username", next.username)
                .put("password", next.password)
                .put("allowHttp", next.allowHttp)
                .put("format", next.format)
            // A new fingerprint makes the old health result out of date. It is removed, and new
            // checkRevision and healthRequest tokens mark the next check.
            if (existing != null && ProviderHealthRules.fingerprint(provider(existing)) !=
                ProviderHealthRules.fingerprint(next)
            ) {
                value.remove("connection")
                value.put("checkRevision", UUID.randomUUID().toString())
                    .put("healthRequest", UUID.randomUUID().toString())
            }
            // The return value tells providerEdited whether to schedule a flush, so unchanged
            // edits push nothing.
            if (existing != null && CloudRules.canonical(existing) == CloudRules.canonical(value)) return@run false
            put(db, account, saved, CloudRules.providerKind(next), CloudRules.providerKind(next) + ":" + id, value)
            true
        }
    }

    /**
     * Writes a fresh record for the current provider, without any stored connection or tokens, and
     * makes it the default provider. It then asks for an immediate sync.
     */
    fun addCurrentProvider(context: Context) {
        enqueue(context) { db, account, saved ->
            val provider = CredentialStore(context).load() ?: error("Connect a provider first.")
            val id = providerId(context, db, account, saved, SeriesHistory.identity(provider)) ?: UUID.randomUUID().toString()
            val value = JSONObject()
                .put("id", id)
                .put("name", ProviderLibraryOptions(context).name(SeriesHistory.identity(provider), ProviderLibraryRules.label(provider)))
                .put("server", provider.server)
                .put("username", provider.username)
                .put("password", provider.password)
                .put("allowHttp", provider.allowHttp)
                .put("format", provider.format)
            put(db, account, saved, CloudRules.providerKind(provider), CloudRules.providerKind(provider) + ":" + id, value)
            // The preference stores only the provider id, which stays the same across credential
            // edits.
            put(db, account, saved, "preferences", "preferences:default_provider", id)
        }
        request(context, true)
    }
}
