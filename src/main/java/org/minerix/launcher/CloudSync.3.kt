/*
 * Runs cloud account work on one background thread and posts results back to the main thread.
 * providerHelp dispatches provider support actions by name. unlockWithPassword turns a cloud
 * password into a stored master key, then starts a sync cycle. pull downloads encrypted records
 * page by page and merges them with local edits, checking each one through decode. Because the
 * single worker runs jobs one at a time, a pull, an apply and an unlock never overlap, and the
 * account, cursor and network timestamps are only changed from that thread.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

object CloudSync {
    /**
     * One thread runs jobs strictly in submission order, so later jobs see the state that earlier
     * ones left behind.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Callbacks are posted here so that the done lambdas always run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var lastNetwork = 0L
    private var nextNetwork = 0L
    /**
     * A weak reference does not keep the activity alive; if the activity is gone, get() returns
     * null when apply checks for playback.
     */
    private var top = WeakReference<Activity>(null)

    /**
     * The owner is read on the caller's thread before the job is queued. Any action not listed
     * below, including the default "list", returns the provider support summary.
     */
    fun providerHelp(context: Context, action: String = "list", id: String = "", done: (JSONObject?, String?) -> Unit) {
        val expected = ProviderLibraryOptions.owner(context)
        worker.execute {
            val result = runCatching {
                val network = CloudNetwork(context)
                // The account is checked twice: the network account must match the owner captured
                // earlier, and the owner must still be the same now that the job runs on the
                // worker.
                check(network.accountId == expected && expected == ProviderLibraryOptions.owner(context)) { "Account changed. Open provider help again." }
                when (action) {
                    "proposal" -> {
                        val proposal = ProviderSupportSync.proposal(network, expected, secrets(context, expected), id)
                        JSONObject().put("name", proposal.optString("name")).put("server", proposal.getString("server"))
                    }
                    "revoke" -> network.request("provider-support", JSONObject().put("id", id), "DELETE")
                    "revoke-all" -> network.request("provider-support", JSONObject().put("action", "revoke-all"), "DELETE")
                    "apply" -> {
                        // Edits are refused while a mirror session exists or the top activity
                        // reports playback.
                        check(MirrorSession.active == null && !playing(top.get())) { "Finish playback before applying provider edits." }
                        val saved = secrets(context, expected)
                        CloudDatabase(context).use { db ->
                            pull(context, network, db, expected, saved)
                            val result = ProviderSupportSync.apply(context, network, db, expected, saved, id)
                            if (result.changed) {
                                pull(context, network, db, expected, saved)
                                apply(context, db, expected, saved)
                            }
                            JSONObject().put("message", result.message ?: "No pending edit.")
                        }
                    }
                    "grant" -> {
                        val saved = secrets(context, expected)
                        CloudDatabase(context).use { db ->
                            ProviderSupportSync.create(context, network, db, expected, saved, id)
                        }
                    }
                    else -> {
                        val summary = network.request("provider-support?summary=true")
                        val saved = secrets(context, expected)
                        // Provider names can only be decrypted once a master key is saved; without
                        // one, the summary is returned unchanged.
                        if (saved.has("master")) CloudDatabase(context).use { db ->
                            val names = documents(db, expected, saved)
                                .filter { (row, doc) -> CloudRules.isProviderKind(row.kind) && !doc.optBoolean("deleted") }
                                .associate { (_, doc) -> doc.getJSONObject("value").let { it.getString("id") to it.optString("name") } }
                            // Each grant whose providerId matches a live, decrypted provider
                            // record gets that record's name. Grants with no match keep the
                            // server's fields.
                            summary.optJSONArray("grants")?.let { grants ->
                                for (index in 0 until grants.length()) grants.getJSONObject(index).run {
                                    names[optString("providerId")]?.let { put("name", it) }
                                }
                            }
                        }
                        summary
                    }
                }
            }
            // If the owner changed while the job ran, the result is dropped and done is never
            // called. A failure whose message is null falls back to the generic text.
            main.post { if (expected == ProviderLibraryOptions.owner(context)) result.fold({ done(it, null) }, { done(null, if (it is CloudFailure) it.message else it.message ?: "Provider help is unavailable. Local data is unchanged.") }) }
        }
    }

    fun unlockWithPassword(context: Context, password: CharArray, done: (String?) -> Unit) {
        val contextApp = context.applicationContext
        // The application context is kept rather than the caller's context, so an activity is not
        // held by the object.
        app = contextApp
        worker.execute {
            val result = runCatching {
                val network = CloudNetwork(contextApp)
                val account = network.accountId
                // A blank account fails require, and the resulting error is reported with the
                // generic message at the end of the method.
                require(account.isNotEmpty())
                val status = network.request("status")
                if (!status.optBoolean("premium")) throw CloudFailure(HttpURLConnection.HTTP_FORBIDDEN, "An active Premium membership or trial is required.")
                require(status.getString("accountId") == account)
                val vault = status.optJSONObject("vault") ?: throw CloudFailure(HttpURLConnection.HTTP_NOT_FOUND, "Set up encrypted cloud access on cloud-portal.example first.")
                val keyId = vault.getJSONObject("config").getString("keyId")
                val config = network.request("password").optJSONObject("config") ?: throw CloudFailure(HttpURLConnection.HTTP_NOT_FOUND, "No cloud password is set. Unlock this device from cloud-portal.example instead.")
                // Any error from key derivation, not only a wrong password, is reported as a
                // rejected password.
                val master = try { CloudCrypto.unlockPassword(account, keyId, config, password) } catch (_: Exception) { throw CloudFailure(HttpURLConnection.HTTP_BAD_REQUEST, "Cloud password was not accepted. Use the separate cloud password set on cloud-portal.example.") }
                try {
                    check(membership(contextApp).optString("accountId") == account) { "Account changed. Try again." }
                    val saved = secrets(contextApp, account).put("master", CloudCrypto.b64(master)).put("keyId", keyId)
                    CloudSecretStore(contextApp).save(saved)
                    check(prefs(contextApp).edit().putBoolean("enabled.$account", true).putBoolean("configured.$account", true).commit()) { "Check failed." }
                } finally { master.fill(0) }
                // Both network timestamps are cleared before cycle is called with true.
                lastNetwork = 0L
                nextNetwork = 0L
                cycle(contextApp, true)
            }
            // The password array is wiped after the attempt, whether it succeeded or failed, and
            // before the callback runs.
            password.fill('\u0000')
            // done receives null on success and a message on failure.
            main.post { done(result.exceptionOrNull()?.let { if (it is CloudFailure) it.message else "Cloud access could not be unlocked. Local data is unchanged." }) }
        }
    }

    private fun decode(saved: JSONObject, account: String, row: CloudDatabase.Row): JSONObject {
        // The associated data binds the account, keyId and row id, so a cipher copied into another
        // row fails to open.
        val plain = CloudCrypto.open(key(saved), row.cipher, CloudCrypto.aad(account, saved.getString("keyId"), row.id))
        require(plain.getInt("v") == 1 && plain.getJSONObject("clock").getLong("n") >= 0 && plain.getJSONObject("clock").getString("actor").length <= 100)
        // The decrypted identity must hash back to the row id, which ties the content to the id it
        // is stored under.
        require(CloudCrypto.recordId(key(saved), plain.getString("identity")) == row.id)
        CloudRules.validate(row.kind, plain)
        return plain
    }

    private fun pull(context: Context, network: CloudNetwork, db: CloudDatabase, account: String, saved: JSONObject) {
        // A changed record protocol restarts the download from the first record.
        if (db.number(account, "guide_protocol") != 1L) {
            db.number(account, "cursor", 0)
            db.number(account, "guide_protocol", 1)
        }
        if (db.number(account, "profiles_protocol") != 1L) {
            db.number(account, "cursor", 0)
            db.number(account, "profiles_protocol", 1)
        }
        if (db.number(account, "library_protocol") != 1L) {
            db.number(account, "cursor", 0)
            db.number(account, "library_protocol", 1)
        }
        if (db.number(account, "playlist_protocol") != 1L) {
            db.number(account, "cursor", 0)
            db.number(account, "playlist_protocol", 1)
        }
        // At most 26 pages are fetched. If the 26th page still reports more records, control
        // reaches the check below, which throws.
        repeat(26) {
            val result = network.request("records?after=${db.number(account, "cursor")}")
            val array = result.getJSONArray("records")
            for (index in 0 until array.length()) {
                val record = array.getJSONObject(index)
                val remote = CloudDatabase.Row(record.getString("id"), record.getString("kind"), record.getJSONObject("cipher"), record.getLong("version"), "", false)
                val remoteDoc = decode(saved, account, remote)
                // The local clock only moves forward. For example, a local clock of 40 and a
                // remote clock of 52 leave the stored clock at 52.
                db.number(account, "clock", maxOf(db.number(account, "clock"), remoteDoc.getJSONObject("clock").getLong("n")))
                val local = db.find(account, remote.id)
                val provider = CloudRules.isProviderKind(remote.kind)
                // The local copy is decrypted only when it holds unsent edits or is a provider
                // record.
                val localDoc = local?.takeIf { it.dirty || provider }?.let { decode(saved, account, it) }
                // The remote row overwrites the local one unless there are local edits, or the
                // local record is a deleted provider record, which must go through the merge
                // instead.
                if (local == null || localDoc == null || (!local.dirty && !(provider && localDoc.optBoolean("deleted")))) db.put(account, remote)
                else {
                    val merged = CloudRules.merge(localDoc, remoteDoc, remote.kind in listOf("movie", "episode"))
                    // The row stays dirty only if the merge produced something different from the
                    // remote copy. A dirty row gets a fresh random identity; otherwise the
                    // identity is left empty.
                    val dirty = CloudRules.canonical(merged) != CloudRules.canonical(remoteDoc)
                    db.put(account, remote.copy(cipher = CloudCrypto.seal(key(saved), merged, CloudCrypto.aad(account, saved.getString("keyId"), remote.id)), identity = if (dirty) UUID.randomUUID().toString() else "", dirty = dirty))
                }
            }
            // The cursor is saved after every page, so an interrupted pull resumes after the last
            // page that completed.
            db.number(account, "cursor", result.getLong("cursor"))
            if (!result.optBoolean("more")) return
        }
        // check(false) always throws an IllegalStateException carrying this message.
        check(false) { "Cloud record quota exceeded." }
    }

}
