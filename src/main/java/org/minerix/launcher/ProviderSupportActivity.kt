/*
 * Builds the page where a user shares saved providers with the developer, reviews pending edits
 * and revokes access. onResume calls load, which shows a placeholder page, fetches the available
 * providers (dropping M3U ones), then fetches the current help state and hands it to render to
 * build cards and buttons. Every load or action takes a fresh value of generation as its ticket,
 * and callbacks act only while their ticket is current, the activity is alive and the owner is
 * unchanged, so late responses are dropped. Grant, revoke, revoke-all and apply all go through
 * action, which shows the outcome and reloads.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import org.json.JSONObject

/** Lets the user share, review and revoke developer access to saved providers. */
class ProviderSupportActivity : Activity() {
    /**
     * Request counter. load and action each take ++generation as a ticket, and onDestroy bumps it
     * so no pending callback can pass alive.
     */
    private var generation = 0
    /**
     * Captured once in onCreate; alive compares it with the current owner so results are discarded
     * after the account changes.
     */
    private var owner = ""
    /**
     * Filled by load before the help request is sent, so render's share list always reflects the
     * latest provider fetch.
     */
    private var entries: List<SavedProvider> = emptyList()

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        owner = ProviderLibraryOptions.owner(this)
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * Example: load takes ticket 3, then a tap on Turn Off takes ticket 4; when load's callback
     * arrives later, 3 != 4, so it is ignored.
     */
    private fun alive(ticket: Int) = ticket == generation && !isFinishing && !isDestroyed &&
        owner == ProviderLibraryOptions.owner(this)

    private fun load() {
        val ticket = ++generation
        // Drawn before any request so the screen has content while waiting; render calls page
        // again with the full layout.
        AccountSettingsUi.page(this, "Developer Provider Help",
            "Optional access to one provider, until you turn it off. Vault master/recovery keys, history and backups are never shared.")
        CloudSync.availableProviders(this) { rows -> if (alive(ticket)) {
            entries = rows.filterNot { entry -> entry.provider.isM3u }
            // Nested inside the provider callback so entries is set before render can use it.
            CloudSync.providerHelp(this) { result, error ->
                if (alive(ticket)) render(result, error)
            }
        } }
    }

    private fun render(result: JSONObject?, error: String?) {
        val body = AccountSettingsUi.page(this, "Developer Provider Help",
            "Off by default. You decide which provider to share, and can revoke access at any time.")
        AccountSettingsUi.card(body, "You stay in control", "The developer can view and edit only a provider you explicitly share. Permission has no automatic expiry. Revocation blocks future access; it cannot retract credentials already seen or change your IPTV password.")
        if (error != null) AccountSettingsUi.card(body, "Help is unavailable", error)

        val grants = result?.optJSONArray("grants")
        // When result or "grants" is missing the range is empty, so grants!! is never evaluated;
        // revoked grants are hidden.
        val active = (0 until (grants?.length() ?: 0)).map { grants!!.getJSONObject(it) }
            .filterNot { it.optBoolean("revoked") }
        // "Edit waiting" appears when revision exceeds acknowledged, e.g. revision 3 with
        // acknowledged 2.
        active.forEach { grant ->
            AccountSettingsUi.card(body,
                grant.optString("name").ifBlank { "Shared account provider" },
                "On · until you turn it off" +
                    if (grant.optLong("revision") > grant.optLong("acknowledged")) " · Edit waiting" else "")
            AccountSettingsUi.button(body, "Turn Off Provider Help") {
                AlertDialog.Builder(this).setTitle("Turn off this permission?")
                    .setMessage("Future developer reads and edits will be blocked. Your provider and local data remain available.")
                    .setPositiveButton("Turn Off") { _, _ -> action("revoke", grant.getString("id")) }
                    .setNegativeButton("Cancel", null).show()
            }
            // Same revision test as the card label, so the review button appears only for grants
            // with an edit waiting.
            if (grant.optLong("revision") > grant.optLong("acknowledged"))
                AccountSettingsUi.button(body, "Review Pending Provider Edit") {
                    // This callback checks the activity and owner but not a ticket, so the
                    // proposal still shows if a reload ran meanwhile.
                    CloudSync.providerHelp(this, "proposal", grant.getString("id")) { proposal, problem ->
                        if (!isFinishing && !isDestroyed && owner == ProviderLibraryOptions.owner(this))
                            when {
                                problem != null -> Toast.makeText(this, problem, Toast.LENGTH_LONG).show()
                                proposal != null -> {
                                    val server = proposal.optString("server")
                                    val dialog = AlertDialog.Builder(this).setTitle("Apply developer's provider edit?")
                                        .setMessage(buildString {
                                            append(proposal.optString("name")).append('\n').append(server).append("\n\n")
                                            if (server.startsWith("http://")) append("HTTP sends provider login traffic without transport encryption.\n\n")
                                            append("Your history and recordings remain. Linked devices verify the new login before replacing a working connection.")
                                        })
                                        .setPositiveButton("Apply Edit") { _, _ -> action("apply", grant.getString("id")) }
                                        .setNegativeButton("Cancel", null)
                                        .show()
                                    // Focus starts on Cancel, so the dialog's default choice
                                    // leaves the provider unchanged.
                                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
                                }
                            }
                    }
                }
        }
        if (active.isNotEmpty())
            AccountSettingsUi.button(body, "Turn Off All Provider Help") { action("revoke-all") }

        // Sharing is offered only when Membership allows CLOUD_BACKUP; existing grants can still
        // be revoked without it.
        if (Membership.allows(this, PremiumFeature.CLOUD_BACKUP))
            AccountSettingsUi.button(body, "Share a Selected Provider") {
                // With no eligible provider, a toast replaces the dialog so an empty picker is
                // never shown.
                if (entries.isEmpty()) {
                    Toast.makeText(this, "Save and sync a provider first.", Toast.LENGTH_LONG).show()
                } else AlertDialog.Builder(this).setTitle("Choose a provider to share")
                    .setItems(entries.map { it.name }.toTypedArray()) { _, index ->
                        val entry = entries[index]
                        val warning = AlertDialog.Builder(this)
                            .setTitle("Allow MineRix Developer to help?")
                            .setMessage("${entry.name}\n\nAllow the developer to VIEW and EDIT this provider's server, username and password until you turn permission off. Your vault master/recovery key, history and backups are not shared. Revocation cannot retract credentials already seen or change your IPTV password.")
                            .setPositiveButton("Allow Selected Provider") { _, _ -> action("grant", entry.key) }
                            .setNegativeButton("Cancel", null)
                            .show()
                        warning.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }

        AccountSettingsUi.button(body, "Refresh Permissions") { load() }
        AccountSettingsUi.button(body, "Back") { finish() }
    }

    /**
     * id defaults to empty for revoke-all. The toast shows the error first, then a non-blank
     * server message, then the default text.
     */
    private fun action(name: String, id: String = "") {
        val ticket = ++generation
        CloudSync.providerHelp(this, name, id) { result, error ->
            if (!alive(ticket)) return@providerHelp
            Toast.makeText(this, error ?: result?.optString("message")
                ?.ifBlank { null } ?: "Provider help updated.", Toast.LENGTH_LONG).show()
            load()
        }
    }

    override fun onDestroy() {
        // Invalidates every outstanding ticket before teardown.
        generation++
        super.onDestroy()
    }
}
