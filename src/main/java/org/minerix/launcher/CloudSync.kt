/*
 * Coordinates cloud sync. Every sync pass runs `cycle` on one single-thread worker, so passes,
 * pauses and setting changes never overlap. A main-thread Handler drives a once-a-minute tick only
 * while an activity is in the foreground. Activity and background calls start urgent passes, and
 * the tick picks `inspect` or a plain `request` depending on the top screen. Results reach the UI
 * through `publish`, which replaces the volatile state and notifies subscribers on the main
 * thread. Per-account enablement lives in private preferences keyed by accountId.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object CloudSync {
    data class ViewState(
        val enabled: Boolean = false,
        val message: String = "Cloud Sync is off.",
        val fingerprint: String = "",
        val lastSync: Long = 0,
        val queued: Int = 0,
        val backups: Boolean = false,
        val unlocked: Boolean = false,
        val conflicts: Int = 0,
        val accessMode: String = "private"
    )

    /**
     * Minimum spacing between network passes started by a change request.
     */
    private const val CHANGE_MIN_MS = 15_000L
    /**
     * After each network pass, a pass without a change request is skipped for this long.
     */
    private const val POLL_MS = 60_000L
    /**
     * One thread runs jobs strictly in submission order, so later jobs see the state that earlier
     * ones left behind.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Separate from worker, so the parallel read in availableProvidersWhen does not wait behind
     * queued worker tasks.
     */
    private val providerReader = Executors.newSingleThreadExecutor()
    /**
     * Callbacks are posted here so that the done lambdas always run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read by flushSoon and by put, which dereferences it with !! to get the device id, so put
     * needs it to be set first.
     */
    private var app: Context? = null
    /**
     * Held weakly so it does not keep a destroyed activity alive; get() may return null, and that
     * case is handled at every use here.
     */
    private var top = WeakReference<Activity?>(null)
    private var foreground = false
    private val listeners = mutableMapOf<Any, () -> Unit>()
    /**
     * Volatile so a published state is seen by other threads; the expired-Premium branch copies
     * the previous value.
     */
    @Volatile var state = ViewState()
        private set
    /**
     * While true, non-manual `enqueue` calls return at once, but manual ones still run. It is
     * volatile so that reads on the caller thread see writes made from other threads.
     */
    @Volatile private var applying = false
    private var providerChanged = false
    /**
     * Read and cleared at the end of a successful pass, which then refreshes or recreates the
     * front activity.
     */
    private var uiChanged = false
    /**
     * elapsedRealtime before which an unrequested pass returns without touching the network.
     */
    private var nextNetwork = 0L
    /**
     * Start time of the last network pass; 0 means none yet, so the first change request is never
     * delayed.
     */
    private var lastNetwork = 0L
    /**
     * Both guide fields are reset at the start of every pass; guideWarning later selects the guide
     * message.
     */
    private var guideWarning = false
    private val guideBlocked = mutableSetOf<String>()
    /**
     * Reposts itself every 60 seconds, but returns without reposting once foreground is false, so
     * `background` and the removeCallbacks calls end the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!foreground) return
            app?.let {
                if (top.get() is CloudSettingsActivity) inspect(it) else request(it, false)
            }
            main.postDelayed(this, 60_000)
        }
    }
    /**
     * Deferred re-run of a throttled change request; does nothing when app is null.
     */
    private val flushSoon = Runnable { app?.let { request(it, true) } }
    private val flushInspection = Runnable { app?.let { inspect(it) } }

    /**
     * A null activity is ignored. Removing tick before posting leaves exactly one pending tick
     * even when several activities resume in a row, and the first tick fires one second later.
     */
    fun activity(activity: Activity?) {
        if (activity == null) return
        app = activity.applicationContext
        top = WeakReference(activity)
        foreground = true
        main.removeCallbacks(tick)
        main.postDelayed(tick, 1000)
        request(activity.applicationContext, true)
    }

    fun background() {
        foreground = false
        main.removeCallbacks(tick)
        app?.let { request(it, true) }
    }

    fun subscribe(owner: Any, callback: () -> Unit) {
        listeners[owner] = callback
    }

    fun unsubscribe(owner: Any) {
        listeners.remove(owner)
    }

    private fun publish(value: ViewState) {
        state = value
        // Listeners run on the main thread over a copy of the map, so a callback can unsubscribe
        // itself without breaking the iteration.
        main.post { listeners.values.toList().forEach { it() } }
    }

    private fun playing(activity: Activity?): Boolean = MirrorSession.active != null ||
        activity is PlaybackActivity || activity is MirrorHostActivity ||
        activity is MirrorClientActivity

    /**
     * Yields an empty object when no status is stored, so accountId then reads as an empty string.
     */
    private fun membership(context: Context) =
        (MembershipStore(context).load().optJSONObject("status") ?: JSONObject())

    private fun prefs(context: Context) = context.getSharedPreferences("cloud_options", Context.MODE_PRIVATE)

    /**
     * An empty account is never enabled, whatever the preferences hold.
     */
    private fun enabled(context: Context, account: String): Boolean =
        account.isNotEmpty() && prefs(context).getBoolean("enabled.$account", false)

    fun pauseLocal(context: Context) {
        // Runs on the worker and blocks on get(), so the flag is off only after any cycle already
        // running has finished. A failed commit surfaces from get() as an exception.
        worker.submit {
            val account = membership(context).optString("accountId")
            check(prefs(context).edit().putBoolean("enabled.$account", false).commit())
            CloudJobs.cancel(context)
            main.removeCallbacks(flushSoon)
            main.removeCallbacks(flushInspection)
            publish(ViewState(message = "Cloud Sync is paused. Local data remains available."))
        }.get()
    }

    private fun secrets(context: Context, account: String): JSONObject {
        val secrets = CloudSecretStore(context)
        val value = secrets.load()
        // A different account invalidates the stored master and keyId. The device key pair is kept
        // and is created only once, stored base64-encoded.
        if (value.optString("account") != account) {
            value.remove("master"); value.remove("keyId"); value.put("account", account); secrets.save(value)
        }
        if (!value.has("private")) {
            val pair = CloudCrypto.devicePair()
            value.put("private", CloudCrypto.b64(pair.private.encoded))
            value.put("public", CloudCrypto.b64(pair.public.encoded))
            secrets.save(value)
        }
        return value
    }

    fun request(context: Context, urgent: Boolean = true) {
        val appContext = context.applicationContext
        app = appContext
        // Any failure becomes a message on the current state: a CloudFailure shows its own text
        // (empty if it has none), and anything else shows a generic retry notice.
        worker.execute { runCatching { cycle(appContext, urgent) }.onFailure { failure ->
            publish(state.copy(message = if (failure is CloudFailure) failure.message ?: "" else
                "Cloud is unavailable or locked. Local data is unchanged; queued changes will retry."))
        } }
    }

    fun refresh(context: Context) = request(context, true)

    fun inspect(context: Context) {
        val appContext = context.applicationContext
        app = appContext
        // Same flow as `request`, but passes true as the third argument of `cycle`, which the tick
        // uses while the settings screen is on top.
        worker.execute { runCatching { cycle(appContext, true, true) }.onFailure { failure ->
            publish(state.copy(message = if (failure is CloudFailure) failure.message ?: "" else
                "Cloud service unavailable. Local data is preserved."))
        } }
    }

    fun fromJob(context: Context, done: (retry: Boolean) -> Unit) {
        app = context.applicationContext
        worker.execute {
            val result = runCatching { cycle(context.applicationContext, true) }
            val error = result.exceptionOrNull()
            // Retries only on a failure that is not an auth rejection. For example, an IO error
            // gives true, a CloudFailure with status 401 or 403 gives false, and success gives
            // false.
            val retry = error != null && (error !is CloudFailure || error.status !in listOf(401, 403))
            main.post { done(retry) }
        }
    }

    fun configure(context: Context, on: Boolean) {
        val contextApp = context.applicationContext; app = contextApp
        // Any failed step, including the sign-in check, publishes its own message or a fallback
        // text, and leaves the preferences untouched if it failed before the commit.
        worker.execute { runCatching {
            val account = membership(contextApp).optString("accountId")
            check(account.isNotEmpty()) { "Sign in first." }
            if (on) {
                // Turning sync on first asks the network for status and refuses unless premium is
                // true, before any preference is written.
                val status = CloudNetwork(contextApp).request("status")
                if (!status.optBoolean("premium")) throw CloudFailure(403, "An active Premium membership or trial is required.")
            }
            val saved = prefs(contextApp).edit().putBoolean("enabled.$account", on)
            if (on) saved.putBoolean("configured.$account", true)
            check(saved.commit())
            if (!on) CloudJobs.cancel(contextApp)
            // Both network counters go back to zero before the immediate cycle that follows.
            nextNetwork = 0L; lastNetwork = 0L
            cycle(contextApp, true)
        }.onFailure { publish(state.copy(message = it.message ?: "Could not change sync settings.")) } }
    }

    /**
     * Decodes the master entry. getString throws when the secrets hold no master, for example
     * right after `secrets` has cleared it on an account switch.
     */
    private fun key(value: JSONObject) = CloudCrypto.bytes(value.getString("master"))

    /*
     * Runs cloud backup creation, deletion and decryption one at a time on a background thread, and
     * reports each outcome by publishing a copy of a shared view state. Each create or decrypt gets
     * the account owner from CloudNetwork and loads that owner's secrets. It then builds associated
     * data from the owner, the key id and the backup id, and rebuilds the same data when opening.
     * Errors are caught rather than thrown and become user-facing messages. decryptBackup returns its
     * result on the main thread.
     */

    fun createBackup(context: Context, includeCredentials: Boolean) {
        worker.execute {
            runCatching {
                val net = CloudNetwork(context); val owner = net.accountId
                val secrets = secrets(context, owner)
                // Stops before any snapshot is captured when this account's secrets have no master
                // entry.
                check(secrets.has("master"))
                val id = UUID.randomUUID().toString()
                val snapshot = BackupSnapshot.capture(context, includeCredentials)
                BackupSnapshot.validate(snapshot)
                val cipher = CloudCrypto.seal(
                    key(secrets),
                    snapshot,
                    CloudCrypto.aad(owner, secrets.getString("keyId"), "backup:$id")
                )
                // Runs after sealing, so the size check applies to the encrypted payload rather
                // than the raw snapshot.
                checkBackupSize(cipher)
                net.request(
                    "backups/$id",
                    JSONObject()
                        .put("cipher", cipher)
                        .put("includesCredentials", includeCredentials),
                    "PUT"
                )
                publish(state.copy(message = "Encrypted cloud backup created."))
            }.onFailure {
                publish(
                    state.copy(
                        message = if (it is CloudFailure) it.message.orEmpty() else
                            "Backup could not be created. Local data is unchanged."
                    )
                )
            }
        }
    }

    fun deleteBackup(context: Context, id: String) = worker.execute {
        runCatching {
            // Ids must be 8 to 80 letters, digits, underscores or hyphens, which keeps slashes and
            // dots out of the request path; for example "ab/../x" is rejected.
            require(Regex("[A-Za-z0-9_-]{8,80}").matches(id))
            CloudNetwork(context).request("backups/$id", method = "DELETE")
            publish(state.copy(message = "Cloud backup deleted."))
        }.onFailure { publish(state.copy(message = "Could not delete the cloud backup.")) }
    }

    fun decryptBackup(
        context: Context,
        id: String,
        callback: (JSONObject?) -> Unit
    ) = worker.execute {
        val result = runCatching {
            require(Regex("[A-Za-z0-9_-]{8,80}").matches(id))
            val network = CloudNetwork(context); val owner = network.accountId
            val secrets = secrets(context, owner); val key = key(secrets)
            val cipher = network.request("backups/$id")
            CloudCrypto.open(
                key,
                cipher,
                CloudCrypto.aad(owner, secrets.getString("keyId"), "backup:$id")
            ).also { BackupSnapshot.validate(it) }
        }
        // On failure the message is published first and the callback then gets null; on success it
        // gets the validated snapshot.
        main.post {
            if (result.isFailure) publish(
                state.copy(message = "Could not authenticate or decrypt this snapshot. Local data is unchanged.")
            )
            callback(result.getOrNull())
        }
    }

    private data class ProviderReadScope(
        val owner: String,
        val revision: Long,
        val session: String,
        val preferences: List<Map<String, *>>,
        val applying: Boolean
    )

    /*
     * Runs one cloud sync pass for the signed-in account and publishes the outcome as a ViewState. The
     * pass checks membership and whether sync is on locally, rate-limits network use, and confirms the
     * account and Premium with the server. It then obtains the vault key and captures, pulls, pushes
     * and applies encrypted documents. The timing fields, the UI-change flags and the weak reference
     * to the top activity live on this singleton and are shared by every pass. The two runnables
     * re-enter later through the main-thread handler.
     */

    /**
     * changeRequested skips the poll interval but is still throttled by CHANGE_MIN_MS; inspect
     * allows the vault to be unlocked while sync is off.
     */
    private fun cycle(context: Context, changeRequested: Boolean, inspect: Boolean = false) {
        guideWarning = false
        guideBlocked.clear()
        // Guide configuration markers are kept as 64-character hex digests;
        // replace any that are still stored in another form with their digest.
        val markerPrefs = prefs(context)
        // Runs on every pass, before any account check, so even signed-out devices have their
        // markers rewritten.
        markerPrefs.edit().also { editor ->
            markerPrefs.all.forEach { (key, value) ->
                if (key.startsWith("guide.") && ".configuration:" in key && value is String &&
                    !value.matches(Regex("[a-f0-9]{64}"))
                ) editor.putString(key, ProfileRules.digest(value))
            }
        }.apply()
        // An empty accountId means no one is signed in, so backup jobs are cancelled and nothing
        // else runs.
        val member = membership(context)
        val account = member.optString("accountId")
        if (account.isEmpty()) {
            CloudBackupJobs.cancel(context)
            publish(ViewState(message = "Sign in to use optional encrypted cloud features. Local backups remain Free."))
            return
        }
        // True when this device has never stored an enabled flag for the account and Premium
        // allows cloud backup.
        val firstDeviceAfterPremiumEnable =
            !prefs(context).contains("enabled.$account") &&
                Membership.allows(context, PremiumFeature.CLOUD_BACKUP)
        if (!enabled(context, account) && !inspect && !firstDeviceAfterPremiumEnable) {
            // Reports the key as ready only if the stored secrets belong to this account and hold
            // a master key; a load failure counts as not ready.
            val keysReady = runCatching { CloudSecretStore(context).load() }.getOrNull()
                ?.let { it.optString("account") == account && it.has("master") } == true
            publish(ViewState(message = "Cloud Sync is off for this account.", unlocked = keysReady))
            return
        }
        // Monotonic clock, so changes to the wall clock do not affect throttling.
        val now = SystemClock.elapsedRealtime()
        // Example: a pass at 100000 sets nextNetwork to 160000, so an unrequested call at 130000
        // returns here.
        if (!changeRequested && now < nextNetwork) return
        // Example: lastNetwork 100000 and a change at 106000 post the runnable after 9000 ms;
        // removing both callbacks first leaves only one deferred run.
        if (changeRequested && lastNetwork > 0 && now - lastNetwork < CHANGE_MIN_MS) {
            main.removeCallbacks(flushSoon); main.removeCallbacks(flushInspection)
            main.postDelayed(if (inspect) flushInspection else flushSoon, CHANGE_MIN_MS - (now - lastNetwork))
            return
        }
        // Set before any request, so a pass that later throws still counts toward both limits.
        lastNetwork = now
        nextNetwork = now + POLL_MS
        val network = CloudNetwork(context)
        // Confirm the account and premium entitlement before decrypting or
        // mutating local data. If Premium expired, the local library is preserved untouched.
        val status = network.request("status")
        // Both the account held by the client and the one the server reports must match the
        // signed-in account, or the pass stops with a 401 CloudFailure.
        if (network.accountId != account || status.optString("accountId") != account) {
            throw CloudFailure(401, "Account changed. Open Account & Premium and sign in again.")
        }
        if (!status.optBoolean("premium")) {
            CloudBackupJobs.cancel(context)
            // Keeps the previous view fields and changes only the enabled flag, the message and
            // backup availability.
            publish(state.copy(enabled = enabled(context, account), message =
                "Premium has expired. Cloud operations are paused; all local data is preserved.",
                backups = false))
            return
        }
        // Backups are scheduled only when the server offers them and the local automatic setting
        // is on.
        if (status.optBoolean("backupsAvailable") && automaticBackupsEnabled(context)) CloudBackupJobs.schedule(context)
        val vault = status.optJSONObject("vault") ?: run {
            publish(ViewState(enabled = enabled(context, account), message =
                "Set up the encrypted vault on your account website first."))
            return
        }
        // A missing accessMode is treated as private.
        val accessMode = vault.optString("accessMode", "private")
        // Turns sync on automatically for the first device if the vault is enabled, unless this is
        // a TV in private mode; check throws if the synchronous commit fails.
        if (firstDeviceAfterPremiumEnable && vault.optBoolean("enabled") &&
            (accessMode == "simple" || !DeviceForm.television(context))
        ) check(
            prefs(context).edit().putBoolean("enabled.$account", true)
                .putBoolean("configured.$account", true).commit()
        )
        // A first device that was not turned on above stops here unless it is inspecting.
        if (firstDeviceAfterPremiumEnable && !enabled(context, account) && !inspect) {
            publish(ViewState(message = "Cloud Sync is off. Open Cloud & Backups to manage it.", accessMode = accessMode))
            return
        }
        val keyConfig = vault.getJSONObject("config")
        val saved = secrets(context, account)
        // Takes the first 12 characters of the fingerprint in groups of four, for example
        // "abcd-efgh-ijkl".
        val fingerprint = CloudCrypto.fingerprint(saved.getString("public")).take(12).chunked(4).joinToString("-")
        // The public key is uploaded once per account and device; commit writes the flag
        // synchronously.
        val registered = "registered.$account.${MembershipStore(context).load().optString("deviceId")}"
        if (!prefs(context).getBoolean(registered, false)) {
            network.request("device-key", JSONObject().put("publicKey", saved.getString("public")))
            prefs(context).edit().putBoolean(registered, true).commit()
        }
        // A new master key is needed when none is stored or the server's keyId differs from the
        // saved one.
        if (!saved.has("master") || saved.optString("keyId") != keyConfig.getString("keyId")) {
            if (accessMode == "simple") {
                // Simple access: the server hands out the account key directly;
                // keep it only after checking its key id and length.
                val access = network.request("account-access")
                // require throws on a keyId mismatch or a key that is not 32 bytes, so nothing is
                // saved.
                require(access.getString("keyId") == keyConfig.getString("keyId"))
                val master = CloudCrypto.bytes(access.getString("key"))
                require(master.size == 32)
                // The finally block zeroes the decoded key bytes whether or not the save succeeds.
                try {
                    saved.put("master", CloudCrypto.b64(master)).put("keyId", keyConfig.getString("keyId"))
                    CloudSecretStore(context).save(saved)
                } finally { master.fill(0) }
            } else {
                // With no envelope the device has not been approved yet, so the fingerprint is
                // shown for comparison and the pass ends.
                val envelope = network.request("device-key").optJSONObject("envelope")
                if (envelope == null) {
                    publish(ViewState(enabled = enabled(context, account), message =
                        if (DeviceForm.television(context)) "Unlock this TV on the account website. Compare the fingerprint shown below before approving." else "Unlock your account library once with your cloud password. This phone will remember access securely.", fingerprint = fingerprint,
                        backups = status.optBoolean("backupsAvailable")))
                    return
                }
                // The master key is derived with this device's private key and the envelope, then
                // saved with the current keyId.
                saved.put("master", CloudCrypto.b64(CloudCrypto.deviceUnlock(account, MembershipStore(context).load().getString("deviceId"),
                    keyConfig.getString("keyId"), CloudCrypto.bytes(saved.getString("private")),
                    saved.getString("public"), envelope))).put("keyId", keyConfig.getString("keyId"))
                CloudSecretStore(context).save(saved)
            }
        }
        // An inspection with sync off ends once the key is ready.
        if (inspect && !enabled(context, account)) {
            publish(ViewState(message = "Vault unlocked. Cloud Sync is off; encrypted cloud backups can be used separately.",
                fingerprint = fingerprint, unlocked = true,
                backups = status.optBoolean("backupsAvailable")))
            return
        }
        // Sync paused on the server side still reports the key as ready.
        if (!vault.optBoolean("enabled")) {
            publish(ViewState(true, "Cloud Sync is paused on the account website.",
                fingerprint = fingerprint, unlocked = true,
                backups = status.optBoolean("backupsAvailable")))
            return
        }
        // use closes the database even if a step throws.
        CloudDatabase(context).use { db ->
            // Capture local guide changes before importing server state,
            // then reconcile, push and apply.
            captureGuide(context, db, account, saved, beforePull = true)
            // Guide capture runs before and after the pull, and all captures come before flush, so
            // local edits from this pass are included in it.
            pull(context, network, db, account, saved)
            captureGuide(context, db, account, saved, beforePull = false)
            seedProfiles(context, db, account, saved)
            seedHistory(context, db, account, saved)
            captureSettings(context, db, account, saved)
            if (status.optBoolean("providerLibraryAvailable")) captureLibrary(context, db, account, saved)
            flush(network, db, account, saved, context)
            // Read once so every support check below uses the same activity.
            val supportTop = top.get()
            var supportMessage: String? = null
            if (status.optBoolean("providerSupportAvailable")) {
                // Revoke support grants for providers deleted in this account,
                // once per cursor position.
                val deleted = documents(db, account, saved).filter {
                    CloudRules.isProviderKind(it.first.kind) && it.second.optBoolean("deleted")
                }.map { it.second.getJSONObject("value").optString("id") }.toSet()
                // Revocation runs only when the sync cursor has moved since the last run; the
                // cursor is recorded only after all grants are processed, so a request that throws
                // leads to a retry on the next pass.
                val deletionCursor = db.number(account, "support_deletions_cursor")
                if (deleted.isNotEmpty() && deletionCursor != db.number(account, "cursor")) {
                    network.request("provider-support?summary=true").optJSONArray("grants")?.let { grants ->
                        for (i in 0 until grants.length()) {
                            val grant = grants.getJSONObject(i)
                            if (!grant.optBoolean("revoked") && grant.optString("providerId") in deleted) {
                                network.request("provider-support", JSONObject()
                                    .put("id", grant.getString("id")), "DELETE")
                            }
                        }
                    }
                    db.number(account, "support_deletions_cursor", db.number(account, "cursor"))
                }
            }
            // Apply pending provider support only while no playback or
            // provider screen is in front.
            if (status.optBoolean("providerSupportAvailable") &&
                status.optInt("providerSupportPending") > 0 &&
                !playing(supportTop) && supportTop !is ProviderManagerActivity &&
                supportTop !is ProviderSupportActivity &&
                supportTop !is TvActivity && supportTop !is MobileProviderActivity
            ) {
                // A failure here leaves supportMessage null instead of ending the pass; if support
                // changed anything, the documents are pulled again.
                val support = runCatching {
                    ProviderSupportSync.apply(context, network, db, account, saved)
                }.getOrNull()
                supportMessage = support?.message
                if (support?.changed == true) pull(context, network, db, account, saved)
            }
            // Incoming changes and health requests wait while something is playing; the playback
            // message below reports this.
            if (!playing(supportTop)) apply(context, db, account, saved)
            // Request reachability checks for every provider that is not deleted.
            if (!playing(supportTop)) {
                documents(db, account, saved)
                    .filter { CloudRules.isProviderKind(it.first.kind) && !it.second.optBoolean("deleted") }
                    .forEach { ProviderHealth.requested(context, it.second.getJSONObject("value")) }
            }
            // With no pending rows the follow-up jobs are cancelled.
            val pending = db.rows(account, dirtyOnly = true).size
            if (pending == 0) CloudJobs.cancel(context)
            // Wall-clock time stored as the account's last sync.
            val synced = System.currentTimeMillis()
            prefs(context).edit().putLong("last.$account", synced).apply()
            val activeProfile = ProfileStore.activeId(context)
            val values = documents(db, account, saved).filter {
                !it.second.optBoolean("deleted") && ProfileRules.belongs(it.second.optJSONObject("value"), activeProfile)
            }
            // Counts visible documents for the active profile that carry one or more alternatives.
            val profileConflicts = values.count {
                it.second.optJSONArray("alternatives")?.length() ?: 0 > 0
            }
            val currentProvider = CredentialStore(context).load()
            // Linked when no provider is stored or its identity resolves to a cloud provider id.
            val providerLinked = currentProvider == null ||
                providerId(context, db, account, saved, SeriesHistory.identity(currentProvider)) != null
            // The first matching case wins: support result, guide warning, unlinked provider,
            // playback, then the pending count.
            val message = when {
                supportMessage != null -> supportMessage
                guideWarning -> "Some guide settings could not sync and are kept locally. Check the guide layout size."
                currentProvider != null && !providerLinked -> "Settings synced. Watch history is local only: select Add This TV's Provider to Cloud to link Continue Watching across your devices."
                playing(top.get()) -> "Changes synced; incoming progress will be applied after playback."
                pending == 0 -> "Cloud data is current."
                else -> "$pending encrypted changes are queued."
            }
            publish(ViewState(true, message, fingerprint, synced, pending,
                status.optBoolean("backupsAvailable"), true,
                conflicts = profileConflicts,
                accessMode = accessMode))
        }
        // Both flags are cleared before the post, so changes made afterwards trigger the next
        // pass's refresh.
        if (uiChanged) {
            val reloadProfile = providerChanged
            uiChanged = false
            providerChanged = false
            main.post {
                // Checked again on the main thread, since the activity may have finished or
                // started playback by then.
                val activity = top.get()?.takeIf {
                    !it.isFinishing && !it.isDestroyed && !playing(it)
                } ?: return@post
                when {
                    // A provider change recreates the screen; other screens
                    // refresh their cloud data in place.
                    reloadProfile && activity !is CloudSettingsActivity -> activity.recreate()
                    activity is MainActivity -> activity.cloudDataChanged()
                    activity is MobileActivity -> activity.cloudDataChanged()
                    activity is MobileBrowseActivity -> activity.cloudDataChanged()
                    activity is MobileLibraryActivity -> activity.cloudDataChanged()
                    activity is ViewingHistoryActivity -> activity.cloudDataChanged()
                    activity is CatalogActivity -> activity.cloudDataChanged()
                    activity is SeriesActivity -> activity.cloudDataChanged()
                }
            }
        }
    }

    /*
     * Runs cloud account work on one background thread and posts results back to the main thread.
     * providerHelp dispatches provider support actions by name. unlockWithPassword turns a cloud
     * password into a stored master key, then starts a sync cycle. pull downloads encrypted records
     * page by page and merges them with local edits, checking each one through decode. Because the
     * single worker runs jobs one at a time, a pull, an apply and an unlock never overlap, and the
     * account, cursor and network timestamps are only changed from that thread.
     */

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
                    // remote copy. A dirty row gets a fresh random mutation; otherwise the
                    // mutation is left empty.
                    val dirty = CloudRules.canonical(merged) != CloudRules.canonical(remoteDoc)
                    db.put(account, remote.copy(cipher = CloudCrypto.seal(key(saved), merged, CloudCrypto.aad(account, saved.getString("keyId"), remote.id)), mutation = if (dirty) UUID.randomUUID().toString() else "", dirty = dirty))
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

    /*
     * Keeps provider settings and preferences in a per-account local table of encrypted rows and
     * pushes pending rows to the cloud "records" endpoint. The public entry points run their work
     * through enqueue, which supplies the database, the account and the saved key data. Each builds a
     * provider JSON value, and put seals that value with a logical clock into a pending row. flush
     * then sends pending rows in batches, acknowledges them and pulls the latest state. providerId
     * ties local providers and health results to cloud records by identity hash, and the applying flag
     * makes the local-edit callbacks return early.
     */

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
            val rows = db.rows(account, dirtyOnly = true).take(10)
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
                dirty = true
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

    /*
     * Queues cloud-sync changes for the signed-in account and runs them one at a time on a single
     * background thread. Each public method builds a record identity of the form kind:scope:id and
     * hands `enqueue` a lambda. `enqueue` checks the account, its configuration and its saved secrets,
     * opens a `CloudDatabase`, runs the lambda, and then schedules pending cloud jobs when backup
     * applies. The shared `applying` flag drops automatic changes while it is set, and failures are
     * reported through `state` rather than thrown.
     */

    /**
     * Reads the account id on the caller's thread before queuing. If that lookup is empty or
     * throws, the change is dropped, and `manual` is the only way past the `applying` check.
     */
    private fun enqueue(context: Context, manual: Boolean = false, action: (CloudDatabase, String, JSONObject) -> Unit) {
        if (applying && !manual) return
        app = context.applicationContext
        val expectedAccount = runCatching {
            membership(context).optString("accountId")
        }.getOrDefault("")
        if (expectedAccount.isEmpty()) return
        worker.execute {
            runCatching {
                // The account may have changed between queuing and running on the worker.
                val account = membership(context).optString("accountId")
                // If the change was queued under account A and the active account is now B, the
                // action is skipped without writing anything.
                if (expectedAccount != account) return@runCatching
                // Only accounts marked `configured.<account>` in prefs are synced.
                if (account.isEmpty() || !prefs(context).getBoolean("configured.$account", false)) return@runCatching
                val saved = secrets(context, account)
                // If the saved secrets have no "master" entry, the run ends before the action is
                // called.
                if (!saved.has("master")) return@runCatching
                // `use` closes the database even when the action throws.
                CloudDatabase(context).use { database ->
                    action(database, account, saved)
                    // Pending jobs are scheduled only when sync is enabled for the account, the
                    // membership allows cloud backup, and `rows(account, true)` is non-empty.
                    if (enabled(context, account) &&
                        Membership.allows(context, PremiumFeature.CLOUD_BACKUP) && database.rows(account, true).isNotEmpty()
                    ) CloudJobs.pending(context)
                }
            }.onFailure {
                // Any exception in the queued run, including one from the action, ends here. It is
                // reported as a message in `state` and not rethrown.
                val message = "A change could not be queued. Local data is still available."
                publish(state.copy(message = message))
            }
        }
    }
    /**
     * Runs on the worker, so it executes after every change already queued. It requires the
     * profile owner to be unchanged and no recording or mirror session to be active.
     */
    fun activateProfile(context: Context, id: String, owner: String, done: (Boolean) -> Unit) {
        worker.execute {
            val completed = runCatching {
                check(ProfileStore.owner(context) == owner)
                check(LiveDvr.recordingId() == null && MirrorSession.active == null)
                CloudProviderArchive.switchProfile(context, id)
            }
            main.post {
                // The owner is read again on the main thread. If it changed after the worker
                // finished, `done` gets false even though the switch succeeded.
                done(completed.isSuccess && ProfileStore.owner(context) == owner)
                if (completed.isSuccess) request(context, true)
            }
        }
    }
    fun profilesChanged(context: Context) {
        // Passed as manual, so profile changes are queued even while `applying` is set.
        enqueue(context, true) { database, account, saved -> seedProfiles(context, database, account, saved) }
        request(context, true)
    }
    private fun seedProfiles(context: Context, database: CloudDatabase, account: String, saved: JSONObject) {
        val store = ProfileStore(context, account)
        val changed = store.dirty()
        store.all().forEach { profile ->
            val identity = "profile:${profile.id}"
            // A profile is skipped only when it is not in the dirty set and its record already
            // exists. A new profile or a dirty profile is always written.
            if (!changed.contains(profile.id) &&
                database.find(account, CloudCrypto.recordId(key(saved), identity)) != null
            ) return@forEach
            val value = ProfileRules.json(profile)
            put(database, account, saved, "profile", identity, value, false)
        }
        // Reached only if every `put` above returned normally.
        store.queued(changed)
    }
    /**
     * The `profile` default is evaluated on the caller's thread at call time, not on the worker.
     * For example, kind "movie" and id "42" give the identity "movie:<scope>:42".
     */
    fun progress(context: Context, providerHash: String, kind: String, id: String, value: JSONObject,
                 profile: String = ProfileStore.activeId(context)) = enqueue(context) { database, account, saved ->
        val providerId = providerId(context, database, account, saved, providerHash) ?: return@enqueue
        val providerScope = ProfileRules.providerScope(providerId, profile)
        val identity = "$kind:$providerScope:$id"
        val body = ProfileRules.decorate(value, providerId, profile)
        put(database, account, saved, kind, identity, body, false)
    }
    /**
     * Works only on a movie record that already exists. It decodes the stored value and writes it
     * back with the final flag set to true, which other callers pass as `!present`.
     */
    fun removeProgress(context: Context, providerHash: String, contentId: String,
                       profile: String = ProfileStore.activeId(context)) = enqueue(context) { database, account, saved ->
        val providerId = providerId(context, database, account, saved, providerHash) ?: return@enqueue
        val providerScope = ProfileRules.providerScope(providerId, profile)
        val identity = "movie:$providerScope:$contentId"
        val id = CloudCrypto.recordId(key(saved), identity)
        // No stored row means there is nothing to remove, so the lambda returns.
        val row = database.find(account, id) ?: return@enqueue
        val value = decode(saved, account, row).getJSONObject("value")
        put(database, account, saved, "movie", identity, value, true)
    }
    /**
     * Queued as manual. Episodes are kept but marked hidden, while every other removable kind is
     * written with the final flag true.
     */
    fun removeContinueWatching(context: Context, providerHash: String, movies: Set<String> = emptySet(),
                               series: Set<String> = emptySet(), all: Boolean = false,
                               profile: String = ProfileStore.activeId(context)) {
        enqueue(context, true) { database, account, saved ->
            val providerId = providerId(context, database, account, saved, providerHash) ?: return@enqueue
            val providerScope = ProfileRules.providerScope(providerId, profile)
            documents(database, account, saved).forEach { (row, document) ->
                if (!CloudHistoryRules.removable(row.kind, document, providerScope, movies, series, all)) return@forEach
                // Copies the value through its string form, so changes are made to a new object
                // rather than to the decoded document.
                val value = JSONObject(document.getJSONObject("value").toString())
                if (row.kind == "episode") value.put("hidden", true)
                put(database, account, saved, row.kind, document.getString("identity"), value, row.kind != "episode")
            }
        }
    }
    fun savedList(context: Context, providerHash: String, series: SeriesSummary, present: Boolean,
                  profile: String = ProfileStore.activeId(context)) = enqueue(context) { database, account, saved ->
        val providerId = providerId(context, database, account, saved, providerHash) ?: return@enqueue
        val providerScope = ProfileRules.providerScope(providerId, profile)
        val value = JSONObject().put("series", series.id).put("series_name", series.name).put("image", series.image)
        // `present` false gives a final flag of true for this list record.
        put(database, account, saved, "list", "list:$providerScope:${series.id}", ProfileRules.decorate(value, providerId, profile), !present)
    }
    fun recentChannel(context: Context, channel: LiveChannel, variants: JSONArray,
                      profile: String = ProfileStore.activeId(context)) {
        // Returns before loading credentials while `applying` is set, even though `enqueue` would
        // also drop the call.
        if (applying) return
        // Missing credentials, or an exception while loading them, returns without queuing
        // anything.
        val providerHash = runCatching { CredentialStore(context).load()?.let { SeriesHistory.identity(it) } }
            .getOrNull() ?: return
        enqueue(context) { database, account, saved ->
            val providerId = providerId(context, database, account, saved, providerHash) ?: return@enqueue
            val providerScope = ProfileRules.providerScope(providerId, profile)
            val value = JSONObject().put("id", channel.id).put("name", channel.name).put("category", channel.categoryId)
                .put("variants", variants)
            put(database, account, saved, "recent", "recent:$providerScope:${channel.id}", ProfileRules.decorate(value, providerId, profile), false)
        }
    }
    fun favourite(context: Context, providerHash: String, channel: LogicalChannel, present: Boolean,
                  profile: String = ProfileStore.activeId(context)) = enqueue(context) { database, account, saved ->
        val providerId = providerId(context, database, account, saved, providerHash) ?: return@enqueue
        val providerScope = ProfileRules.providerScope(providerId, profile)
        // The record is keyed by the first variant's id. An empty variant list throws inside the
        // queued run and surfaces as the failure message.
        put(database, account, saved, "favourite", "favourite:$providerScope:${channel.variants.first().id}",
            ProfileRules.decorate(ChannelFavourites.json(channel), providerId, profile), !present)
    }
    /**
     * Copies locally stored history into the cloud database once for each account and provider
     * scope.
     */
    private fun seedHistory(context: Context, database: CloudDatabase, account: String, saved: JSONObject) {
        val providerHash = CredentialStore(context).load()?.let { SeriesHistory.identity(it) } ?: return
        val providerId = providerId(context, database, account, saved, providerHash) ?: return
        val profile = ProfileStore.activeId(context)
        val providerScope = ProfileRules.providerScope(providerId, profile)
        // Local history is seeded only once per account and provider scope.
        val marker = "seeded.$account.$providerScope"
        if (prefs(context).getBoolean(marker, false)) return
        val movie = context.getSharedPreferences(ProfileRules.file("movie-history", profile), Context.MODE_PRIVATE)
        // Local history is copied only when it was saved for the same provider hash.
        if (movie.getString("account", "") == providerHash) {
            val progress = JSONArray(movie.getString("progress", "[]"))
            // At most 30 movie entries, 30 episodes and 100 list entries are seeded. For example,
            // 45 stored movies give indices 0 to 29.
            for (index in 0 until minOf(30, progress.length())) {
                val value = progress.getJSONObject(index)
                seedHistorySeed(providerScope, profile, providerId, saved, database, account, "movie", value.getString("id"), value)
            }
        }
        val series = context.getSharedPreferences(ProfileRules.file("series-history", profile), Context.MODE_PRIVATE)
        if (series.getString("account", "") == providerHash) {
            val progress = JSONArray(series.getString("progress", "[]"))
            for (index in 0 until minOf(30, progress.length())) {
                val value = progress.getJSONObject(index)
                seedHistorySeed(providerScope, profile, providerId, saved, database, account, "episode", value.getString("episode"), value)
            }
            val list = JSONArray(series.getString("list", "[]"))
            for (index in 0 until minOf(100, list.length())) {
                val value = list.getJSONObject(index)
                seedHistorySeed(providerScope, profile, providerId, saved, database, account, "list", value.getString("series"), value)
            }
        }
        ChannelFavourites.list(context, providerHash, profile).forEach { channel ->
            seedHistorySeed(providerScope, profile, providerId, saved, database, account, "favourite", channel.variants.first().id,
                ChannelFavourites.json(channel))
        }
        // The marker is written synchronously and only after every seed call returns. If anything
        // throws earlier, seeding runs again next time.
        prefs(context).edit().putBoolean(marker, true).commit()
    }

    /*
     * Moves local launcher state into an encrypted per-account CloudDatabase: pre-sync history, guide
     * configuration, settings and the provider library selection. It also applies the cloud library
     * back to the local options. Records are addressed by CloudCrypto.recordId, built from the account
     * key and an identity string. Prefs markers hold the last uploaded canonical value per account, so
     * unchanged values are skipped. The applying flag silences the change hooks, and database reads
     * for the UI run on the single worker, with results posted to the main looper.
     */

    // Stores one history entry from before cloud sync; an existing movie or episode record is
    // merged with it instead of being overwritten.
    private fun seedHistorySeed(provider: String, profile: String, actual: String, saved: JSONObject, db: CloudDatabase, account: String, kind: String, contentId: String, value: JSONObject) {
        // For example, kind "movie", provider "p1" and content "42" give "movie:p1:42".
        val identity = "$kind:$provider:$contentId"
        value.put("provider", provider).put("profile_id", profile).put("provider_ref", actual)
        val id = CloudCrypto.recordId(key(saved), identity)
        val old = db.find(account, id)
        if (old == null) {
            put(db, account, saved, kind, identity, value)
        } else if (kind in listOf("movie", "episode")) {
            val remote = decode(saved, account, old)
            // The local value is wrapped in a document envelope with clock counter 0 and actor
            // "before-cloud".
            val local = JSONObject().put("v", 1).put("identity", identity)
                .put("clock", JSONObject().put("n", 0).put("actor", "before-cloud")).put("value", value)
            val merged = CloudRules.merge(local, remote, true)
            // The record is rewritten only when the merge changed it; the new random mutation and
            // dirty flag mark it for upload.
            if (CloudRules.canonical(merged) != CloudRules.canonical(remote)) {
                val encrypted = CloudCrypto.seal(key(saved), merged, CloudCrypto.aad(account, saved.getString("keyId"), id))
                db.put(account, old.copy(cipher = encrypted, mutation = UUID.randomUUID().toString(), dirty = true))
            }
        }
    }

    fun conflictChoices(context: Context, callback: (List<Pair<String, () -> Unit>>) -> Unit) {
        // Profile and owner are read first so the result can be thrown away if either changes
        // meanwhile; any failure inside runCatching leaves out empty.
        worker.execute { val out = ArrayList<Pair<String, () -> Unit>>(); val profile = ProfileStore.activeId(context); val owner = ProfileStore.owner(context); runCatching {
            // check throws when the membership account is not the profile owner, which ends with
            // no choices.
            val account = membership(context).getString("accountId"); check(account == owner)
            val saved = secrets(context, account)
            CloudDatabase(context).use { db ->
                documents(db, account, saved).filter { !it.second.optBoolean("deleted") && ProfileRules.belongs(it.second.optJSONObject("value"), profile) }.forEach { (row, doc) ->
                    val alternatives = doc.optJSONArray("alternatives") ?: return@forEach
                    // The current value and each alternative each become one choice.
                    listOf(doc.getJSONObject("value")).plus((0 until alternatives.length()).map { alternatives.getJSONObject(it).getJSONObject("value") }).forEach { value ->
                        val label = value.optString("title", value.optString("name", "Resume point")) + " \u00b7 " + value.optLong("position").div(1000).let { "${it / 60}m ${it % 60}s" }
                        out += label to {
                            // The choice only applies while the same profile and account are still active.
                            if (ProfileStore.activeId(context) == profile && ProfileStore.owner(context) == account) {
                                // The queued job checks the account again, since it may have
                                // changed before the job runs.
                                enqueue(context) { db, id, s -> if (id == account) put(db, id, s, row.kind, doc.getString("identity"), value) }
                                request(context)
                            }
                        }
                    }
                }
            }
        }; main.post { callback(if (ProfileStore.activeId(context) == profile && ProfileStore.owner(context) == owner) out.take(30) else emptyList()) } }
    }

    /**
     * Runs the capture in before-pull mode, so only changed values are uploaded.
     */
    fun guideChanged(context: Context) { if (!applying) enqueue(context) { db, account, saved -> captureGuide(context, db, account, saved, true) }.also { request(context, false) } }

    // Before a pull only changed guide values are uploaded; afterwards missing records are created too.
    private fun captureGuide(context: Context, db: CloudDatabase, account: String, saved: JSONObject, beforePull: Boolean) {
        for (value in GuideSyncSettings.capture(context) { guideWarning = true; guideBlocked.add(it) }) {
            val identity = GuideConfigurationRules.identity(value.getString("profile"), value.getString("file"), value.getString("key"))
            val marker = "guide.$account.$identity"
            val canonical = GuideConfigurationRules.marker(value)
            val previous = prefs(context).getString(marker, null)
            val exists = db.find(account, CloudCrypto.recordId(key(saved), identity)) != null
            // A value with no marker is uploaded only after a pull and only when its record is
            // missing; the marker is stored only after the put.
            if (previous != null && previous != canonical || !beforePull && !exists) {
                put(db, account, saved, "configuration", identity, value)
                prefs(context).edit().putString(marker, canonical).apply()
            }
        }
    }

    private fun captureSettings(context: Context, db: CloudDatabase, account: String, saved: JSONObject) {
        val settings = context.getSharedPreferences("minerix_settings", Context.MODE_PRIVATE)
        // Only entries that CloudRules.settingsValue accepts are captured.
        for ((name, value) in settings.all) {
            if (CloudRules.settingsValue(name, value)) captureSetting(context, db, account, saved, name, value!!)
        }
        // The subtitle language lives in separate prefs and defaults to "en".
        val language = context.getSharedPreferences("subtitle_options", Context.MODE_PRIVATE).getString("language", "en") ?: ""
        captureSetting(context, db, account, saved, "subtitle_language", language)
    }

    fun libraryEdited(context: Context) {
        if (applying) return
        val account = ProviderLibraryOptions.owner(context)
        if (account.isEmpty()) return
        // commit writes the dirty flag synchronously, so it is on disk before the flush runs.
        prefs(context).edit().putBoolean("library.dirty.$account", true).commit()
        app = context.applicationContext
        // Each edit restarts the one-second timer, so a burst of edits leads to a single request.
        main.removeCallbacks(flushSoon)
        main.postDelayed(flushSoon, 1000L)
    }

    private fun captureLibrary(context: Context, db: CloudDatabase, account: String, saved: JSONObject) {
        val providers = providerDocuments(db, account, saved).filterNot { it.second.optBoolean("deleted") }
        // Maps each provider's series identity to its cloud record id.
        val ids = providers.associate { val value = it.second.getJSONObject("value"); SeriesHistory.identity(provider(value)) to value.getString("id") }
        val options = ProviderLibraryOptions(context)
        val value = ProviderLibrarySync.capture(options.combined, options.selected(), ids) ?: return
        // An empty selection is uploaded only when local edits are marked dirty.
        if (value.getJSONArray("providers").length() == 0 && !prefs(context).getBoolean("library.dirty.$account", false)) return
        val record = db.find(account, CloudCrypto.recordId(key(saved), "library:providers"))
        // An existing cloud library is overwritten only by dirty local edits.
        if (record != null && !prefs(context).getBoolean("library.dirty.$account", false)) return
        put(db, account, saved, "library", "library:providers", value)
        // The dirty flag is cleared only after the record has been written.
        prefs(context).edit().putBoolean("library.dirty.$account", false).commit()
    }

    private fun applyLibrary(context: Context, account: String, docs: List<Pair<CloudDatabase.Row, JSONObject>>, visible: Set<String>, localPlaylists: Set<String>) {
        // Local edits that have not been uploaded yet win over the cloud library.
        if (prefs(context).getBoolean("library.dirty.$account", false)) return
        val value = docs.firstOrNull { it.first.kind == "library" && !it.second.optBoolean("deleted") }?.second?.getJSONObject("value") ?: return
        val keys = docs.filter { CloudRules.isProviderKind(it.first.kind) && !it.second.optBoolean("deleted") }
            .associate { val p = it.second.getJSONObject("value"); p.getString("id") to SeriesHistory.identity(provider(p)) }
        val options = ProviderLibraryOptions(context)
        val selected = ProviderLibrarySync.selected(value, keys, visible)
        // For example, cloud [a, b] plus local c gives [a, b, c], but only if c is a local
        // playlist and not a cloud provider; duplicates are dropped and at most 8 are kept.
        val next = (selected + options.selected().filter { it in localPlaylists && it !in keys.values }).distinct().take(8)
        // Combined mode needs at least one selected playlist.
        val combined = value.getBoolean("combined") && next.isNotEmpty()
        // Compared as sets, so a change of order alone does not count.
        if (options.selected().toSet() != next.toSet() || options.combined != combined) {
            options.selected(next)
            options.combined = combined
            uiChanged = true
            providerChanged = true
        }
    }

    private fun captureSetting(context: Context, db: CloudDatabase, account: String, saved: JSONObject, name: String, value: Any) {
        val marker = "captured.$account.$name"
        val canonical = CloudRules.canonical(value)
        // A value equal to the stored marker was already captured.
        if (prefs(context).getString(marker, null) == canonical) return
        val existing = db.find(account, CloudCrypto.recordId(key(saved), "preferences:$name"))
        // The first time a name is seen while a cloud record exists, only the marker is saved, so
        // the cloud value is not overwritten.
        if (prefs(context).contains(marker) || existing == null) put(db, account, saved, "preferences", "preferences:$name", value)
        prefs(context).edit().putString(marker, canonical).apply()
    }

    /*
     * Applies one account's synced documents to on-device state in a fixed order. It first applies
     * provider removals and the library selection, then picks a remote current provider and may
     * replace the stored credentials. Next it copies guide configuration and preferences into shared
     * preferences. Finally, if the active profile has not changed, it writes live, favourite, movie,
     * episode, list and other-provider histories scoped to the active provider. The code here only
     * ever sets providerChanged and uiChanged to true. applying stays true while credentials and
     * settings are rewritten, and the finally block always clears it.
     */

    private fun apply(context: Context, db: CloudDatabase, account: String, saved: JSONObject) {
        val docs = documents(db, account, saved)
        val removals = ProviderRemovalStore(context, account)
        // Removal records come only from provider-kind documents and are stored before any
        // removals.visible check below, so every later visibility test already reflects them.
        removals.remote(ProviderRemovalRules.removed(docs.filter { CloudRules.isProviderKind(it.first.kind) }
            .map { it.second }))
        val options = ProviderLibraryOptions(context)
        val current = CredentialStore(context).load()
        // The current provider is detached only when it is no longer visible and neither a DVR
        // recording nor a mirror session is running; its identity is then excluded from the
        // library options.
        if (current != null && !removals.visible(current) &&
            LiveDvr.recordingId() == null && MirrorSession.active == null) {
            CredentialStore(context).detachPreservingHistory()
            options.exclude(SeriesHistory.identity(current))
            providerChanged = true
            uiChanged = true
        }
        // Every provider the device knows of: synced provider documents (deleted ones too),
        // archived providers and the current credentials; those not visible become hidden library
        // keys.
        val local = docs.filter { CloudRules.isProviderKind(it.first.kind) }
            .map { provider(it.second.getJSONObject("value")) } +
            CloudProviderArchive.providers(context) + listOfNotNull(current)
        val hidden = local.filterNot { removals.visible(it) }.map { SeriesHistory.identity(it) }.toSet()
        val available = providerEntries(context)
        val availableKeys = available.map { it.key }.toSet()
        val selectedKeys = options.selected()
        // The selection is rewritten only when it actually contains a hidden key, so an unchanged
        // selection causes no write.
        if (selectedKeys.any { it in hidden }) options.selected(selectedKeys.filterNot { it in hidden })
        if (options.pinned in hidden) options.pinned = ""
        applyLibrary(
            context, account, docs, availableKeys,
            available.filter { it.provider.isM3u }.map { it.key }.toSet()
        )
        // Sorting makes the marker independent of order, e.g. keys b and a give "a|b" either way,
        // so only a change in the set of available keys raises the flags.
        val marker = availableKeys.sorted().joinToString("|")
        if (prefs(context).getString("providers.$account", null) != marker) {
            prefs(context).edit().putString("providers.$account", marker).apply()
            uiChanged = true
            providerChanged = true
        }
        val profiles = docs.filter { it.first.kind == "profile" && !it.second.optBoolean("deleted") }
            .map { ProfileRules.parse(it.second.getJSONObject("value")) }
        if (ProfileStore(context, account).incoming(profiles)) {
            uiChanged = true
            providerChanged = true
        }
        val profileId = ProfileStore.activeId(context)
        // Credentials are reloaded because the detach above may have cleared them.
        CredentialStore(context).load()?.let { CloudProviderArchive.prepareHistory(context, it, profileId) }
        // The default provider document is found by identity without a deleted check; its value is
        // an id compared against each provider document's value.id.
        val defaultProvider = docs.firstOrNull {
            it.second.optString("identity") == "preferences:default_provider"
        }?.second?.optString("value")
        val pinned = ProviderLibraryOptions(context).pinned
        val selected = CredentialStore(context).load()
        // A pinned provider wins; without a pin, the synced default provider is used.
        val remoteCurrent = docs.firstOrNull { (row, doc) ->
            CloudRules.isProviderKind(row.kind) && !doc.optBoolean("deleted") &&
                removals.visible(provider(doc.getJSONObject("value"))) && when {
                pinned.isEmpty() -> doc.getJSONObject("value").optString("id") == defaultProvider
                else -> runCatching {
                    val document = provider(doc.getJSONObject("value"))
                    SeriesHistory.identity(document) == pinned ||
                        (selected != null && SeriesHistory.identity(selected) == pinned &&
                            CloudRules.providerIdentity(selected) ==
                            CloudRules.providerIdentity(document))
                }.getOrDefault(false)
            }
        }?.second?.getJSONObject("value")
        applying = true
        try {
            val currentProvider = CredentialStore(context).load()
            // Adoption is skipped during a recording. It is also skipped when the document carries
            // a healthRequest, its connection state is not "online" and its fingerprint differs
            // from the current provider's.
            if (remoteCurrent != null && LiveDvr.recordingId() == null &&
                !(remoteCurrent.has("healthRequest") &&
                    remoteCurrent.optJSONObject("connection")?.optString("state") != "online" &&
                    currentProvider?.let(ProviderHealthRules::fingerprint) !=
                    ProviderHealthRules.fingerprint(provider(remoteCurrent)))) {
                val provider = provider(remoteCurrent)
                // Credentials are rewritten only when identity, password or format differ; an
                // identical remote provider causes no write or flag change.
                if (currentProvider == null ||
                    CloudRules.providerIdentity(currentProvider) !=
                    CloudRules.providerIdentity(provider) ||
                    currentProvider.password != provider.password ||
                    currentProvider.format != provider.format) {
                    // The outgoing provider is archived before being overwritten so its history
                    // can be restored later.
                    currentProvider?.let { CloudProviderArchive.save(context, it) }
                    // For the same identity, the local server and username are kept and the remote
                    // password, allowHttp and format are taken; otherwise the remote provider is
                    // used whole.
                    val effective = currentProvider?.takeIf {
                        CloudRules.providerIdentity(it) == CloudRules.providerIdentity(provider)
                    }?.let {
                        Provider(it.server, it.username, provider.password, provider.allowHttp,
                            provider.format)
                    } ?: provider
                    CredentialStore(context).save(effective)
                    CloudProviderArchive.restore(context, effective)
                    uiChanged = true
                    providerChanged = true
                }
            }
            val activeProvider = CredentialStore(context).load()
            // Profile-scoped id of the active provider, matched against each history document's
            // "provider" field; null when there are no credentials or no id, which skips the whole
            // history block.
            val active = activeProvider?.let { providerId(context, db, account, saved, SeriesHistory.identity(it)) }
                ?.let { ProfileRules.providerScope(it, profileId) }
            docs.forEach { (row, doc) ->
                if (row.kind == "configuration" && !doc.optBoolean("deleted") &&
                    doc.getString("identity") !in guideBlocked) {
                    val value = doc.getJSONObject("value")
                    if (GuideSyncSettings.apply(context, value, guideBlocked)) uiChanged = true
                    // The marker is stored for every non-blocked configuration whether or not
                    // apply reported a change.
                    prefs(context).edit().putString(
                        "guide.$account.${doc.getString("identity")}",
                        GuideConfigurationRules.marker(value)
                    ).apply()
                }
            }
            // All plain settings are buffered in one editor and written once after the loop.
            val applied = context.getSharedPreferences("minerix_settings", 0).edit()
            docs.forEach { (row, doc) ->
                if (row.kind == "preferences" && !doc.optBoolean("deleted")) {
                    val name = doc.getString("identity").removePrefix("preferences:")
                    val value = doc.opt("value")
                    if (!CloudRules.settingsValue(name, value)) return@forEach
                    // default_provider was already consumed when choosing the remote provider, so
                    // it is neither stored nor captured.
                    if (name == "default_provider") return@forEach
                    if (name == "subtitle_language") {
                        context.getSharedPreferences("subtitle_options", 0).edit()
                            .putString("language", value as String).apply()
                    } else {
                        // Numbers, whole by now, are stored with toInt; values of other types
                        // are not stored but are still captured below.
                        when (value) {
                            is Boolean -> applied.putBoolean(name, value)
                            is Number -> applied.putInt(name, value.toInt())
                            is String -> applied.putString(name, value)
                        }
                    }
                    // Records the canonical synced value per account and setting name.
                    prefs(context).edit()
                        .putString("captured.$account.$name", CloudRules.canonical(value)).apply()
                }
            }
            applied.apply()
            // History is written only if the active profile id still equals the one read before
            // guide and preference settings were applied.
            if (active != null && ProfileStore.activeId(context) == profileId) {
            val scopedProvider = activeProvider
            MovieHistory.select(context, scopedProvider, profileId)
            SeriesHistory.select(context, scopedProvider, profileId)
            // The newest non-deleted recent document for the active provider, ranked by tag.
            val liveRecent = docs
                .filter { it.first.kind == "recent" && !it.second.optBoolean("deleted") &&
                    it.second.getJSONObject("value").optString("provider") == active }
                .maxByOrNull { CloudRules.tag(it.second) }?.second?.getJSONObject("value")
            if (liveRecent != null) {
                val variants = liveRecent.optJSONArray("variants") ?: JSONArray()
                // Only numeric channel ids are remembered. The name is cut to 300 characters and
                // only the first 32 variants are read, so 40 variants yield at most 32.
                // Non-numeric variant ids are then dropped.
                if (liveRecent.optString("id").matches(Regex("[0-9]+"))) SettingsStore(context, profileId).remember(
                    LiveChannel(
                        liveRecent.getString("id"),
                        liveRecent.optString("name").take(300),
                        liveRecent.optString("category")
                    ),
                    (0 until minOf(32, variants.length())).map {
                        variants.getJSONObject(it)
                    }.map {
                        ChannelVariant(
                            it.getString("id"),
                            it.optString("label"),
                            it.optString("category"),
                            it.optString("provider").takeIf {
                                // A variant's provider is kept only if it is 64 lowercase hex
                                // characters, otherwise empty.
                                identity -> identity.matches(Regex("[a-f0-9]{64}"))
                            }.orEmpty()
                        )
                    }.filter { it.id.matches(Regex("[0-9]+")) }
                )
            }
            // Deleted favourite documents are counted here, so documents that are all deleted
            // still replace the favourites with an empty list; at most 200 remain after deleted
            // ones are removed.
            val favouriteDocs = docs.filter {
                it.first.kind == "favourite" &&
                    it.second.getJSONObject("value").optString("provider") == active
            }
            if (favouriteDocs.isNotEmpty()) ChannelFavourites.replace(
                context,
                SeriesHistory.identity(scopedProvider!!),
                favouriteDocs.filterNot { it.second.optBoolean("deleted") }
                    .take(200)
                    .map { ChannelFavourites.parse(it.second.getJSONObject("value")) },
                profileId
            )
            // The 30 newest live movie entries by tag; the write below runs whenever any movie
            // document for this provider exists, so all-deleted ones write an empty array.
            val movies = docs.filter {
                it.first.kind == "movie" && !it.second.optBoolean("deleted") &&
                    it.second.getJSONObject("value").optString("provider") == active
            }.sortedByDescending { CloudRules.tag(it.second) }
                .take(30)
            if (docs.any { it.first.kind == "movie" &&
                    it.second.getJSONObject("value").optString("provider") == active })
                    writeHistory(context, "movie-history", "progress",
                        JSONArray(movies.map { it.second.getJSONObject("value") }), profileId)
            // Up to 500 completed episode ids are merged into the stored set, then the result is
            // cut to the last 500 in set iteration order; commit writes synchronously.
            docs.filter { it.first.kind == "episode" && !it.second.optBoolean("deleted") &&
                it.second.getJSONObject("value").optString("provider") == active &&
                    it.second.getJSONObject("value").optBoolean("complete") }
                    .map { it.second.getJSONObject("value").getString("episode") }.take(500)
                    .toSet().takeIf { it.isNotEmpty() }?.let {
                val p = context.getSharedPreferences(
                    ProfileRules.file("series-history", profileId), 0
                )
                p.edit().putStringSet(
                    "completed", ((p.getStringSet("completed", emptySet()) ?: emptySet()) + it)
                        .toList().takeLast(500).toSet()
                ).commit()
            }
            // A null result from the episode rules leaves series progress untouched.
            CloudHistoryRules.episodes(docs.map { it.second }, active)?.let {
                writeHistory(context, "series-history", "progress", it, profileId)
            }
            // Same pattern as movies: at most 100 live lists, written whenever any list document
            // for this provider exists.
            val lists = docs.filter { it.first.kind == "list" && !it.second.optBoolean("deleted") &&
                it.second.getJSONObject("value").optString("provider") == active }.take(100)
            if (docs.any { it.first.kind == "list" && it.second.getJSONObject("value")
                    .optString("provider") == active })
                writeHistory(context, "series-history", "list", JSONArray(lists.map {
                    it.second.getJSONObject("value") }), profileId)
            }
            val activeIdentity = activeProvider?.let(SeriesHistory::identity)
            // Maps each other available provider's identity to its profile-scoped id; the active
            // provider is excluded, and for duplicate identities the later document wins in toMap.
            val scopes = docs.filter { CloudRules.isProviderKind(it.first.kind) &&
                !it.second.optBoolean("deleted") }.mapNotNull { document ->
                val value = document.second.getJSONObject("value")
                SeriesHistory.identity(provider(value)).takeIf { it != activeIdentity && it in availableKeys }
                    ?.let { it to ProfileRules.providerScope(value.getString("id"), profileId) }
            }.toMap()
            if (CloudProviderArchive.syncHistories(context, scopes, docs.map { it.second }, profileId))
                uiChanged = true
        } finally {
            applying = false
        }
    }

    /*
     * Builds the list of saved stream providers by merging the local credential, the providers in the
     * cloud secret archive and the account's cloud database documents, then drops those removed
     * remotely or hidden. The public methods do their reads on single-thread executors and post
     * results to the main thread. Each result is checked against the account owner captured at call
     * time. availableProvidersWhen first reads on a separate reader thread and accepts that result
     * only if a snapshot of its inputs is unchanged; otherwise it reads again on the sync worker.
     */

    private fun writeHistory(
        context: Context,
        name: String,
        key: String,
        array: JSONArray,
        profile: String = ProfileStore.activeId(context)
    ) {
        // The preferences file is chosen per profile, with the active profile as the default.
        val p = context.getSharedPreferences(ProfileRules.file(name, profile), 0)
        val value = array.toString()
        // The "[]" default means writing an empty array over a missing key is skipped: "[]" equals
        // "[]", so nothing is committed and uiChanged stays as it was.
        if (p.getString(key, "[]") != value) {
            // commit() writes synchronously on the calling thread before the flag is raised.
            p.edit().putString(key, value).commit()
            uiChanged = true
        }
    }

    private fun providerEntries(
        context: Context,
        includeHidden: Boolean = false,
        readOnly: Boolean = false
    ): List<SavedProvider> {
        // Keyed by provider identity. LinkedHashMap keeps the first insertion position even when a
        // later source replaces the value.
        val entries = LinkedHashMap<String, SavedProvider>()
        val options = ProviderLibraryOptions(context)

        // Later sources only replace an entry with the same identity when asked to.
        fun add(p: Provider, name: String = "", replace: Boolean = false) {
            val hash = SeriesHistory.identity(p)
            if (replace || !entries.containsKey(hash)) {
                // A name longer than 60 characters is cut. A blank name falls back to the
                // provider's label, and options.name may still override it per key.
                entries[hash] = SavedProvider(
                    hash,
                    options.name(hash, name.take(60).ifBlank { ProviderLibraryRules.label(p) }),
                    p
                )
            }
        }

        // Added first, so among non-replacing sources the local credential wins any identity
        // clash.
        CredentialStore(context).load()?.let { add(it) }
        // A failure to load the secret store is treated the same as having no archive.
        val saved = runCatching { CloudSecretStore(context).load() }.getOrNull()
        (saved?.let { CloudProviderArchive.providers(it) } ?: emptyList()).forEach { add(it) }

        // An empty account id skips the database step, leaving the stored remote removals in
        // force.
        val account = membership(context).optString("accountId")
        // This locally stored list stands unless the database documents are read successfully.
        var remoteRemoved = ProviderRemovalStore(context, account).remote()
        if (account.isNotEmpty()) {
            // A database failure is swallowed, so the entries already gathered from local sources
            // are still returned.
            runCatching {
                // The database is read only when the saved secret belongs to this same account and
                // holds a master entry.
                if (saved != null && saved.optString("account") == account && saved.has("master")) {
                    CloudDatabase(context).use { db ->
                        val docs = providerDocuments(db, account, saved).map { it.second }
                        remoteRemoved = ProviderRemovalRules.removed(docs)
                        // The parallel reader passes readOnly so it never writes the removal store
                        // from its thread.
                        if (!readOnly) {
                            ProviderRemovalStore(context, account).remote(remoteRemoved)
                        }
                        for (doc in docs) {
                            if (!doc.optBoolean("deleted")) {
                                val value = doc.getJSONObject("value")
                                // Database entries replace earlier ones with the same identity, so
                                // cloud names and settings take precedence.
                                add(provider(value), value.optString("name"), true)
                            }
                        }
                    }
                }
            }
        }

        val removal = ProviderRemovalStore(context, account)
        return entries.values.filter {
            // Remote removals compare canonical provider keys; hidden entries compare identity
            // keys.
            !remoteRemoved.contains(ProviderRemovalRules.canonicalKey(it.provider)) &&
                (includeHidden || !removal.hidden().contains(it.key))
        }
    }

    fun hiddenProviders(context: Context, callback: (List<SavedProvider>) -> Unit) {
        // Captured before queuing, so the result can be matched to the account that asked for it.
        val owner = ProviderLibraryOptions.owner(context)
        worker.execute {
            val result = runCatching {
                providerEntries(context, includeHidden = true).filter {
                    ProviderRemovalStore(context, owner).hidden().contains(it.key)
                }
            }.getOrDefault(emptyList())
            main.post {
                // Drop the result if the account switched while it was being read.
                callback(if (owner == ProviderLibraryOptions.owner(context)) result else emptyList())
            }
        }
    }

    fun providerVisibility(
        context: Context,
        key: String,
        owner: String,
        visible: Boolean,
        callback: (String?) -> Unit
    ) {
        worker.execute {
            val result = runCatching {
                // These check messages are the only texts passed through to the callback below.
                check(owner == ProviderLibraryOptions.owner(context)) { "Account changed. Reopen Providers." }
                check(LiveDvr.recordingId() == null && MirrorSession.active == null && !playing(top.get())) {
                    "Finish playback, recording or Watch Together before removing a provider."
                }
                // Re-reads the full list, hidden entries included, so a key that has since
                // disappeared is rejected before anything changes.
                check(providerEntries(context, includeHidden = true).any { it.key == key }) {
                    "Provider is no longer available. Refresh Providers."
                }
                val store = ProviderRemovalStore(context, owner)
                if (visible) {
                    store.restore(key)
                } else {
                    val current = CredentialStore(context).load()
                    // Hiding the provider in current use detaches it first, keeping its history.
                    if (current?.let { SeriesHistory.identity(it) } == key) {
                        CredentialStore(context).detachPreservingHistory()
                    }
                    store.hide(key)
                    ProviderLibraryOptions(context).exclude(key)
                }
            }
            main.post {
                callback(
                    if (result.isSuccess) {
                        null
                    } else {
                        // Any other failure, or one with no message, becomes the generic text.
                        result.exceptionOrNull()?.message?.takeIf {
                            it in listOf(
                                "Account changed. Reopen Providers.",
                                "Finish playback, recording or Watch Together before removing a provider.",
                                "Provider is no longer available. Refresh Providers."
                            )
                        } ?: "Could not update provider visibility. Your history is unchanged."
                    }
                )
            }
        }
    }

    fun availableProviders(context: Context, callback: (List<SavedProvider>) -> Unit) {
        // With a condition that is always true, only the owner checks can drop the result.
        availableProvidersWhen(context, { true }, callback)
    }

    private fun providerReadScope(context: Context): ProviderReadScope {
        val owner = ProviderLibraryOptions.owner(context)
        // The full contents of these preference files are part of the snapshot, so any change to
        // them makes a parallel read untrusted.
        val names = listOf("provider_secure", "cloud_secure", "provider-library", "provider-removals")
        return ProviderReadScope(
            owner,
            CloudDatabase.providerVersion(owner),
            MembershipStore(context).catalogueDisplayScope(),
            names.map { context.getSharedPreferences(it, 0).all },
            applying
        )
    }

    fun availableProvidersWhen(
        context: Context,
        allowed: () -> Boolean,
        callback: (List<SavedProvider>) -> Unit
    ) {
        // Re-reads on the sync worker so the result cannot interleave with a cloud apply.
        fun serialFallback(owner: String, appContext: Context) {
            CataloguePerf.event("cloud.providers.serial_fallback")
            worker.execute {
                // Skips the read when the caller no longer wants it or the account switched while
                // queued.
                if (!allowed() || owner != ProviderLibraryOptions.owner(appContext)) return@execute
                val result = runCatching { providerEntries(appContext) }
                main.post {
                    if (allowed()) {
                        callback(
                            if (owner == ProviderLibraryOptions.owner(appContext)) {
                                result.getOrDefault(emptyList())
                            } else {
                                emptyList()
                            }
                        )
                    }
                }
            }
        }

        val appContext = context.applicationContext
        val owner = ProviderLibraryOptions.owner(context)
        // 0 marks that timing is off, so no wait sample is recorded.
        val queued = if (CataloguePerf.enabled) System.nanoTime() else 0L
        providerReader.execute {
            if (!allowed() || owner != ProviderLibraryOptions.owner(appContext)) return@execute
            if (queued != 0L) {
                CataloguePerf.sample("cloud.providers.wait", System.nanoTime() - queued)
            }
            // Taken before resolving; compared after resolving and again on the main thread.
            val before = providerReadScope(appContext)
            val result = runCatching {
                CataloguePerf.measure("cloud.providers.resolve") {
                    // readOnly keeps this off-worker read from writing removal state.
                    providerEntries(appContext, readOnly = true)
                }
            }
            // The parallel read is only trusted if nothing it depends on changed meanwhile.
            val stable = result.isSuccess && !before.applying && before == providerReadScope(appContext)
            main.post {
                if (!allowed() || owner != ProviderLibraryOptions.owner(appContext)) return@post
                // The snapshot is taken again here because a cloud apply may have started between
                // the reader finishing and this post running.
                if (stable && before == providerReadScope(appContext)) {
                    callback(result.getOrDefault(emptyList()))
                } else {
                    // An unstable or failed parallel read is discarded and redone on the worker;
                    // its own owner and allowed checks still apply.
                    serialFallback(owner, appContext)
                }
            }
        }
    }

    /*
     * Runs cloud-sync work on one background thread and hands results back on the main thread, either
     * through caller callbacks or by publishing a copy of the current view state. Selecting a saved
     * provider and switching to a local one run their checks first and only then write credentials,
     * archives and the pinned key. Phone approval seals a key-share envelope from stored secrets and
     * sends it to the server. Automatic backup checks the setting, premium status, playback and the
     * age of the newest backup before it encrypts and uploads a snapshot.
     */

    fun activateProvider(
        context:Context,
        providerKey:String,
        owner:String,
        callback:(SavedProvider?, String?) -> Unit
    ) {
        // The condition always passes, so only the account, recording and Watch Together checks
        // can stop the selection.
        activateProviderWhen(context, providerKey, owner, { true }, callback)
    }

    fun activateProviderWhen(
        context:Context,
        providerKey:String,
        owner:String,
        allowed:() -> Boolean,
        callback:(SavedProvider?, String?) -> Unit
    ) {
        worker.execute {
            val result = runCatching {
                // The caller's condition is checked here and again just before writing, so a
                // cancellation that happens while the lookups run is still honored.
                check(allowed()){
                    "The source selection was cancelled."
                }
                check(owner == ProviderLibraryOptions.owner(context)) {"The account changed. Reopen your library."}
                val saved = providerEntries(context).find { it.key == providerKey }
                    ?: error("This saved provider is unavailable. Refresh your providers.")
                val archive = CredentialStore(context).load()
                val target = saved.provider
                check(LiveDvr.recordingId() == null) {"Finish the active recording before selecting another title or provider."}
                // True when nothing is stored yet, or when identity, password, format or allowHttp
                // differ. For example, picking the stored provider with only allowHttp changed
                // still rewrites everything, but picking an identical one only updates the pinned
                // key.
                val writes = archive == null || SeriesHistory.identity(archive) != saved.key ||
                        archive.password != target.password || archive.format != target.format ||
                        archive.allowHttp != target.allowHttp
                // Watch Together blocks the selection only when credentials would actually be
                // replaced.
                if (writes) check(MirrorSession.active == null){"Stop Watch Together before switching provider."}
                check(owner == ProviderLibraryOptions.owner(context)) {"The account changed. Try again."}
                check(allowed()) {"The source selection was cancelled."}
                if (writes) {
                    // The outgoing credentials are archived before they are overwritten, so the
                    // previous provider can be restored later.
                    archive?.let { CloudProviderArchive.save(context, it) }
                    CredentialStore(context).save(target)
                    CloudProviderArchive.restore(context,target)
                    val account = enabled(context, owner)
                    publish(
                        state.copy(
                            enabled=account,
                            message = if(account) "Provider selected on this device. Account sync remains enabled."
                            else "Provider selected locally. Cloud Sync is off."
                        )
                    )
                }
                // Runs whether or not anything was written, so reselecting the same provider still
                // pins it.
                ProviderLibraryOptions(context).pinned = saved.key
                saved
            }
            main.post {
                // Only the exact messages raised above reach the caller. Any other exception text
                // is replaced by the generic message, so editing one of those strings without
                // updating this set hides it.
                result.fold(
                    onSuccess={callback(it,null)},
                    onFailure={
                        val message = it.message
                        callback(
                            null,
                            message
                                ?.takeIf { known ->
                                    known in setOf(
                                        "The source selection was cancelled.",
                                        "The account changed. Reopen your library.",
                                        "This saved provider is unavailable. Refresh your providers.",
                                        "Finish the active recording before selecting another title or provider.",
                                        "Stop Watch Together before switching provider.",
                                        "The account changed. Try again."
                                    )
                                }
                                ?: "Could not select this provider. Your saved configuration is still available."
                        )
                    }
                )
            }
        }
    }

    fun localProvider(context:Context,provider:Provider) {
        worker.execute {
            runCatching {
                // A failure here has no message; onFailure below reports the recording or Watch
                // Together conflict instead.
                check(LiveDvr.recordingId()==null&&MirrorSession.active==null)
                // commit writes synchronously, so sync is recorded as off for this account before
                // the jobs are cancelled and the credentials change.
                prefs(context).edit().putBoolean("enabled.${membership(context).optString("accountId")}",false).commit()
                CloudJobs.cancel(context)
                CredentialStore(context).load()?.let{CloudProviderArchive.save(context,it)}
                ProviderLibraryOptions(context).pinned=SeriesHistory.identity(provider)
                CredentialStore(context).save(provider)
                CloudProviderArchive.restore(context,provider)
                publish(ViewState(message="Local provider selected. Cloud Sync is paused."))
                // Recreates the foreground activity to load the new provider, except when it is
                // the settings screen or something is playing.
                main.post{
                    val activity=top.get()
                    if(activity!=null&&activity !is CloudSettingsActivity&&!playing(activity))activity.recreate()
                }
            }.onFailure{
                // Reported for any failure in the block, including ones that occur after some
                // writes have already happened.
                publish(state.copy(message="Could not switch local provider. Finish recording or Watch Together first."))
            }
        }
    }

    private fun checkBackupSize(cipher:JSONObject) {
        // Measured on the JSON text's bytes, so the limit is 256 × 1024 = 262144 bytes of
        // serialized ciphertext.
        if(cipher.toString().toByteArray().size>256*1024)throw CloudFailure(413,"This encrypted snapshot exceeds the 256 KiB cloud limit. Local backup remains available; existing cloud backups are unchanged.")
    }

    fun phoneRequest(context:Context, callback:(JSONObject?) -> Unit) {
        worker.execute {
            val result = runCatching {
                // Yields null when the response has no pending object, so the callback gets null
                // both when no request is pending and when the call fails.
                CloudNetwork(context).request("browser-request").optJSONObject("pending")
            }
            main.post {
                result.onFailure {
                    publish(
                        state.copy(
                            message = "Could not check phone access. Sign in on the website and try again."
                        )
                    )
                }
                // Runs after the failure is published, always on the main thread.
                callback(result.getOrNull())
            }
        }
    }

    fun approvePhone(context:Context,request:JSONObject) {
        worker.execute {
            runCatching {
                val network=CloudNetwork(context); val account=network.accountId
                val secrets=secrets(context,account)
                // Approval requires a stored master secret and a key id that matches the one the
                // phone requested.
                require(secrets.has("master")&&secrets.getString("keyId")==request.getString("keyId"))
                val envelope=CloudCrypto.browserShare(account,secrets.getString("keyId"),request.getString("id"),CloudCrypto.bytes(secrets.getString("private")),secrets.getString("public"),request.getString("publicKey"),key(secrets))
                network.request("browser-approve",org.json.JSONObject().put("id",request.getString("id")).put("envelope",envelope))
                publish(state.copy(message="Phone access approved. Return to your phone to set a cloud password or remember its browser."))
            }.onFailure{
                publish(state.copy(message="Could not approve this phone. Start the connection again on your phone."))
            }
        }
    }

    fun backupList(context: Context, callback: (JSONArray?) -> Unit) {
        worker.execute {
            val result=runCatching{CloudNetwork(context).request("backups").getJSONArray("backups")}
            // A CloudFailure shows its own message, or an empty one when it has none; every other
            // error gets the generic text. The callback receives null on failure.
            main.post{result.onFailure{publish(state.copy(message=if(it is CloudFailure) it.message?:"" else "Cloud backups are unavailable."))};callback(result.getOrNull())}
        }
    }

    /**
     * Stored per account id, matching the key that automaticBackups writes.
     */
    fun automaticBackupsEnabled(context:Context)=prefs(context).getBoolean("auto-backup.${membership(context).optString("accountId")}",false)

    fun automaticBackups(context:Context,on:Boolean){
        // Enabling is silently ignored while the current state reports backups unavailable;
        // disabling always goes through. Runs on the caller's thread.
        if(on&&!state.backups)return
        prefs(context).edit().putBoolean("auto-backup.${membership(context).optString("accountId")}",on).apply()
        if(on)CloudBackupJobs.schedule(context)else CloudBackupJobs.cancel(context)
        publish(state.copy(message=if(on)"Daily encrypted backups enabled. Credentials excluded; keeps the latest three snapshots." else "Automatic backups are off."))
    }

    fun automaticBackup(context:Context,done:(Boolean)->Unit){
        worker.execute{
            val result=runCatching{
                // Returning from runCatching counts as success, so these early exits report false
                // to done.
                if(!automaticBackupsEnabled(context)){CloudBackupJobs.cancel(context);return@runCatching}
                val network=CloudNetwork(context);val status=network.request("status")
                if(!status.optBoolean("premium")||!status.optBoolean("backupsAvailable")){CloudBackupJobs.cancel(context);return@runCatching}
                if(playing(top.get()))return@runCatching
                val backups=network.request("backups").getJSONArray("backups")
                // Comes out as 0 when the list is empty. With serverTime 100000, a newest created
                // of 30000 is above 28000, so the backup is skipped.
                val newest=(0 until backups.length()).maxOfOrNull{backups.getJSONObject(it).getLong("created")}?:0L
                // Skip when a cloud backup from the last 20 hours already exists.
                if(newest>status.getLong("serverTime")-20*3600)return@runCatching
                val account=network.accountId;val secrets=secrets(context,account);check(secrets.has("master"))
                // The same random id names the upload path and goes into the associated data,
                // binding the ciphertext to this backup slot. The snapshot is validated before it
                // is encrypted.
                val id=java.util.UUID.randomUUID().toString();val snapshot=BackupSnapshot.capture(context,false);BackupSnapshot.validate(snapshot)
                val cipher=CloudCrypto.seal(key(secrets),snapshot,CloudCrypto.aad(account,secrets.getString("keyId"),"backup:$id"));checkBackupSize(cipher)
                network.request("backups/$id",org.json.JSONObject().put("cipher",cipher).put("includesCredentials",false),"PUT")
            }
            val cancelable=result.exceptionOrNull()
            // Reports true only for a failure that is either not a CloudFailure or a CloudFailure
            // whose status is not 401, 403, 413 or 429. Successes and skips report false.
            main.post{done(cancelable!=null&&(cancelable !is CloudFailure||cancelable.status !in setOf(401,403,413,429)))}
        }
    }
}
