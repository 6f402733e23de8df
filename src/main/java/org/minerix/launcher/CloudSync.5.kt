/*
 * Queues cloud-sync changes for the signed-in account and runs them one at a time on a single
 * background thread. Each public method builds a record identity of the form kind:scope:id and
 * hands `enqueue` a lambda. `enqueue` checks the account, its configuration and its saved secrets,
 * opens a `CloudDatabase`, runs the lambda, and then schedules pending cloud jobs when backup
 * applies. The shared `applying` flag drops automatic changes while it is set, and failures are
 * reported through `state` rather than thrown.
 */
package org.minerix.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object CloudSync {
    private var app: Context? = null
    /**
     * While true, non-manual `enqueue` calls return at once, but manual ones still run. It is
     * volatile so that reads on the caller thread see writes made from other threads.
     */
    @Volatile
    private var applying = false
    /**
     * A single thread runs every queued action, so database writes happen in submission order and
     * never overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Posts the `activateProfile` callback back onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var state = ViewState()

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
}
