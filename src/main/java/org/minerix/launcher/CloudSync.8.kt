/*
 * Builds the list of saved stream providers by merging the local credential, the providers in the
 * cloud secret archive and the account's cloud database documents, then drops those removed
 * remotely or hidden. The public methods do their reads on single-thread executors and post
 * results to the main thread. Each result is checked against the account owner captured at call
 * time. availableProvidersWhen first reads on a separate reader thread and accepts that result
 * only if a snapshot of its inputs is unchanged; otherwise it reads again on the sync worker.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONArray

object CloudSync {
    /**
     * Volatile because providerReadScope reads it from the providerReader thread. A read whose
     * starting snapshot has this flag set is never treated as stable.
     */
    @Volatile private var applying = false
    /**
     * Set whenever writeHistory actually changes a stored value.
     */
    private var uiChanged = false
    /**
     * Single thread, so visibility changes and fallback reads run one at a time in submission
     * order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Separate from worker, so the parallel read in availableProvidersWhen does not wait behind
     * queued worker tasks.
     */
    private val providerReader = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Weak so a finished activity can be collected; get() may return null, and that null is passed
     * to playing.
     */
    private var top = WeakReference<Activity>(null)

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
}
