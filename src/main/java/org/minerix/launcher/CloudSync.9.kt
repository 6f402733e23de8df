/*
 * Runs cloud-sync work on one background thread and hands results back on the main thread, either
 * through caller callbacks or by publishing a copy of the current view state. Selecting a saved
 * provider and switching to a local one run their checks first and only then write credentials,
 * archives and the pinned key. Phone approval seals a key-share envelope from stored secrets and
 * sends it to the server. Automatic backup checks the setting, premium status, playback and the
 * age of the newest backup before it encrypts and uploads a snapshot.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// This file shows one part of the CloudSync object: the background work that selects providers,
// switches to a local provider, approves a phone and runs automatic cloud backups. The other parts
// of the object are declared elsewhere. Members used here that are declared elsewhere:
//   private fun publish(value: ViewState)
//   private fun playing(activity: Activity?): Boolean
//   private fun membership(context: Context): JSONObject
//   private fun prefs(context: Context): SharedPreferences
//   private fun enabled(context: Context, account: String): Boolean
//   private fun key(value: JSONObject): ByteArray
//   private fun secrets(context: Context, account: String): JSONObject
//   fun providerEntries(context: Context, refresh: Boolean, cached: Boolean): List<SavedProvider>
//   data class ViewState
object CloudSync {
    /**
     * One thread runs every job here in order of submission, so selection, switching, approval and
     * backup never overlap each other.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Callbacks, publish calls from main posts and activity recreation run on the UI thread
     * through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Held weakly so it does not keep a destroyed activity alive; get() may return null, and that
     * case is handled at every use here.
     */
    private var top = WeakReference<Activity?>(null)
    /**
     * Volatile makes a value written on one thread visible when the worker thread reads it to
     * build a copy.
     */
    @Volatile
    private var state = ViewState()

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
