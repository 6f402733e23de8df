/*
 * Works out which saved provider should serve a search result and reports the pick through the
 * chosen callback, either automatically or through a user-driven provider list. Candidate rows are
 * read from the catalogue database on a background thread. All filtering, ranking and dialogs then
 * run back on the UI thread. A shared AtomicBoolean makes chosen and cancel mutually exclusive,
 * and each fires at most once. valid() is checked again after every asynchronous hop, so a
 * finished activity or a switched owner or profile abandons the selection.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object ProviderSelection {
    /**
     * One thread is shared by every call, so database reads for overlapping selections run one at
     * a time, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Returns at once and delivers the outcome later on the UI thread. The order of entries
     * matters because each provider's index becomes part of its rank, and fallback is used only
     * when the database yields no candidates.
     */
    fun show(
        activity: Activity,
        entries: List<SavedProvider>,
        item: SearchResult,
        fallback: List<SearchResult> = emptyList(),
        allowed: () -> Boolean = { true },
        cancel: () -> Unit = {},
        manual: Boolean = false,
        preferRequested: Boolean = false,
        chosen: (SavedProvider, SearchResult) -> Unit
    ) {
        // Owner and profile are captured now so that valid() can detect a switch that happens
        // while the read is queued or a dialog is open.
        val owner = ProviderLibraryOptions.owner(activity)
        val profile = ProfileStore.activeId(activity)
        val resolved = AtomicBoolean(false)
        // safeChoose sets the same flag, so cancel never runs after chosen has fired and never
        // runs twice.
        fun stop() { if (resolved.compareAndSet(false, true)) cancel() }
        // The selection is only valid while the activity, library owner and profile stay unchanged.
        fun valid() =
            !resolved.get() && !activity.isFinishing && !activity.isDestroyed &&
            owner == ProviderLibraryOptions.owner(activity) &&
            profile == ProfileStore.activeId(activity)
        // Stays null in automatic mode, which makes the later progress?.dismiss() calls no-ops
        // there.
        var progress: AlertDialog? = null
        if (manual) {
            progress = AlertDialog.Builder(activity)
                .setTitle("Change Provider")
                .setMessage("Finding available providers…")
                .setNegativeButton("Cancel") { _, _ -> stop() }
                .create()
            // Back press or an outside tap also resolves the selection as cancelled.
            progress.setOnCancelListener { stop() }
            progress.show()
        }
        // Marks when the task was queued, so the first sample records how long it waited behind
        // earlier selections.
        val queuedAt = System.nanoTime()
        worker.execute {
            CataloguePerf.sample("selection.worker.wait", System.nanoTime() - queuedAt)
            // runCatching turns any database failure into a failed Result; both branches read it
            // with getOrDefault(emptyList()), so a failed read behaves exactly like finding no
            // candidates.
            val rowsResult = runCatching {
                CataloguePerf.measure("selection.read") {
                    // use closes the database when the block ends, even on an exception; an
                    // invalid selection skips the query and yields an empty list.
                    SearchDatabase(activity, "combined-catalog.db").use { db ->
                        if (!valid()) return@use emptyList()
                        db.sourceCandidates(entries.map { it.key }, item.providerKey, item.kind, item.id)
                            .ifEmpty {
                                // Fallback rows of the same kind whose provider is saved are
                                // wrapped with a null identity, so later feature and caption
                                // checks treat them as unknown.
                                fallback.filter { it.kind == item.kind && entries.any { e -> e.key == it.providerKey } }
                                    .map { SourceCandidate(it, null) }
                            }
                    }
                }
            }
            // Marks the hand-off, so the next sample records the delay before the UI thread runs
            // the block.
            val posted = System.nanoTime()
            activity.runOnUiThread {
                CataloguePerf.sample("selection.main.wait", System.nanoTime() - posted)
                // A manual selection is abandoned once its progress dialog is no longer showing.
                if (!valid() || !allowed() || (manual && progress?.isShowing != true)) {
                    progress?.dismiss()
                    stop()
                    return@runOnUiThread
                }
                progress?.dismiss()
                // Validity is checked again at the moment of choosing, because this can be reached
                // later from dialogs or the series chooser; the compareAndSet stops a second tap
                // from calling chosen twice.
                fun safeChoose(row: SearchResult) {
                    if (!valid() || !allowed()) return stop()
                    val provider = entries.firstOrNull { it.key == row.providerKey } ?: return
                    if (resolved.compareAndSet(false, true)) chosen(provider, row)
                }
                // Automatic selection: pick the best-ranked compatible source.
                if (!manual) {
                    // Rows are deduplicated by their reference and limited to saved providers, so
                    // the entries.first lookups below find a provider for each kept row.
                    val rows = rowsResult.getOrDefault(emptyList())
                        .distinctBy { SmartSourceRules.reference(it.result) }
                        .filter { row -> entries.any { it.key == row.result.providerKey } }
                    // The anchor is the row for the requested item itself; every compatibility
                    // check is measured against it.
                    val anchor = rows.firstOrNull { SmartSourceRules.reference(it.result) == SmartSourceRules.reference(item) }
                    if (anchor == null) {
                        Toast.makeText(activity, "This title's saved source is unavailable. Refresh the library and retry.", Toast.LENGTH_LONG).show()
                        stop()
                        return@runOnUiThread
                    }
                    // The anchor exists but its name no longer matches the item's, so nothing is
                    // chosen.
                    if (!SourceMatchRules.sameListingName(item.name, anchor.result.name)) {
                        Toast.makeText(activity, "This listing changed during the update. Refresh the library and select it again.", Toast.LENGTH_LONG).show()
                        stop()
                        return@runOnUiThread
                    }
                    // With an active mirror session, only rows whose provider key equals the
                    // session's source identity survive the filter below.
                    val shared = MirrorSession.active?.sourceIdentity()
                    // Ranking is skipped when the caller prefers the requested source and no
                    // mirror session points elsewhere.
                    if (preferRequested && (shared == null || shared == anchor.result.providerKey)) {
                        safeChoose(anchor.result)
                        return@runOnUiThread
                    }
                    val languages = LanguageFilter(activity, profile)
                    val compatible = CataloguePerf.measure("selection.match") {
                        val matchDecisions = SourceMatchDecisions(activity)
                        // For series, rows are kept if they are the anchor, or if the match rules
                        // give a confidence other than NONE using evidence from all rows and no
                        // learned decision is negative; other kinds delegate to
                        // SmartSourceRules.compatible.
                        val filtered = if (item.kind == "series") {
                            val evidence = SourceMatchRules.evidence(rows)
                            rows.filter { row ->
                                SmartSourceRules.reference(row.result) == SmartSourceRules.reference(anchor.result) ||
                                    (the@{
                                        val match = SourceMatchRules.assess(anchor, row, evidence)
                                        match.confidence != SourceMatchRules.Confidence.NONE &&
                                            matchDecisions.status(anchor, row) >= 0
                                    })()
                            }
                        } else SmartSourceRules.compatible(anchor, rows, matchDecisions::status)
                        filtered
                    }
                        .filter { SmartSourceRules.reference(it.result) == SmartSourceRules.reference(anchor.result) || languages.acceptsDetected(it.language) }
                        .filter { shared == null || it.result.providerKey == shared }
                    val memory = ContentSourceMemory(activity, owner, profile)
                    val preferred = memory.preferredFor(anchor.result, anchor.identity)
                    val ranks = CataloguePerf.measure("selection.rank") {
                        // Health tier: a fresh "online" state gives 0, a fresh "unknown" or
                        // "pending" state, stale health or no health gives 1, and any other fresh
                        // state gives 2. For example, stale "online" health gives 1 because
                        // current is false.
                        compatible.map { row ->
                        val provider = entries.first { it.key == row.result.providerKey }
                        val health = ProviderHealth.cached(activity, provider.provider)
                        val current = ProviderHealthRules.fresh(health)
                        SourceRank(
                            SmartSourceRules.reference(row.result),
                            provider.key,
                            entries.indexOf(provider),
                            when {
                                current && health?.state == "online" -> 0
                                current && health?.state !in listOf("unknown", "pending") -> 2
                                else -> 1
                            },
                            (current && health?.state in listOf("rejected", "inactive", "tls_error")) ||
                                ProviderSubscriptions.cachedFull(activity, provider.provider),
                            memory.failed(SmartSourceRules.reference(row.result)),
                            SourceFeatures.quality(row.result.name, row.identity?.features),
                            row.identity?.features?.captions == true)
                        }
                    }
                    // Empty only when no compatible row remains, for example when every row is
                    // filtered out by language or mirror provider.
                    val best = SmartSourceRules.order(ranks, preferred, ProviderLibraryOptions(activity).pinned).firstOrNull()
                    if (best == null) {
                        Toast.makeText(
                            activity,
                            "No compatible provider is currently available. Check provider status or use Change Provider.",
                            Toast.LENGTH_LONG).show()
                        stop()
                        return@runOnUiThread
                    }
                    // The same ordering is mapped back to full rows, because the series chooser
                    // needs the rows and not just their ranks.
                    val ordered = SmartSourceRules.order(ranks, preferred, ProviderLibraryOptions(activity).pinned)
                        .map { rank -> compatible.first { SmartSourceRules.reference(it.result) == rank.reference } }
                    // Series with no mirror session let SeriesProviderChoice confirm a source from
                    // the ordered list; a null result means none could be confirmed.
                    if (item.kind == "series" && shared == null) {
                        SeriesProviderChoice.choose(
                            activity, entries, anchor, ordered, { valid() && allowed() },
                            ::stop, rows) { row ->
                                if (row != null) safeChoose(row) else {
                                    Toast.makeText(
                                        activity,
                                        "No compatible series source could be confirmed. Refresh or use Change Provider.",
                                        Toast.LENGTH_LONG).show()
                                    stop()
                                }
                            }
                        return@runOnUiThread
                    }
                    // Every other case takes the top-ranked row directly.
                    safeChoose(compatible.first { SmartSourceRules.reference(it.result) == best.reference }.result)
                    return@runOnUiThread
                }
                // Manual selection: let the user pick one of the compatible providers.
                val rows = rowsResult.getOrDefault(emptyList())
                    .distinctBy { SmartSourceRules.reference(it.result) }
                    .filter { row -> entries.any { it.key == row.result.providerKey } }
                if (rows.isEmpty()) {
                    Toast.makeText(activity, "Provider options are unavailable. Refresh your library and try again.", Toast.LENGTH_LONG).show()
                    // stop() returns Unit, so it can be the lambda's return value.
                    return@runOnUiThread stop()
                }
                // Any failure loading credentials gives null, so no row is labelled current.
                val mirrorRoot = runCatching {
                    CredentialStore(activity).load()?.let { SeriesHistory.identity(it) }
                }.getOrNull()
                // Without the anchor there is nothing to compare against, so the selection is
                // cancelled without a message.
                val anchor = rows.firstOrNull { SmartSourceRules.reference(it.result) == SmartSourceRules.reference(item) }
                    ?: return@runOnUiThread stop()
                val learned = SourceMatchDecisions(activity)
                val evidence = SourceMatchRules.evidence(rows)
                val languages = LanguageFilter(activity, profile)
                // Uses the same anchor, match and learned-decision tests as the automatic series
                // path, but for every kind, and it also applies the language check.
                val listed = rows.filter { row ->
                    SmartSourceRules.reference(row.result) == SmartSourceRules.reference(anchor.result) ||
                        (languages.acceptsDetected(row.language) &&
                            SourceMatchRules.assess(anchor, row, evidence).confidence !=
                            SourceMatchRules.Confidence.NONE &&
                            learned.status(anchor, row) >= 0)
                }
                val providerAlert = AlertDialog.Builder(activity)
                    .setTitle("Change Provider · ${item.name}")
                    .setItems(listed.map { row ->
                        val provider = entries.first { it.key == row.result.providerKey }
                        // Labels mark the mirror's current provider and any possible match that
                        // has no learned decision yet.
                        provider.name + (if (row.result.providerKey == mirrorRoot) " · current" else "") +
                            (if (SourceMatchRules.assess(anchor, row, evidence).confidence == SourceMatchRules.Confidence.POSSIBLE && learned.status(anchor, row) == 0) " · confirm match" else "")
                    }.toTypedArray()) { _, index ->
                        val selected = listed[index]
                        val match = SourceMatchRules.assess(anchor, selected, evidence)
                        // Possible matches that were never decided need the user's confirmation first.
                        if (SmartSourceRules.reference(selected.result) != SmartSourceRules.reference(anchor.result) &&
                            match.confidence == SourceMatchRules.Confidence.POSSIBLE &&
                            learned.status(anchor, selected) == 0) {
                            // Confirming records a positive learned decision before choosing, so
                            // the same pair is not asked about again; if the selection became
                            // invalid, confirming does nothing.
                            AlertDialog.Builder(activity)
                                .setTitle("Confirm same programme")
                                .setMessage("${match.reason}. Confirm only if this is the same programme and edition.")
                                .setPositiveButton("Confirm & use") { _, _ ->
                                    if (valid()) { learned.save(anchor, selected, true); safeChoose(selected.result) }
                                }
                                .setNegativeButton("Cancel") { _, _ -> stop() }
                                .setOnCancelListener { stop() }
                                .show()
                        } else safeChoose(selected.result)
                    }
                    .setNegativeButton("Cancel") { _, _ -> stop() }
                    .create()
                // Dismissing the list without picking cancels the selection.
                providerAlert.setOnCancelListener { stop() }
                providerAlert.show()
            }
        }
    }
}
