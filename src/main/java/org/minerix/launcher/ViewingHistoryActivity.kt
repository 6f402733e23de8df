package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.Toast
import java.util.concurrent.Executors

/** Small, deliberate control for removing a resume card without deleting watched/library memory. */
internal class ViewingHistoryActivity : Activity() {
    /**
     * Counter that every render and onDestroy increment; async callbacks capture its value as a
     * ticket and return without drawing once it has moved on, so only the newest render draws.
     */
    private var generation = 0
    /**
     * A single background thread loads history, so loads run in order instead of overlapping;
     * shutdownNow in onDestroy interrupts a load still running.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * The counter goes up before shutdown, so any callback that still reaches the UI thread sees a
     * stale ticket and returns.
     */
    override fun onDestroy() { generation += 1; worker.shutdownNow(); super.onDestroy() }
    override fun onResume() { super.onResume(); render() }
    /**
     * Skipped while finishing, so a change notice cannot start a new load on a closing screen.
     */
    fun cloudDataChanged() { if (!isFinishing) render() }

    /**
     * Any load failure or missing field yields an empty string, which compares like having no
     * account.
     */
    private fun owner() = runCatching { MembershipStore(this).load().optJSONObject("status")?.optString("accountId").orEmpty() }.getOrDefault("")
    /**
     * True only when the account, active profile and provider identity still match the values
     * captured at render time; an exception counts as a change.
     */
    private fun current(identity: String, account: String, profile: String) = runCatching {
        owner() == account && ProfileStore.activeId(this) == profile &&
            CredentialStore(this).load()?.let(SeriesHistory::identity) == identity
    }.getOrDefault(false)

    private fun render() {
        val body = AccountSettingsUi.page(this, "Continue Watching",
            "Remove a resume entry or clear the list for the providers in your library. Watched badges, My List and recordings are kept.")
        // With no stored provider there is nothing to list, so the page shows a notice and stops
        // before any async work.
        val provider = runCatching { CredentialStore(this).load() }.getOrNull() ?: run {
            AccountSettingsUi.card(body, "No provider selected", "Connect a provider to manage its Continue Watching list.")
            AccountSettingsUi.button(body, "Back") { finish() }
            return
        }
        val scope = ProfileStore.activeId(this); val identity = SeriesHistory.identity(provider); val account = owner()
        val ticket = ++generation
        CloudSync.availableProviders(this) { discovered ->
            if (ticket != generation || !current(identity, account, scope) || isFinishing) return@availableProviders
            val libraryOptions = ProviderLibraryOptions(this)
            // A combined library keeps every selected provider; otherwise only the provider whose
            // key equals the current identity.
            val available = if (libraryOptions.combined) discovered.filter { it.key in libraryOptions.selected() } else discovered.filter { it.key == identity }
            // Falls back to the current provider alone, so the list of providers is never empty.
            val providers = available.ifEmpty { listOf(SavedProvider(identity, ProviderLibraryRules.label(provider), provider)) }
            worker.execute {
                // Combined mode adds retained sources for series; distinct drops a key that is
                // both selected and retained.
                val sourceKeys = (providers.map(SavedProvider::key) +
                    if (libraryOptions.combined) SeriesContinuity.retainedSources(this) else emptyList()).distinct()
                // A failure while loading becomes a Failure result and shows the unavailable card.
                val loaded = runCatching {
                    // Ids split at colons: "abc:x:42" gives hash "abc" and id "42"; an id with no
                    // colon gives the whole string for both. Each label is paired with a deferred
                    // removal.
                    val movies = CombinedHistory.movies(this, providers).filterNot(MovieProgress::completed).map { movie ->
                        val hash = movie.item.id.substringBefore(':'); val id = movie.item.id.substringAfterLast(':')
                        "Movie · ${movie.item.name} · ${providers.firstOrNull { it.key == hash }?.name.orEmpty()}" to {
                            CloudProviderArchive.hideContinueWatching(this, hash, setOf(id), emptySet(), false, scope)
                        }
                    }
                    val series = CombinedHistory.seriesForKeys(this, sourceKeys).filterNot(WatchProgress::hidden).map { item ->
                        val hash = item.series.id.substringBefore(':'); val id = item.series.id.substringAfterLast(':')
                        "TV · ${item.series.name} · ${providers.firstOrNull { it.key == hash }?.name ?: "Previous provider"}" to {
                            CloudProviderArchive.hideContinueWatching(this, hash, emptySet(), setOf(id), false, scope)
                        }
                    }
                    movies + series
                }
                runOnUiThread {
                    // Repeats the stale check, because the generation, account or profile may have
                    // changed while the worker ran.
                    if (ticket != generation || !current(identity, account, scope) || isFinishing) return@runOnUiThread
                    loaded.onSuccess { entries ->
                        AccountSettingsUi.card(body, "${entries.size} resume entries",
                            "Cloud Sync shares removals when enabled and eligible. Offline changes stay queued. New playback can create a new resume point; another device already playing may add fresh progress.")
                        if (entries.isNotEmpty()) {
                            AccountSettingsUi.button(body, "Remove an Entry") {
                                AlertDialog.Builder(this).setTitle("Choose an entry to remove")
                                    .setItems(entries.map { it.first }.toTypedArray()) { _, selected ->
                                        val selectedEntry = entries[selected]
                                        // A second confirmation; the removal goes through change,
                                        // so the identity is checked again at click time.
                                        AlertDialog.Builder(this).setTitle("Remove from Continue Watching?").setMessage(selectedEntry.first)
                                            .setPositiveButton("Remove") { _, _ -> change(identity, account, scope) { selectedEntry.second() } }
                                            .setNegativeButton("Cancel", null).show()
                                    }.setNegativeButton("Back", null).show()
                            }
                            // Clearing passes true with empty id sets for every source key,
                            // including retained ones in combined mode.
                            AccountSettingsUi.button(body, "Clear All Continue Watching") {
                                AlertDialog.Builder(this).setTitle("Clear Continue Watching?")
                                    .setMessage("Remove movie and series cards for the providers in this library, including known cloud entries when sync is configured. Watched badges, My List, provider details and recordings are kept.")
                                    .setPositiveButton("Clear List") { _, _ -> change(identity, account, scope) { sourceKeys.forEach { CloudProviderArchive.hideContinueWatching(this, it, emptySet(), emptySet(), true, scope) } } }
                                    .setNegativeButton("Cancel", null).show()
                            }
                        }
                        AccountSettingsUi.button(body, "Back") { finish() }
                    }.onFailure {
                        AccountSettingsUi.card(body, "History unavailable", "Please try again. Your saved history is kept.")
                        AccountSettingsUi.button(body, "Back") { finish() }
                    }
                }
            }
        }
    }

    /**
     * Guards each removal: if the account, profile or provider changed, the action is dropped, a
     * toast explains why and the page is rendered again.
     */
    private fun change(identity: String, account: String, scope: String, action: () -> Unit) {
        if (!current(identity, account, scope)) { Toast.makeText(this, "The account, profile or provider changed. Choose an entry again.", Toast.LENGTH_LONG).show(); render(); return }
        // Refreshes sync, then re-renders so the list reflects the removal.
        action(); CloudSync.refresh(this); render()
    }
}
