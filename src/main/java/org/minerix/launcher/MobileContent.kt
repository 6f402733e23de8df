/*
 * Opens search results and watch progress, routing either straight to a details or playback screen
 * or, when the combined library option is on, through SeriesBrowseSource.show and
 * CloudSync.activateProviderWhen first. The busy flag blocks a second request while one is
 * pending. The epoch counter is copied into a ticket per request, and every callback checks it
 * through isAllowed. Once cancel or a newer open bumps the epoch, older callbacks do nothing.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.widget.Toast

internal class MobileContent(
    private val activity: Activity,
    private val entries: () -> List<SavedProvider>,
    private val valid: () -> Boolean
) {
    /**
     * Set when a request starts and cleared in launch, launchEpisode, the finish callback and on
     * activation failure, so taps during that window are ignored.
     */
    private var busy = false
    /**
     * Incremented by every open and cancel; a callback acts only while its captured ticket still
     * equals this value.
     */
    private var epoch = 0
    /**
     * Releases the busy lock and invalidates every pending callback, since their tickets no longer
     * match.
     */
    fun cancel() {
        busy = false
        epoch++
    }

    fun open(item: SearchResult, preferRequested: Boolean = false) {
        if (busy || !valid()) return
        busy = true
        epoch++
        val ticket = epoch
        // Read once when the request starts and handed to CloudSync.activateProviderWhen for the
        // chosen row.
        val originKey = ProviderLibraryOptions.owner(activity)
        val options = ProviderLibraryOptions(activity)
        // Without the combined library the item is its own row, so no provider activation happens.
        if (!options.combined) {
            launch(item, ticket, item)
            return
        }
        SeriesBrowseSource.show(
            activity = activity,
            entries = entries(),
            item = item,
            allowed = { isAllowed(ticket) },
            cancel = { busy = false },
            preferRequested = preferRequested
        ) { _, row ->
            CloudSync.activateProviderWhen(
                activity,
                row.providerKey,
                originKey,
                allowed = { isAllowed(ticket) }
            ) { activated, error ->
                if (isAllowed(ticket)) when {
                    // A null activation or any error counts as failure, which releases the lock
                    // and shows the error text or a fallback message.
                    activated == null || error != null -> {
                        busy = false
                        Toast.makeText(activity, error ?: "Provider unavailable.", Toast.LENGTH_LONG).show()
                    }
                    else -> launch(item, ticket, row)
                }
            }
        }
    }

    /**
     * For example, open takes ticket 3 and cancel then sets epoch to 4, so a later callback
     * holding 3 returns false here.
     */
    private fun isAllowed(ticket: Int): Boolean =
        ticket == epoch && valid() && !activity.isFinishing && !activity.isDestroyed
    private fun launch(
        item: SearchResult,
        ticket: Int,
        row: SearchResult
    ) {
        // Cleared before the check so that a stale ticket still unlocks the next request.
        busy = false
        if (!isAllowed(ticket)) return
        // A movie row goes to MovieDetailsActivity; any other kind opens MobileSeriesActivity with
        // the row's id, name and image.
        val intent = if (row.kind == "movie") MovieDetailsActivity.intent(
            activity,
            CatalogItem(row.id, row.name, "movie", row.image, row.extension)
        ) else Intent(activity, MobileSeriesActivity::class.java)
            .putExtra("id", row.id)
            .putExtra("name", row.name)
            .putExtra("image", row.image)
        // In combined mode the row may come from another provider, so the original item's
        // reference is attached as its resume origin.
        if (row.kind == "series" && ProviderLibraryOptions(activity).combined)
            SeriesResumeOrigin.attach(
                intent,
                ProviderLibraryRules.reference(item.providerKey, "series", item.id),
                item.name
            )
        activity.startActivity(intent)
    }

    fun episode(progress: WatchProgress) {
        if (busy || !valid()) return
        val show = progress.series
        // For "p1:42" the key is "p1" and the bare id "42"; an id without ':' yields the whole id
        // for both.
        val key = show.id.substringBefore(':')
        val combined = ProviderLibraryOptions(activity).combined
        // A finished series without the combined library reopens the series page using the full
        // prefixed id.
        if (progress.completed && !combined) {
            open(
                SearchResult("series", show.id, show.id, show.name, show.image, "", "", "")
            )
            return
        }
        // In combined mode the bare id goes in both id slots and the prefix in the last argument,
        // then the normal open flow runs.
        if (combined) {
            open(
                SearchResult(
                    "series",
                    show.id.substringAfterLast(':'),
                    show.id.substringAfterLast(':'),
                    show.name,
                    show.image,
                    "",
                    "",
                    key
                )
            )
            return
        }
        if (!combined) {
            // Unfinished progress without the combined library resumes playback directly.
            launchEpisode(progress, show)
            return
        }
        busy = true
        epoch++
        val ticket = epoch
        val originKey = ProviderLibraryOptions.owner(activity)
        CloudSync.activateProviderWhen(
            activity,
            key,
            originKey,
            allowed = { ticket == epoch && valid() }
        ) { activated, error ->
            if (ticket == epoch && valid()) {
                busy = false
                if (activated == null || error != null) Toast.makeText(
                    activity,
                    error ?: "Provider unavailable.",
                    Toast.LENGTH_LONG
                ).show() else launchEpisode(progress, show)
            }
        }
    }

    /**
     * The episode copy takes the bare series id plus the show's name and image, and the saved
     * position travels as the resume_position extra.
     */
    private fun launchEpisode(progress: WatchProgress, show: SeriesSummary) {
        if (!valid()) return
        busy = false
        activity.startActivity(
            PlaybackActivity.catalogIntent(
                activity,
                progress.episode.copy(
                    seriesId = show.id.substringAfterLast(':'),
                    seriesName = show.name,
                    seriesImage = show.image
                )
            ).putExtra("resume_position", progress.position)
        )
    }
}
