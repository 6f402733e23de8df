/*
 * Finds the same movie or series in the other selected providers of a combined catalogue and lets
 * the user switch to one, using cached rows in a local search database rather than opening
 * streams. All database work runs on one background worker thread. Concurrent `find` calls for the
 * same owner, profile, account, kind and id share a single query: later callers join a pending
 * waiter list, and every waiter is notified on the UI thread when it finishes. `choose` wraps
 * `find` in dialogs for picking, confirming, rejecting or un-rejecting a source, and `openChoice`
 * activates the provider and launches its details screen. Each callback rechecks that the activity
 * is alive and that owner and profile are unchanged, so a result from a stale session is dropped.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast
import org.json.JSONObject
import java.util.concurrent.Executors

object ContentSources {
    /**
     * One thread, so background tasks submitted by this object run one at a time, in submission
     * order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Maps an operation key to the callbacks waiting on it; every read and write happens inside
     * synchronized(pending).
     */
    private val pending = mutableMapOf<String, MutableList<Waiting>>()
    /**
     * Keyed by the same operation string; read only under the pending lock, where pause cancels
     * the entry once no waiters remain.
     */
    private val active = mutableMapOf<String, XtreamClient>()
    /**
     * Owner and profile default to the values at call time, so the worker can tell whether the
     * user switched before the write ran.
     */
    fun rememberSuccess(
        context: Context,
        provider: Provider,
        item: CatalogItem,
        owner: String = ProviderLibraryOptions.owner(context),
        profile: String = ProfileStore.activeId(context),
    ) {
        val appContext = context.applicationContext
        val account = SeriesHistory.identity(provider)
        // Episodes are stored as their series: kind "episode" becomes "series" and the id becomes
        // seriesId.
        val kind = if (item.kind == "episode") "series" else item.kind
        val id = if (item.kind == "episode") item.seriesId else item.id
        // Only movies and series with a 1–30 digit numeric id are recorded; an id such as "abc",
        // or an empty one, returns without scheduling work.
        if (kind !in setOf("movie", "series") || !Regex("[0-9]{1,30}").matches(id)) return
        worker.execute {
            // Any failure in the background write is swallowed and nothing is reported.
            runCatching {
                // This is checked again on the worker because the owner or profile may have
                // changed between scheduling and running; a stale write is skipped.
                if (owner != ProviderLibraryOptions.owner(appContext) ||
                    profile != ProfileStore.activeId(appContext)
                ) return@runCatching
                val title = if (item.kind == "episode") item.seriesName else item.name
                val result = SearchResult(kind, id, id, title, "", "", "", account)
                // `use` closes the database even if the identity lookup throws.
                val identity = SearchDatabase(appContext, "combined-catalog.db").use { database ->
                    database.identity(account, kind, id)
                }
                ContentSourceMemory(appContext, owner, profile)
                    .success(ContentSourceMemory.key(result, identity), SmartSourceRules.reference(result))
            }
        }
    }

    /**
     * Removes only this activity's callbacks from every pending operation, so a paused screen is
     * not called back. The background query keeps running, and when it completes its result goes
     * to whatever waiters are left.
     */
    fun pause(activity: Activity) {
        synchronized(pending) {
            pending.forEach { (operation, waiters) ->
                waiters.removeAll { it.activity === activity }
                if (waiters.isEmpty()) active[operation]?.cancel()
            }
        }
    }

    /**
     * Provider choice and badge hints are always stored; the database identity is stored only when
     * the combined library is on.
     */
    fun noteSeries(context: Context, p: Provider, details: SeriesDetails) {
        SeriesProviderChoice.remember(context, p, details)
        details.identity?.let {
            // Badge hints are keyed as `<account>:series:<id>`, matching the
            // `<account>:<kind>:<id>` form used by note.
            PosterBadgeHints.remember(
                SeriesHistory.identity(p) + ":series:" + details.summary.id,
                details.summary.name, it.features,
            )
        }
        if (!ProviderLibraryOptions(context).combined) return
        val identity = details.identity ?: return
        SearchDatabase(context, "combined-catalog.db").use { database ->
            database.rememberIdentity(
                SeriesHistory.identity(p), "series", details.summary.id, identity)
        }
    }

    /**
     * The same info JSON feeds both the badge features and, in combined mode, the content identity
     * written for this kind and id.
     */
    fun note(context: Context, p: Provider, item: CatalogItem, info: JSONObject) {
        PosterBadgeHints.remember(
            SeriesHistory.identity(p) + ":" + item.kind + ":" + item.id,
            item.name, SourceFeatures.parse(info))
        if (!ProviderLibraryOptions(context).combined) return
        SearchDatabase(context, "combined-catalog.db").use { database ->
            database.rememberIdentity(
                SeriesHistory.identity(p), item.kind, item.id,
                ContentIdentity.parse(item.kind, info, item.name))
        }
    }

    /**
     * When the combined library is off or no credentials load, done receives an empty list at once
     * on the caller's thread. Otherwise results arrive later on the UI thread.
     */
    fun find(
        activity: Activity,
        item: CatalogItem,
        onError: () -> Unit = {},
        done: (List<ContentSource>) -> Unit,
    ) {
        if (!ProviderLibraryOptions(activity).combined) {
            done(emptyList())
            return
        }
        val owner = ProviderLibraryOptions.owner(activity)
        val profile = ProfileStore.activeId(activity)
        // A load that throws and a load that returns null both end in an empty result.
        val provider = runCatching { CredentialStore(activity).load() }.getOrNull()
            ?: run {
                done(emptyList())
                return
            }
        val account = SeriesHistory.identity(provider)
        // Joins owner, profile, account, kind and id with "|", giving
        // `<owner>|<profile>|<account>|movie|<id>`, so identical requests share one query.
        val operation = listOf(owner, profile, account, item.kind, item.id).joinToString("|")
        val waiting = Waiting(
            activity,
            {
                // Captures the owner and profile at request time; a waiter whose screen closed or
                // whose session changed is skipped at delivery.
                !activity.isFinishing && !activity.isDestroyed &&
                    owner == ProviderLibraryOptions.owner(activity) &&
                    profile == ProfileStore.activeId(activity)
            },
            done,
            onError,
        )
        // If the key is already pending, this waiter joins the running query and returns without
        // starting a second one. Each waiter keeps its own done and onError.
        synchronized(pending) {
            pending[operation]?.let {
                it += waiting
                return
            }
            pending[operation] = mutableListOf(waiting)
        }
        CloudSync.availableProviders(activity) { sources ->
            val selected = ProviderLibraryOptions(activity).selected()
            // Only providers the user selected for the combined library are searched.
            val entries = sources.filter { it.key in selected }
            worker.execute {
                val result = runCatching {
                    SearchDatabase(activity, "combined-catalog.db").use { database ->
                        if (owner != ProviderLibraryOptions.owner(activity) ||
                            profile != ProfileStore.activeId(activity)
                        ) return@runCatching emptyList()
                        // The first row becomes the anchor that every row is assessed against,
                        // including the anchor itself. With no rows the result is an empty list.
                        val anchorRows = database.sourceCandidates(
                            entries.map { it.key }, account, item.kind, item.id)
                        val anchor = anchorRows.firstOrNull() ?: return@runCatching emptyList()
                        val decisions = SourceMatchDecisions(activity)
                        val evidence = SourceMatchRules.evidence(anchorRows)
                        val languages = LanguageFilter(activity, profile)
                        anchorRows.mapNotNull { candidate ->
                            val assessed = SourceMatchRules.assess(anchor, candidate, evidence)
                            val decision = decisions.status(anchor, candidate)
                            val sameDeclaredTitle =
                                SmartSourceRules.reference(candidate.result) ==
                                    SmartSourceRules.reference(anchor.result)
                            val visible = assessed.confidence != SourceMatchRules.Confidence.NONE
                            // A candidate whose declared-title reference matches the anchor's
                            // bypasses the profile's language filter.
                            val language =
                                sameDeclaredTitle || languages.acceptsDetected(candidate.language)
                            if (!visible || !language) return@mapNotNull null
                            // Candidates whose provider key is not among the selected entries are
                            // dropped.
                            val source = entries.firstOrNull { it.key == candidate.result.providerKey }
                                ?: return@mapNotNull null
                            ContentSource(
                                source,
                                candidate.result,
                                candidate.identity,
                                when {
                                    // A positive stored decision or a matching declared title
                                    // raises confidence to STRONG. For example, decision 1 with
                                    // assessed POSSIBLE yields STRONG, while decision 0 keeps
                                    // POSSIBLE. A negative decision keeps the row but flags it as
                                    // rejected.
                                    decision <= 0 && !sameDeclaredTitle -> assessed.confidence
                                    else -> SourceMatchRules.Confidence.STRONG
                                },
                                assessed.reason,
                                candidate.language,
                                decision < 0,
                            )
                        }
                    }
                }
                // Removal happens under the lock, so any waiter added after this point starts a
                // fresh query. Every removed waiter gets the same result.
                val waiters = synchronized(pending) { pending.remove(operation) }.orEmpty()
                activity.runOnUiThread {
                    // A failure logs a perf event and calls error once for each live waiter.
                    waiters.filter { it.alive() }.forEach { waiter ->
                        result.fold(onSuccess = waiter.done, onFailure = {
                            CataloguePerf.event("matching.discovery.error")
                            waiter.error()
                        })
                    }
                }
            }
        }
    }

    /**
     * The wait dialog's Cancel only dismisses it. The result callback checks isShowing, so a
     * cancelled wait ignores the result.
     */
    fun choose(activity: Activity, item: CatalogItem) {
        val owner = ProviderLibraryOptions.owner(activity)
        val profile = ProfileStore.activeId(activity)
        val waiting = AlertDialog.Builder(activity)
            .setTitle("Checking matching sources")
            .setMessage(
                "Checking a small number of cached catalogue matches. No media " +
                    "stream is opened. Missing information is treated as unknown; " +
                    "contradictory releases stay separate."
            )
            .setNegativeButton("Cancel", null)
            .show()
        find(activity, item, onError = {
            val stillWaiting = waiting.isShowing
            waiting.dismiss()
            if (stillWaiting && isValid(activity, owner, profile)) {
                AlertDialog.Builder(activity)
                    .setTitle("Provider check unavailable")
                    .setMessage(
                        "The cached source check failed. Your library and saved choices " +
                            "are unchanged. Please retry."
                    )
                    .setPositiveButton("OK", null)
                    .show()
            }
        }) { sources ->
        if (!waiting.isShowing) return@find
        waiting.dismiss()
        if (!isValid(activity, owner, profile)) return@find
        // Fewer than two sources means at most the current one, so there is nothing to switch to.
        if (sources.size < 2) {
            AlertDialog.Builder(activity)
                .setTitle("No alternative in the current cache")
                .setMessage(
                    "No plausible alternative is currently in your selected cached " +
                        "providers. Let any catalogue import finish, or refresh the " +
                        "library. Conflicting years, language versions or editions stay separate."
                )
                .setPositiveButton("OK", null)
                .show()
            return@find
        }
        // The identity of the current provider, or null without credentials. A label gets " ·
        // current" when its entry key matches this identity and its result id equals the item's
        // id.
        val active = CredentialStore(activity).load()?.let(SeriesHistory::identity)
        AlertDialog.Builder(activity)
            .setTitle("Provider sources · ${item.name}")
            .setItems(sources.map {
                "${it.entry.name}${if (it.entry.key == active && it.result.id == item.id) " · current" else ""}${if (it.rejected) " · rejected (review)" else ""}${if (it.confidence == SourceMatchRules.Confidence.POSSIBLE) " · possible match" else ""}"
            }.toTypedArray()) { _, index ->
                if (!isValid(activity, owner, profile)) return@setItems
                val chosen = sources[index]
                if (chosen.rejected) {
                    // Undoing a rejection needs the current source as the other half of the pair.
                    // If it is not in the list, the tap does nothing.
                    val anchor = sources.firstOrNull { it.entry.key == active && it.result.id == item.id }
                        ?: return@setItems
                    AlertDialog.Builder(activity)
                        .setTitle("Review rejected match")
                        .setMessage(
                            "Undo your rejection for this pair? This does not override " +
                                "conflicting programme metadata."
                        )
                        .setPositiveButton("Undo rejection") { _, _ ->
                            if (!isValid(activity, owner, profile)) return@setPositiveButton
                            SourceMatchDecisions(activity).clear(
                                SourceCandidate(anchor.result, anchor.identity, anchor.language),
                                SourceCandidate(chosen.result, chosen.identity, chosen.language),
                            )
                            // Reopens the chooser so the list is rebuilt with the decision
                            // cleared.
                            choose(activity, item)
                        }
                        .setNegativeButton("Keep rejected", null)
                        .show()
                    return@setItems
                }
                // Possible matches need explicit confirmation. Confirming saves a positive
                // decision and opens the source, and rejecting saves a negative one.
                if (chosen.confidence == SourceMatchRules.Confidence.POSSIBLE) {
                    val anchor = sources.firstOrNull { it.entry.key == active && it.result.id == item.id }
                        ?: return@setItems
                    val anchorCandidate = SourceCandidate(anchor.result, anchor.identity, anchor.language)
                    val choiceCandidate = SourceCandidate(chosen.result, chosen.identity, chosen.language)
                    AlertDialog.Builder(activity)
                        .setTitle("Confirm suggested match")
                        .setMessage(
                            "${item.name}\n${chosen.result.name}\n${chosen.entry.name}" +
                                "\n\n${chosen.reason}. Confirm only if this is the same programme and edition."
                        )
                        .setPositiveButton("Confirm & use") { _, _ ->
                            if (!isValid(activity, owner, profile)) return@setPositiveButton
                            SourceMatchDecisions(activity).save(
                                anchorCandidate,
                                choiceCandidate,
                                true,
                            )
                            openChoice(activity, chosen, owner, profile, item, active)
                        }
                        .setNeutralButton("Reject match") { _, _ ->
                            if (isValid(activity, owner, profile)) {
                                SourceMatchDecisions(activity).save(
                                    anchorCandidate,
                                    choiceCandidate,
                                    false,
                                )
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                    return@setItems
                }
                // Strong, non-rejected sources open directly.
                openChoice(activity, chosen, owner, profile, item, active)
            }
            .setNegativeButton("Cancel", null)
            .show()
        }
    }

    /**
     * Same liveness and session test as the waiter's alive check, repeated before every
     * user-triggered action.
     */
    private fun isValid(activity: Activity, owner: String, profile: String): Boolean =
        !activity.isFinishing && !activity.isDestroyed &&
            owner == ProviderLibraryOptions.owner(activity) &&
            profile == ProfileStore.activeId(activity)

    private fun openChoice(
        activity: Activity,
        chosen: ContentSource,
        owner: String,
        profile: String,
        item: CatalogItem,
        active: String?,
    ) {
        if (!isValid(activity, owner, profile)) return
        val mirror = MirrorSession.active
        // Blocks the switch only when a mirror session reports a different provider key. With no
        // session, or the same key, it continues.
        if (mirror?.sourceIdentity()?.let { it != chosen.entry.key } == true) {
            Toast.makeText(
                activity, "Stop Watch Together before changing to another provider.",
                Toast.LENGTH_LONG).show()
            return
        }
        // Activation is guarded by isValid; any error string it returns is shown as a toast, and
        // nothing is launched.
        CloudSync.activateProviderWhen(
            activity, chosen.entry.key, owner, { isValid(activity, owner, profile) }
        ) { _, error -> if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        } else {
            // Movies open the movie details screen. Series open the television screen or the
            // mobile one, and these use different extra keys ("series_id" versus "id").
            val intent = if (item.kind == "movie") MovieDetailsActivity.intent(
                activity,
                CatalogItem(chosen.result.id, chosen.result.name, "movie", chosen.result.image,
                    chosen.result.extension),
            ) else if (DeviceForm.television(activity)) Intent(
                activity,
                SeriesActivity::class.java,
            ).putExtra("series_id", chosen.result.id).putExtra("name", chosen.result.name)
            else Intent(activity, MobileSeriesActivity::class.java)
                .putExtra("id", chosen.result.id)
                .putExtra("name", chosen.result.name)
                .putExtra("image", chosen.result.image)
            // For series, attaches a reference built from the previous provider identity and the
            // original item id.
            if (item.kind == "series" && active != null) {
                SeriesResumeOrigin.attach(
                    intent,
                    ProviderLibraryRules.reference(active, "series", item.id),
                    item.name,
                )
            }
            activity.startActivity(intent)
            // The chooser's activity is finished once the replacement screen starts.
            activity.finish()
        } }
    }

    /**
     * One registered callback pair. The activity is held so pause can remove waiters by identity.
     */
    private data class Waiting(
        val activity: Activity,
        val alive: () -> Boolean,
        val done: (List<ContentSource>) -> Unit,
        val error: () -> Unit,
    )
}
