/*
 * Builds a provider settings page for this device from a list that CloudSync delivers
 * asynchronously. The user can pick the library mode, switch or combine providers, rename, add,
 * edit, remove and restore providers, and check each provider's connection health. load() shows a
 * placeholder page, then fetches the providers, and render() rebuilds the whole page from the
 * entries it gets back. Two snapshots guard every async callback: the generation counter drops
 * replies meant for an older page, and owner blocks writes and label updates after the owner has
 * changed. Most actions finish by calling load() or render(), so the page always shows the stored
 * state again.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.InputFilter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date

/** Settings for switching, renaming, adding and removing saved provider configurations per device. */
class ProviderManagerActivity : Activity() {
    /**
     * Latest provider list from CloudSync, empty until the first reply arrives. Dialogs look up
     * entries[position], so each item list is built from this same list.
     */
    private var entries: List<SavedProvider> = emptyList()
    /**
     * Incremented by every load() and by onDestroy(). Each async callback captures it and returns
     * early if it has changed, so a slow reply for an older page cannot touch a newer page or a
     * destroyed activity.
     */
    private var generation = 0
    /**
     * Snapshot of ProviderLibraryOptions.owner taken at each load and passed to CloudSync calls.
     * Rename, combine and health updates compare it with the current owner and do nothing on a
     * mismatch.
     */
    private var owner = ""
    /**
     * Maps each provider key to the status label in the page currently shown. It is cleared on
     * each render, so checks started for the old page find no label to update.
     */
    private val healthLabels = LinkedHashMap<String, TextView>()

    /**
     * Reloads each time the screen comes to the front, so providers added or edited in the setup
     * activities show up on return.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // The token is bumped before the fetch starts. If load() runs again before this reply
        // arrives, the reply no longer matches generation and is dropped.
        val token = ++generation
        owner = ProviderLibraryOptions.owner(this)
        // Placeholder page while the provider list is fetched; render() later replaces it with a
        // freshly built page.
        AccountSettingsUi.page(
            this,
            "IPTV Providers",
            "Save several providers and choose separate browsing or a combined library. Provider stream allowances are unchanged."
        ).also { root ->
            root.addView(CinemaUi.label(this, "Opening saved providers…", 16f))
        }
        // The reply is applied only while the activity is alive and this is still the latest load.
        CloudSync.availableProviders(this) { result ->
            if (!isFinishing && !isDestroyed && token == generation) {
                entries = result
                render()
            }
        }
    }

    private fun render() {
        // Old labels belong to views that render() is about to replace.
        healthLabels.clear()
        val options = ProviderLibraryOptions(this)
        // The active key is the identity of the stored credentials. Any failure while loading them
        // becomes null, so the summary card shows "No active provider".
        val active = runCatching {
            CredentialStore(this).load()?.let { SeriesHistory.identity(it) }
        }.getOrNull()
        val root = AccountSettingsUi.page(
            this,
            "IPTV Providers",
            "Credentials stay encrypted on this device. Synced providers appear after Cloud Sync is unlocked. " +
                "One provider supplies each selected programme."
        )
        // In combined mode only selected keys that are still saved are counted. For example, 3
        // saved providers with the selection {a, b, z}, where z is no longer saved, gives "2
        // selected providers · 3 saved".
        AccountSettingsUi.card(
            root,
            if (options.combined) "Combined library" else "Separate providers",
            if (options.combined) {
                "${entries.count { it.key in options.selected() }} selected providers · ${entries.size} saved. Browse their content together."
            } else {
                "${entries.size} saved providers · ${entries.firstOrNull { it.key == active }?.name ?: "No active provider"}"
            }
        )
        // The playlist-sharing notice appears only when at least one saved provider is an M3U
        // playlist.
        if (entries.any { it.provider.isM3u }) {
            AccountSettingsUi.card(
                root,
                "Encrypted playlist sharing",
                "New playlists sync when account Cloud Sync is on. Existing local-only playlists stay local until explicitly shared. " +
                    "Update your other devices to this version to receive playlists."
            )
        }

        // The current mode is pre-checked: index 1 when combined, 0 when separate.
        AccountSettingsUi.button(root, "Library Mode: ${if (options.combined) "Combined" else "Separate"}") {
            AlertDialog.Builder(this)
                .setTitle("How should your library work?")
                .setSingleChoiceItems(
                    arrayOf(
                        "Separate providers · switch the active provider",
                        "Combined library · browse selected providers together"
                    ),
                    if (options.combined) 1 else 0
                ) { dialog, which ->
                    dialog.dismiss()
                    // Separate mode is stored and reported to CloudSync right away, then the page
                    // re-renders from the current entries without a refetch. Combined mode goes
                    // through chooseCombined(), which sets combined only after a non-empty
                    // selection is confirmed.
                    if (which == 0) {
                        options.combined = false
                        CloudSync.libraryEdited(this)
                        render()
                    } else {
                        chooseCombined()
                    }
                }
                .setNegativeButton("Cancel", null).show()
        }

        // Switching the active provider only applies in separate mode. The current provider is
        // marked with "● " in the list.
        if (entries.isNotEmpty() && !options.combined) {
            AccountSettingsUi.button(root, "Switch Active Provider") {
                AlertDialog.Builder(this).setTitle("Choose your active provider")
                    .setItems(entries.map { (if (it.key == active) "● " else "") + ProviderLibraryRules.chooserLabel(it) }.toTypedArray()) { _, position ->
                        val provider = entries[position]
                        AlertDialog.Builder(this)
                            .setTitle("Use ${provider.name} on this device?")
                            .setMessage(
                                "This keeps other saved providers and their history. It does not change the account default on your other TVs. " +
                                    "A local-only provider pauses cloud sync; an existing cloud provider can keep sync enabled."
                            )
                            .setPositiveButton("Use Provider") { _, _ ->
                                CloudSync.activateProvider(this, provider.key, owner) { _, error ->
                                    if (isFinishing || isDestroyed) return@activateProvider
                                    // An error is shown as a toast, but load() still runs so the
                                    // page reflects whatever state the activation left.
                                    error?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                                    load()
                                }
                            }
                            .setNegativeButton("Cancel", null).show()
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }
        // In combined mode this button replaces Switch Active Provider.
        if (entries.isNotEmpty() && options.combined) {
            AccountSettingsUi.button(root, "Choose Combined Providers") { chooseCombined() }
        }

        if (entries.isNotEmpty()) {
            AccountSettingsUi.button(root, "Rename a Provider") {
                AlertDialog.Builder(this).setTitle("Choose a provider")
                    .setItems(entries.map { it.name }.toTypedArray()) { _, position ->
                        val provider = entries[position]
                        // Single-line field limited to 60 characters, prefilled with the current
                        // name.
                        val edit = EditText(this).apply {
                            setSingleLine()
                            filters = arrayOf(InputFilter.LengthFilter(60))
                            setText(provider.name)
                        }
                        AlertDialog.Builder(this).setTitle("Provider name · this device").setView(edit)
                            .setPositiveButton("Save") { _, _ ->
                                if (owner == ProviderLibraryOptions.owner(this)) {
                                    // The rename is stored locally and the page reloads. If the
                                    // owner changed while the dialog was open, Save does nothing.
                                    options.rename(provider.key, edit.text.toString())
                                    load()
                                }
                            }
                            .setNegativeButton("Cancel", null).show()
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }

        AccountSettingsUi.button(root, "Add Another Provider") {
            AlertDialog.Builder(this).setTitle("Provider type").setItems(arrayOf(
                "Automatic · detect from your details",
                "Xtream Codes · server, username and password",
                "M3U / M3U8 playlist URL"
            )) { _, type ->
                val target = when {
                    // The choice index maps to a screen. 0 (Automatic) and 2 (M3U) open
                    // M3USetupActivity, with "automatic" true only for 0. 1 (Xtream) opens
                    // TvActivity on a television and MobileProviderActivity otherwise.
                    type == 1 && DeviceForm.television(this) -> TvActivity::class.java
                    type == 1 -> MobileProviderActivity::class.java
                    else -> M3USetupActivity::class.java
                }
                // Every add flow receives setup=true and add_provider=true.
                val next = Intent(this, target).putExtra("setup", true)
                    .putExtra("add_provider", true)
                    .putExtra("automatic", type == 0)
                startActivity(next)
            }.setNegativeButton("Cancel", null).show()
        }
        if (entries.isNotEmpty()) {
            AccountSettingsUi.button(root, "Edit a Provider") {
                AlertDialog.Builder(this).setTitle("Choose a provider to edit")
                    .setItems(entries.map { it.name }.toTypedArray()) { _, position ->
                        val provider = entries[position]
                        // Editing always opens M3USetupActivity in automatic mode, whatever the
                        // provider type, and passes the provider's key and name.
                        startActivity(
                            Intent(this, M3USetupActivity::class.java)
                                .putExtra("automatic", true)
                                .putExtra("provider_key", provider.key)
                                .putExtra("provider_name", provider.name)
                        )
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }
        // Shown only in separate mode, with Cloud Sync both enabled and unlocked, and only while
        // this device has a pinned provider. Clearing the pin to an empty string, refreshing sync
        // and reloading hands the choice back to the account.
        if (!options.combined && CloudSync.state.enabled && CloudSync.state.unlocked && options.pinned.isNotEmpty()) {
            AccountSettingsUi.button(root, "Follow Account Default on This Device") {
                options.pinned = ""
                CloudSync.refresh(this)
                load()
            }
        }
        AccountSettingsUi.button(root, "EPG Sources & Updates") {
            startActivity(Intent(this, EpgSettingsActivity::class.java))
        }
        AccountSettingsUi.button(root, "Developer Provider Help · Optional") {
            startActivity(Intent(this, ProviderSupportActivity::class.java))
        }
        AccountSettingsUi.section(root, "PROVIDER CONNECTION STATUS")
        AccountSettingsUi.button(root, "Check All Connections") {
            // Forced checks for every entry; each one first sets its label to a "Checking…" text.
            entries.forEach { check(it, force = true) }
        }
        entries.forEach { provider ->
            AccountSettingsUi.card(
                root,
                ProviderLibraryRules.chooserLabel(provider),
                if (provider.provider.isM3u) {
                    "Checks playlist access and parsing only. Individual streams and provider connection allowances are not verified."
                } else {
                    "Checks login access only; playback can still vary by channel."
                }
            )
            // The label starts from the cached health result plus the subscription text. check()
            // later overwrites it with the same two-line format.
            val health = CinemaUi.label(
                this,
                healthText(ProviderHealth.cached(this, provider.provider)) +
                    "\n" + ProviderSubscriptions.label(this, provider.provider),
                14f
            ).apply { setPadding(0, 0, 0, TvUi.dp(this@ProviderManagerActivity, 8)) }
            // Registering the label lets this provider's check callbacks find it by key.
            healthLabels[provider.key] = health
            root.addView(health)
            // Names are cut to 40 characters so button labels stay short.
            AccountSettingsUi.button(root, "Check ${provider.name.take(40)}") { check(provider, force = true) }
            AccountSettingsUi.button(root, "Remove ${provider.name.take(40)} from This Device") {
                // The confirmation dialog moves focus to Cancel, so an immediate confirm press
                // cancels instead of removing. Removal only hides the provider on this device
                // through CloudSync, then reloads.
                AlertDialog.Builder(this)
                    .setTitle("Remove this provider from this device?")
                    .setMessage(
                        "${ProviderLibraryRules.chooserLabel(provider)}\n\n" +
                            "This stops using it in this device's libraries. Its account configuration, watch history and recordings are kept. " +
                            "You can undo this with Restore Removed Provider. To remove it from all synced devices, use Remove on provider-portal.example."
                    )
                    .setPositiveButton("Remove from Device") { _, _ ->
                        CloudSync.providerVisibility(this, provider.key, owner, false) { error ->
                            if (isFinishing || isDestroyed) return@providerVisibility
                            error?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                            load()
                        }
                    }
                    .setNegativeButton("Cancel", null).show().getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
            }
        }

        // Captures the page generation, so the hidden-provider list is ignored if the page
        // reloaded or closed while it was loading.
        AccountSettingsUi.button(root, "Restore Removed Provider") {
            val requestGeneration = generation
            CloudSync.hiddenProviders(this) { hidden ->
                if (requestGeneration != generation || isFinishing || isDestroyed) return@hiddenProviders
                // An empty list gets a toast instead of a dialog.
                if (hidden.isEmpty()) {
                    Toast.makeText(
                        this,
                        "No providers removed locally. Providers removed from your account must be added again on the website.",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    AlertDialog.Builder(this).setTitle("Restore on this device")
                        .setItems(hidden.map(ProviderLibraryRules::chooserLabel).toTypedArray()) { _, position ->
                            CloudSync.providerVisibility(this, hidden[position].key, owner, true) { error ->
                                if (isFinishing || isDestroyed) return@providerVisibility
                                error?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                                load()
                            }
                        }.setNegativeButton("Cancel", null).show()
                }
            }
        }
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task rather than
        // stacking a new one.
        AccountSettingsUi.button(root, "Open Library") {
            startActivity(Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
        }
        AccountSettingsUi.button(root, "Back") { finish() }
        // Runs after every label is registered, so each check can update its own label. These
        // checks pass force=false, unlike the buttons.
        entries.forEach { check(it, force = false) }
    }

    /**
     * The result label is followed by a short time only when checkedAt is positive. For example,
     * checkedAt 0 gives the label alone.
     */
    private fun healthText(connection: ProviderConnection?): String =
        ProviderHealthRules.label(connection) +
            (connection?.takeIf { it.checkedAt > 0L }?.let {
                " · ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it.checkedAt))}"
            } ?: "")

    /**
     * Shows a "Checking…" text at once, then replaces it when ProviderHealth replies, unless the
     * page, activity or owner changed in the meantime.
     */
    private fun check(entry: SavedProvider, force: Boolean) {
        val requestGeneration = generation
        healthLabels[entry.key]?.text =
            if (entry.provider.isM3u) "Checking playlist…" else "Checking login access…"
        ProviderHealth.check(this, entry.provider, force) { connection ->
            if (requestGeneration != generation || isFinishing || isDestroyed) return@check
            if (owner != ProviderLibraryOptions.owner(this)) return@check
            healthLabels[entry.key]?.text = healthText(connection) +
                "\n" + ProviderSubscriptions.label(this, entry.provider)
        }
    }

    /**
     * Opens the multi-choice dialog that selects providers for the combined library.
     */
    private fun chooseCombined() {
        // With no saved providers, combined mode cannot be chosen.
        if (entries.isEmpty()) {
            Toast.makeText(this, "Add a provider first.", Toast.LENGTH_LONG).show()
            return
        }
        val options = ProviderLibraryOptions(this)
        // Stored keys are kept only if they are still saved. For example, a stored {x} where x was
        // removed leaves an empty set.
        val selected = options.selected()
            .filterTo(mutableSetOf()) { key -> entries.any { it.key == key } }
        // An empty selection is prefilled with the first saved providers, at most 8.
        if (selected.isEmpty()) selected += entries.take(8).map { it.key }
        // Checking a ninth row unchecks it again and shows a toast, so the set never exceeds 8.
        // Unchecking removes the key from the set.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Combine up to 8 providers")
            .setMultiChoiceItems(
                entries.map(ProviderLibraryRules::chooserLabel).toTypedArray(),
                entries.map { it.key in selected }.toBooleanArray()
            ) { dialog, position, checked ->
                if (checked && selected.size >= 8) {
                    (dialog as AlertDialog).listView.setItemChecked(position, false)
                    Toast.makeText(
                        this,
                        "Select up to eight providers for this device.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (checked) {
                    selected += entries[position].key
                } else {
                    selected -= entries[position].key
                }
            }
            .setPositiveButton("Combine") { _, _ ->
                if (owner == ProviderLibraryOptions.owner(this) && selected.isNotEmpty()) {
                    // Runs only when the owner is unchanged and the set is non-empty; otherwise a
                    // toast asks for a provider. The selection is stored before combined is turned
                    // on, then CloudSync is told and the page re-renders.
                    options.selected(selected)
                    options.combined = true
                    CloudSync.libraryEdited(this)
                    render()
                } else {
                    Toast.makeText(
                        this,
                        "Choose at least one available provider.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .create()
        dialog.show()
    }

    override fun onDestroy() {
        // Bumping the counter makes every pending callback see a mismatch and return without
        // touching the views.
        generation++
        super.onDestroy()
    }
}
