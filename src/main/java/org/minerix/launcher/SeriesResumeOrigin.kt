/*
 * Carries watch progress from one provider's series listing to another, so a series screen can
 * offer to resume an episode first watched elsewhere. attach stores a series reference and name on
 * an Intent, and load reads them back. load then finds the matching saved progress and a catalog
 * identity, and resolves which episode it maps to here. play runs load again on a background
 * thread and checks it against progress already saved on the target provider. On the UI thread it
 * then continues the target's own history, plays the mapped episode, or tries other providers
 * through findOther before falling back to playResolved. A per-activity token in pending lets only
 * the latest request act, and each stage checks again that the owner and profile captured by load
 * are still active.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.util.WeakHashMap
import java.util.concurrent.Executors

internal object SeriesResumeOrigin {
    /**
     * Intent extra keys written by attach and read by load; play builds a fresh Intent with attach
     * so that it can call load again.
     */
    const val REF = "resume_series_reference"
    const val NAME = "resume_series_name"
    /**
     * One thread runs every background lookup started by play, so two lookups never run at the
     * same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Maps each activity to the token of its newest request; results whose token no longer matches
     * by identity are dropped, and weak keys let finished activities be collected.
     */
    private val pending = WeakHashMap<Activity, Any>()

    /**
     * Snapshot built by load; owner and profile record who was active when it was built, and load
     * always leaves episode null.
     */
    data class Saved(
        val reference: String,
        val progress: WatchProgress,
        val identity: ContentIdentity?,
        val episode: SeriesEpisode?,
        val owner: String,
        val profile: String,
        val match: SeriesResumeRules.Match?,
    )

    /**
     * Writes the extras only for a valid reference and keeps the first 200 characters of the name;
     * otherwise the same intent comes back untouched.
     */
    fun attach(intent: Intent, reference: String, name: String): Intent {
        if (SeriesContinuity.referenceValid(reference)) {
            intent.putExtra(REF, reference)
            intent.putExtra(NAME, name.take(200))
        }
        return intent
    }

    /**
     * Returns null for an invalid reference, for the series already shown, for progress that
     * cannot be found, or when the saved name no longer matches that progress.
     */
    fun load(c: Context, intent: Intent, current: Provider, data: SeriesDetails): Saved? {
        val reference = intent.getStringExtra(REF).orEmpty()
        if (!SeriesContinuity.referenceValid(reference)) return null
        val currentReference = ProviderLibraryRules.reference(
            SeriesHistory.identity(current),
            "series",
            data.summary.id,
        )
        // A reference pointing at the current listing yields null, so only progress from a
        // different listing is offered.
        if (reference == currentReference) return null

        // Owner and profile are read before the database work and compared again before returning,
        // so a switch made during the lookups discards the result.
        val owner = ProviderLibraryOptions.owner(c)
        val profile = ProfileStore.activeId(c)
        // The account key is the text before the first colon and the series id the text after the
        // last one; for a:b:c these are a and c.
        val accountKey = reference.substringBefore(':')
        // Only progress whose series id equals the whole reference counts; if none is found, load
        // returns null.
        val progress = CombinedHistory.seriesForKeys(c, listOf(accountKey))
            .firstOrNull { it.series.id == reference } ?: return null
        val savedName = intent.getStringExtra(NAME).orEmpty()
        if (!SourceMatchRules.sameListingName(savedName, progress.series.name)) return null

        val seriesId = reference.substringAfterLast(':')
        // Each catalog use opens its own database and closes it when the block ends; only the
        // first source candidate is considered.
        val candidate = SearchDatabase(c, "combined-catalog.db").use { catalog ->
            catalog.sourceCandidates(
                providers = listOf(accountKey),
                account = accountKey,
                kind = "series",
                id = seriesId,
            ).firstOrNull()
        }
        // The timestamp is 0 when no verified row exists, and the check below treats 0 as
        // unverified.
        val verifiedAt = SearchDatabase(c, "combined-catalog.db").use { catalog ->
            catalog.readableDatabase.rawQuery(
                "SELECT checked FROM verified_facts WHERE account=? AND kind='series' AND id=?",
                arrayOf(accountKey, seriesId),
            ).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        }
        // The catalog identity is only trusted when it was verified no later than the saved progress
        // and the listing names still agree.
        val verifiedCandidate = candidate
            ?.takeIf {
                // Example: checked at 100 with progress updated at 150 keeps the identity; checked
                // at 200 drops it, and resolve then runs without an identity.
                verifiedAt > 0L &&
                    verifiedAt <= progress.updated &&
                    SourceMatchRules.sameListingName(progress.series.name, it.result.name)
            }
        val identity = verifiedCandidate?.identity
        // The match may be null; play then routes the result to findOther instead of playResolved.
        val match = SeriesResumeRules.resolve(progress, data, identity = identity)
        if (
            owner != ProviderLibraryOptions.owner(c) ||
            profile != ProfileStore.activeId(c)
        ) return null
        return Saved(reference, progress, identity, null, owner, profile, match)
    }

    /**
     * Removing the token makes any result still in flight fail its identity check, and lets play
     * accept a new request.
     */
    fun cancel(activity: Activity) {
        pending.remove(activity)
    }

    /**
     * Prefers the mapped episode over the saved one; e.g. a completed S2 E5 with no match gives "▶
     * Play next S2 E5".
     */
    fun label(saved: Saved): String {
        val episode = saved.match?.episode?.item ?: saved.progress.episode
        val action = if (saved.progress.completed) "▶ Play next" else "▶ Resume"
        return "$action S${episode.season} E${episode.episode}"
    }

    /**
     * True only when saved exists and either there is no current progress or saved is strictly
     * newer; equal timestamps give false.
     */
    fun usable(saved: Saved?, current: WatchProgress?): Boolean =
        saved != null && (current == null || saved.progress.updated > current.updated)

    /**
     * Wraps one episode as a candidate row for SourceMatchDecisions, named like "Show S1E3 Pilot",
     * keyed by the reference's account key, with blank image and category.
     */
    private fun decisionRow(reference: String, name: String, item: CatalogItem): SourceCandidate =
        SourceCandidate(
            SearchResult(
                kind = "episode",
                id = item.id,
                key = item.id,
                name = "$name S${item.season}E${item.episode} ${item.name}",
                image = "",
                extension = item.extension,
                category = "",
                providerKey = reference.substringBefore(':'),
            ),
            identity = null,
        )

    fun play(activity: Activity, saved: Saved, targetProvider: Provider, data: SeriesDetails) {
        // While a request is pending for this activity, further taps are ignored until it finishes
        // or cancel runs.
        if (pending.containsKey(activity)) return
        // A newer request or cancel() replaces this token, so stale results are dropped.
        val generation = Any()
        pending[activity] = generation
        // load runs again from the stored reference so the decision uses current history, and the
        // target provider's own progress for this series is read alongside it.
        worker.execute {
            // Any exception from either lookup becomes a failure, which leads to the retry toast
            // below.
            val result = runCatching {
                val mapped = load(
                    activity,
                    attach(Intent(), saved.reference, saved.progress.series.name),
                    targetProvider,
                    data,
                )
                val targetReference = ProviderLibraryRules.reference(
                    SeriesHistory.identity(targetProvider),
                    "series",
                    data.summary.id,
                )
                val newerTarget = CombinedHistory.seriesForKeys(
                    activity,
                    listOf(SeriesHistory.identity(targetProvider)),
                ).firstOrNull {
                    it.series.id == targetReference &&
                        SourceMatchRules.sameListingName(it.series.name, data.summary.name)
                }
                mapped to newerTarget
            }
            activity.runOnUiThread {
                // A newer request or cancel has replaced the token, so this result is dropped.
                if (pending[activity] !== generation) return@runOnUiThread
                pending.remove(activity)
                // Nothing is shown if the activity is closing or the account or profile changed
                // while the lookup ran.
                if (
                    activity.isFinishing || activity.isDestroyed ||
                    saved.owner != ProviderLibraryOptions.owner(activity) ||
                    saved.profile != ProfileStore.activeId(activity)
                ) return@runOnUiThread
                result.onSuccess { (mapped, newerTarget) ->
                    when {
                        // Target history wins when mapped is null or not newer; if WatchRules.next
                        // returns null, nothing opens.
                        newerTarget != null && !usable(mapped, newerTarget) -> {
                            WatchRules.next(data, newerTarget)?.let { next ->
                                SeriesEpisodeNavigation.open(
                                    activity,
                                    SeriesHistory.identity(targetProvider),
                                    next,
                                    EpisodeOrder.next(data.episodes, next.item.id),
                                    WatchRules.resume(newerTarget, next.item.id),
                                    saved.owner,
                                    saved.profile,
                                )
                            }
                        }
                        // A resolved match goes straight to playback, subject to confirmation.
                        mapped?.match != null -> playResolved(activity, mapped, targetProvider, data)
                        // Progress without a match is tried on other providers first.
                        mapped != null -> findOther(activity, mapped, targetProvider, data)
                        else -> Toast.makeText(
                            activity,
                            "Your saved history changed. Reopen the series to refresh its resume point.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }.onFailure {
                    // Shown when reading history threw; nothing was written.
                    Toast.makeText(
                        activity,
                        "Could not read saved progress. It has not been changed; please retry.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * Installs a fresh token, because play removed its own before calling this, so cancel or a new
     * play can still invalidate the asynchronous fallback search.
     */
    private fun findOther(
        activity: Activity,
        saved: Saved,
        provider: Provider,
        data: SeriesDetails,
    ) {
        val generation = Any()
        pending[activity] = generation
        Toast.makeText(
            activity,
            "Checking other selected providers for your saved episode…",
            Toast.LENGTH_SHORT,
        ).show()
        // The saved episode is retargeted to the series id taken from the reference before
        // searching.
        val failedItem = saved.progress.episode.copy(seriesId = saved.reference.substringAfterLast(':'))
        ContentFallback.next(
            activity,
            failedItem,
            saved.progress.position,
            saved.progress.duration,
            emptySet(),
            source = provider,
            savedProgress = saved.progress,
            historyKey = saved.reference.substringBefore(':'),
        ) { fallback ->
            if (pending[activity] !== generation) return@next
            pending.remove(activity)
            if (
                activity.isFinishing || activity.isDestroyed ||
                saved.owner != ProviderLibraryOptions.owner(activity) ||
                saved.profile != ProfileStore.activeId(activity)
            ) return@next
            // Navigation happens only when the fallback carries an episode; after opening it, the
            // saved reference is linked to the fallback's series reference.
            val matched = fallback?.episode
            if (fallback != null && matched != null) {
                val fallbackReference = ProviderLibraryRules.reference(fallback.entry.key, "series", matched.item.seriesId)
                SeriesEpisodeNavigation.open(
                    activity,
                    fallback.entry.key,
                    matched,
                    fallback.next,
                    fallback.resumePosition ?: saved.progress.position,
                    saved.owner,
                    saved.profile,
                ) {
                    SeriesContinuity.record(
                        activity,
                        saved.reference,
                        fallbackReference,
                        saved.progress.series.name,
                        matched.item.seriesName,
                    )
                }
            } else {
                // Reached only with a null match, since findOther is called only then, so
                // playResolved shows the "Saved progress kept" dialog.
                playResolved(activity, saved, provider, data)
            }
        }
    }

    private fun playResolved(
        activity: Activity,
        saved: Saved,
        provider: Provider,
        data: SeriesDetails,
    ) {
        // Another owner or profile silently ends the flow, with no message.
        if (
            saved.owner != ProviderLibraryOptions.owner(activity) ||
            saved.profile != ProfileStore.activeId(activity)
        ) return
        // Without a match, the user may open the original listing, as a television or mobile
        // activity depending on the device, which also finishes this activity.
        val match = saved.match ?: run {
            AlertDialog.Builder(activity)
                .setTitle("Saved progress kept")
                .setMessage(
                    "That saved episode could not be safely matched on this provider. You can choose a newer episode below, or check the original provider. Your saved position has not been changed.",
                )
                .setPositiveButton("Open original provider") { _, _ ->
                    SeriesEpisodeNavigation.withSource(
                        activity,
                        saved.reference.substringBefore(':'),
                        saved.owner,
                        saved.profile,
                    ) {
                        val seriesId = saved.reference.substringAfterLast(':')
                        activity.startActivity(
                            if (DeviceForm.television(activity)) {
                                Intent(activity, SeriesActivity::class.java).putExtra("series_id", seriesId)
                            } else {
                                Intent(activity, MobileSeriesActivity::class.java).putExtra("id", seriesId)
                            }.putExtra("name", saved.progress.series.name)
                                .putExtra("image", saved.progress.series.image),
                        )
                        activity.finish()
                    }
                }
                .setNegativeButton("Keep browsing", null)
                .show()
            return
        }
        val targetReference = ProviderLibraryRules.reference(
            SeriesHistory.identity(provider),
            "series",
            data.summary.id,
        )
        val savedRow = decisionRow(
            saved.reference,
            saved.progress.series.name,
            saved.progress.episode,
        )
        val target = decisionRow(targetReference, data.summary.name, match.mapped.item)
        // A weak match needs a stored decision with status above 0; 0 or below asks the user, and
        // confirming saves the decision so the same pair is not asked again.
        if (!match.strong && SourceMatchDecisions(activity).status(savedRow, target) <= 0) {
            AlertDialog.Builder(activity)
                .setTitle("Confirm saved episode")
                .setMessage(
                    "Your saved episode: S${saved.progress.episode.season} E${saved.progress.episode.episode} · ${saved.progress.episode.name}\n" +
                        "Available episode: S${match.mapped.item.season} E${match.mapped.item.episode} · ${match.mapped.item.name}\n\n" +
                        "${match.reason}. Continue only if these are the same episode. Your original progress is preserved.",
                )
                .setPositiveButton("Confirm & resume") { _, _ ->
                    if (
                        saved.owner == ProviderLibraryOptions.owner(activity) &&
                        saved.profile == ProfileStore.activeId(activity)
                    ) {
                        SourceMatchDecisions(activity).save(savedRow, target, true)
                        openResolved(activity, provider, match, data, saved, targetReference)
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }
        openResolved(activity, provider, match, data, saved, targetReference)
    }

    /**
     * Opens the mapped episode at the match position with the following episode from EpisodeOrder,
     * and passes a block that links the saved reference to the target reference.
     */
    private fun openResolved(
        activity: Activity,
        provider: Provider,
        match: SeriesResumeRules.Match,
        data: SeriesDetails,
        saved: Saved,
        targetReference: String,
    ) {
        SeriesEpisodeNavigation.open(
            activity,
            SeriesHistory.identity(provider),
            match.episode,
            EpisodeOrder.next(data.episodes, match.episode.item.id),
            match.position,
            saved.owner,
            saved.profile,
        ) {
            SeriesContinuity.record(
                activity,
                saved.reference,
                targetReference,
                saved.progress.series.name,
                data.summary.name,
            )
        }
    }
}
