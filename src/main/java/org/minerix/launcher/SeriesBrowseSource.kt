/*
 * Sends a saved search result into provider selection, first finding another copy when the item is
 * a series held by a provider that is not among the entries. Anything else goes directly to
 * ProviderSelection.show. For such a series, a shared worker thread looks up candidate copies in
 * the local catalog and filters them by provider, language, match confidence and stored decisions.
 * It then passes the results back to the UI thread. There the first validated copy opens
 * automatically; otherwise the user picks one and confirms it. Every path ends in
 * ProviderSelection or in cancel.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SeriesBrowseSource {
    /**
     * One thread shared by every call, so lookups run one at a time in the order they were
     * submitted. It is never shut down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    fun show(
        activity: Activity,
        entries: List<SavedProvider>,
        item: SearchResult,
        allowed: () -> Boolean,
        cancel: () -> Unit,
        preferRequested: Boolean = false,
        chosen: (SavedProvider, SearchResult) -> Unit
    ) {
        val requestedProviderIsSelected = entries.any { it.key == item.providerKey }
        // For example, a movie from any provider, or a series whose providerKey matches an entry,
        // skips the lookup. Requested auto-pick is passed only for non-series items, so a series
        // that reaches this point always gets false.
        if (item.kind != "series" || requestedProviderIsSelected) {
            ProviderSelection.show(
                activity,
                entries,
                item,
                allowed = allowed,
                cancel = cancel,
                preferRequested = preferRequested && item.kind != "series",
                chosen = chosen
            )
            return
        }

        // Owner and profile are captured before the background work starts so that isStillValid
        // can compare them afterwards.
        val owner = ProviderLibraryOptions.owner(activity)
        val profile = ProfileStore.activeId(activity)
        // The request is stale once the caller, the activity, the owner or the profile changed.
        fun isStillValid(): Boolean =
            allowed() &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                owner == ProviderLibraryOptions.owner(activity) &&
                profile == ProfileStore.activeId(activity)

        // Look up matching copies of the series on the selected providers off the UI thread.
        worker.execute {
            // Any exception from opening the database or matching becomes a failure. The UI step
            // then falls back to the item itself with no candidates, which ends in the toast.
            val lookup = runCatching {
                SearchDatabase(activity, "combined-catalog.db").use { database ->
                    val entryKeys = entries.map { it.key }
                    val familyCandidates = database.sourceCandidates(entryKeys, item.providerKey, "series", item.id)
                    // The first family candidate becomes primary only when its listing name
                    // matches the item's name. Otherwise the item itself is used, with a null
                    // second argument.
                    val primary = familyCandidates
                        .firstOrNull()
                        ?.takeIf { SourceMatchRules.sameListingName(item.name, it.result.name) }
                        ?: SourceCandidate(item, null)
                    // When no family candidates exist, the lookup falls back to a series search by
                    // name across the entry keys.
                    val candidates = familyCandidates.ifEmpty {
                        database.candidates(entryKeys, "series", item.name).map { SourceCandidate(it, null) }
                    }
                    val languageFilter = LanguageFilter(activity, profile)
                    val decisions = SourceMatchDecisions(activity)
                    // A candidate must pass all four checks: its provider is among the entries,
                    // its detected language is accepted, its confidence is not NONE, and its
                    // stored decision status is not negative.
                    val compatible = candidates.filter { candidate ->
                        entries.any { it.key == candidate.result.providerKey } &&
                            languageFilter.acceptsDetected(candidate.language) &&
                            SourceMatchRules.assess(primary, candidate, candidates).confidence != SourceMatchRules.Confidence.NONE &&
                            decisions.status(primary, candidate) >= 0
                    }
                    // Primary is put first and duplicates are dropped by reference, so primary
                    // appears exactly once even if it is also among the candidates.
                    val allCandidates = (listOf(primary) + candidates)
                        .distinctBy { SmartSourceRules.reference(it.result) }
                    // Keeps the order returned by SmartSourceRules but retains only copies whose
                    // reference also appears in compatible.
                    val validated = SmartSourceRules.compatible(primary, allCandidates, decisions::status)
                        .filter { validatedCandidate ->
                            compatible.any {
                                SmartSourceRules.reference(it.result) ==
                                    SmartSourceRules.reference(validatedCandidate.result)
                            }
                        }
                    Triple(primary, compatible, validated)
                }
            }
            activity.runOnUiThread {
                // Validity is checked before the lookup result is read, so a stale request cancels
                // without showing anything.
                if (!isStillValid()) {
                    cancel()
                    return@runOnUiThread
                }
                val (primary, candidates, validated) =
                    lookup.getOrDefault(
                        Triple(SourceCandidate(item, null), emptyList(), emptyList())
                    )
                // The first validated copy opens without asking. Passing isStillValid lets the
                // selection step stop if the request goes stale later.
                if (validated.isNotEmpty()) {
                    val best = validated.first()
                    if (isStillValid()) {
                        ProviderSelection.show(
                            activity,
                            entries,
                            best.result,
                            allowed = ::isStillValid,
                            cancel = cancel,
                            chosen = chosen
                        )
                    } else {
                        cancel()
                    }
                    return@runOnUiThread
                }
                // An empty list here also covers a failed lookup, because of the default above.
                if (candidates.isEmpty()) {
                    Toast.makeText(
                        activity,
                        "Your saved history is kept. No matching series is cached on the selected providers. Refresh or search for another copy.",
                        Toast.LENGTH_LONG
                    ).show()
                    cancel()
                    return@runOnUiThread
                }
                // At most 16 rows are shown, and dialog indexes map back into candidates because
                // the labels keep the same order. The call to first always finds a provider, since
                // compatible only holds copies whose provider is among the entries.
                val labels = candidates.take(16).map { candidate ->
                    val provider = entries.first { it.key == candidate.result.providerKey }
                    "${provider.name} · ${candidate.result.name}"
                }.toTypedArray()
                AlertDialog.Builder(activity)
                    .setTitle("Choose a matching series")
                    .setMessage(null)
                    .setItems(labels) { _, index ->
                        val row = candidates[index]
                        AlertDialog.Builder(activity)
                            .setTitle("Confirm same series")
                            .setMessage(
                                "Saved: ${item.name}\nAvailable: ${row.result.name}\n\n" +
                                    "Confirm only if this is the same series and version. Saved episodes are checked separately before resuming."
                            )
                            .setPositiveButton("Confirm") { _, _ ->
                                if (isStillValid()) {
                                    // The confirmation is stored against primary and validity is
                                    // checked again before opening, so a request that went stale
                                    // meanwhile still cancels.
                                    SourceMatchDecisions(activity).save(primary, row, true)
                                    if (isStillValid()) {
                                        ProviderSelection.show(
                                            activity,
                                            entries,
                                            row.result,
                                            allowed = ::isStillValid,
                                            cancel = cancel,
                                            chosen = chosen
                                        )
                                    } else {
                                        cancel()
                                    }
                                } else {
                                    cancel()
                                }
                            }
                            .setNegativeButton("Cancel") { _, _ -> cancel() }
                            .setOnCancelListener { cancel() }
                            .show()
                    }
                    .setNegativeButton("Cancel") { _, _ -> cancel() }
                    .setOnCancelListener { cancel() }
                    .show()
            }
        }
    }
}
