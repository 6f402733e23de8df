/*
 * Runs one cloud sync pass for the signed-in account and publishes the outcome as a ViewState. The
 * pass checks membership and whether sync is on locally, rate-limits network use, and confirms the
 * account and Premium with the server. It then obtains the vault key and captures, pulls, pushes
 * and applies encrypted documents. The timing fields, the UI-change flags and the weak reference
 * to the top activity live on this singleton and are shared by every pass. The two runnables
 * re-enter later through the main-thread handler.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.lang.ref.WeakReference
import org.json.JSONObject

object CloudSync {
    /**
     * Minimum spacing between network passes started by a change request.
     */
    private const val CHANGE_MIN_MS = 15_000L
    /**
     * After each network pass, a pass without a change request is skipped for this long.
     */
    private const val POLL_MS = 60_000L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Deferred re-run of a throttled change request; does nothing when app is null.
     */
    private val flushSoon = Runnable { app?.let { request(it, true) } }
    private val flushInspection = Runnable { app?.let(::inspect) }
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
     * Read and cleared at the end of a successful pass, which then refreshes or recreates the
     * front activity.
     */
    private var uiChanged = false
    private var providerChanged = false
    /**
     * Held weakly so the singleton does not keep a closed activity alive.
     */
    private var top = WeakReference<Activity>(null)
    /**
     * Volatile so a published state is seen by other threads; the expired-Premium branch copies
     * the previous value.
     */
    @Volatile private var state = ViewState()
    /**
     * Both guide fields are reset at the start of every pass; guideWarning later selects the guide
     * message.
     */
    private val guideBlocked = mutableSetOf<String>()
    private var guideWarning = false

    /**
     * changeRequested skips the poll interval but is still throttled by CHANGE_MIN_MS; inspect
     * allows the vault to be unlocked while sync is off.
     */
    private fun cycle(context: Context, changeRequested: Boolean, inspect: Boolean) {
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
            publish(ViewState(message = "Cloud Sync is off for this account.", keyReady = keysReady))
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
            publish(state.copy(syncEnabled = enabled(context, account), message =
                "Premium has expired. Cloud operations are paused; all local data is preserved.",
                backupsAvailable = false))
            return
        }
        // Backups are scheduled only when the server offers them and the local automatic setting
        // is on.
        if (status.optBoolean("backupsAvailable") && automaticBackupsEnabled(context)) CloudBackupJobs.schedule(context)
        val vault = status.optJSONObject("vault") ?: run {
            publish(ViewState(syncEnabled = enabled(context, account), message =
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
        val registered = "registered.$account.${member.optString("deviceId")}"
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
                    publish(ViewState(syncEnabled = enabled(context, account), message =
                        if (DeviceForm.television(context)) "Unlock this TV on the account website. Compare the fingerprint shown below before approving." else "Unlock your account library once with your cloud password. This phone will remember access securely.", deviceFingerprint = fingerprint,
                        backupsAvailable = status.optBoolean("backupsAvailable")))
                    return
                }
                // The master key is derived with this device's private key and the envelope, then
                // saved with the current keyId.
                saved.put("master", CloudCrypto.b64(CloudCrypto.deviceUnlock(account, member.getString("deviceId"),
                    keyConfig.getString("keyId"), CloudCrypto.bytes(saved.getString("private")),
                    saved.getString("public"), envelope))).put("keyId", keyConfig.getString("keyId"))
                CloudSecretStore(context).save(saved)
            }
        }
        // An inspection with sync off ends once the key is ready.
        if (inspect && !enabled(context, account)) {
            publish(ViewState(message = "Vault unlocked. Cloud Sync is off; encrypted cloud backups can be used separately.",
                deviceFingerprint = fingerprint, keyReady = true,
                backupsAvailable = status.optBoolean("backupsAvailable")))
            return
        }
        // Sync paused on the server side still reports the key as ready.
        if (!vault.optBoolean("enabled")) {
            publish(ViewState(true, "Cloud Sync is paused on the account website.",
                deviceFingerprint = fingerprint, keyReady = true,
                backupsAvailable = status.optBoolean("backupsAvailable")))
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
            val pending = db.rows(account, pending = true).size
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
                policyConflicts = profileConflicts,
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
}
