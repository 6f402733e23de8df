/*
 * Lets the user choose a saved provider and edit that provider's guide-source settings, which are
 * kept as one JSON object per provider key through GuideConfiguration. onCreate loads the provider
 * list asynchronously. render then rebuilds the whole page from the current selection each time
 * something changes. Each button either opens a dialog or calls save, which stores the shared JSON
 * and redraws the page. The busy flag blocks most actions while a refresh runs on the
 * single-thread worker, and late results are dropped if the activity was destroyed or the owner or
 * profile changed meanwhile.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import java.net.URI
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONObject

class EpgSettingsActivity : Activity() {
    /**
     * Runs guide refreshes one at a time, off the UI thread, and is shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var entries = emptyList<SavedProvider>()
    private var selected: SavedProvider? = null
    /**
     * Captured at creation so that async callbacks can detect an owner switch and discard results
     * meant for a different owner.
     */
    private lateinit var owner: String
    /**
     * True while a refresh is in flight: most buttons ignore taps and the update button shows
     * progress text.
     */
    private var busy = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        AccountSettingsUi.page(this, "EPG Settings", "Opening saved providers…")
        owner = ProviderLibraryOptions.owner(this)
        CloudSync.availableProviders(this) { providers ->
            if (isDestroyed || owner != ProviderLibraryOptions.owner(this)) return@availableProviders
            entries = providers
            // Defaults to the first provider, or to null for an empty list, which render handles
            // with a placeholder card.
            selected = providers.firstOrNull()
            render()
        }
    }

    private fun message(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    private fun save(v: JSONObject) {
        // Nothing is saved without a selection; on success the page is redrawn so button labels
        // show the new values.
        val p = selected ?: return
        runCatching {
            GuideConfiguration(this).save(GuideConfiguration(this).providerKey(p.provider), v)
        }.onSuccess { render() }
            .onFailure { message("Could not save EPG settings. Check the URL and HTTP permission."); render() }
    }

    private fun custom(v: JSONObject) {
        val field = EditText(this).apply {
            // The password input type masks the URL on screen, and autofill exclusion is applied
            // only on API 26+, where the property exists.
            setSingleLine(); hint = "https://…/guide.xml or guide.xml.gz"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (Build.VERSION.SDK_INT >= 26) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            setText(v.optString("url")); filters = arrayOf(InputFilter.LengthFilter(4096))
        }
        // A null positive listener is passed here and the real one is attached in onShow, so the
        // dialog stays open on a rejected URL and can show the error on the field.
        val dialog = AlertDialog.Builder(this).setTitle("Custom XMLTV URL").setView(field).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Validates the text against the current http flag, and the exception message
                // becomes the field error; mode switches to custom only after a valid URL.
                runCatching { EpgRules.url(field.text.toString(), v.optBoolean("http")) }
                    .onSuccess { save(v.put("url", it).put("mode", "custom")); dialog.dismiss() }
                    .onFailure { field.error = it.message }
            }
        }
        dialog.show()
    }

    private fun render() {
        val body = AccountSettingsUi.page(this, "EPG Settings",
            "Guide sources are per provider and profile. Configuration syncs with your enabled Premium/Trial account; downloaded listings stay on this device.")
        if (entries.isEmpty()) { AccountSettingsUi.card(body, "No provider configured", "Add an IPTV provider first."); return }
        // If the selection was cleared, falls back to the first entry and remembers it.
        val p = selected ?: entries.first().also { selected = it }
        val store = GuideConfiguration(this)
        // An unreadable stored config is replaced by defaults: native mode, empty URL, HTTP off,
        // fallback on. This one object v is mutated by every button below and passed to save.
        val v = runCatching { store.load(store.providerKey(p.provider)) }
            .getOrElse { message("Saved EPG source needs re-entry."); JSONObject().put("mode", "native").put("url", "").put("http", false).put("fallback", true) }
        AccountSettingsUi.button(body, "Provider: ${p.name}") { if (!busy) AlertDialog.Builder(this).setTitle("EPG provider").setItems(entries.map { it.name }.toTypedArray()) { _, i -> selected = entries[i]; render() }.setNegativeButton("Back", null).show() }
        val mode = v.optString("mode", "native")
        val title = when (mode) { "custom" -> "Custom XMLTV"; "provider" -> "Provider XMLTV"; else -> "Provider guide (default)" }
        // Custom mode shows only the host, never the full URL; if parsing fails it shows
        // "Configured".
        val detail = when (mode) {
            "custom" -> { val uri = runCatching { URI(v.optString("url")) }; "XMLTV host: ${uri.map { it.host }.getOrDefault("Configured")} · URL kept encrypted" }
            "provider" -> "Uses this provider's authenticated XMLTV endpoint."
            else -> if (p.provider.isM3u) "M3U has no built-in programme feed. Add a custom XMLTV URL." else "Uses the existing on-demand Xtream guide. No full XMLTV download."
        }
        AccountSettingsUi.card(body, title, detail)
        // Item indices map to modes: 0 is native, 1 opens the custom URL dialog, and 2 is
        // provider, which M3U providers are not offered.
        AccountSettingsUi.button(body, "Choose EPG Source") { if (!busy) AlertDialog.Builder(this).setTitle("EPG source").setItems(if (p.provider.isM3u) arrayOf("Provider default", "Custom XMLTV URL") else arrayOf("Provider default", "Custom XMLTV URL", "Provider XMLTV")) { _, i -> when { i == 1 -> custom(v); else -> save(v.put("mode", if (i == 2) "provider" else "native")) } }.setNegativeButton("Back", null).show() }
        AccountSettingsUi.button(body, "Edit Custom XMLTV URL") { if (!busy) custom(v) }
        AccountSettingsUi.button(body, "Allow HTTP for Custom EPG: ${if (v.optBoolean("http")) "On" else "Off"}") {
            if (busy) return@button
            if (v.optBoolean("http") && mode == "custom" && v.optString("url").startsWith("http://")) { message("Change to an HTTPS URL before turning HTTP off."); return@button }
            // Enabling HTTP needs confirmation, but disabling it saves at once.
            if (v.optBoolean("http")) save(v.put("http", false)) else AlertDialog.Builder(this).setTitle("Allow unencrypted EPG requests?").setMessage("An HTTP EPG URL can expose its access tokens and listings to the network. Prefer HTTPS.").setPositiveButton("Allow HTTP") { _, _ -> save(v.put("http", true)) }.setNegativeButton("Cancel", null).show()
        }
        // A missing fallback value counts as true, matching the defaults above, and each tap saves
        // the negation.
        AccountSettingsUi.button(body, "Use Provider Guide if No Custom Match: ${if (v.optBoolean("fallback", true)) "On" else "Off"}") { if (!busy) save(v.put("fallback", !v.optBoolean("fallback", true))) }
        // The triple is (last update time, programme count, channel count), as read below; any
        // failure reads as zero, meaning no download.
        val status = runCatching { EpgService(this).status(p.provider) }.getOrDefault(Triple(0L, 0, 0))
        val last = if (mode == "native") "Guide Updates" else "Last XMLTV Update"
        val stamp = if (mode == "native") "Provider listings are requested on demand for visible channels. Update EPG Now refreshes them when you return to Live TV." else if (status.first <= 0) "No XMLTV download for this source. Choose Update EPG to download it." else "${DateFormat.getDateTimeInstance().format(Date(status.first))} · ${status.third} channels · ${status.second} programmes"
        AccountSettingsUi.card(body, last, stamp)
        AccountSettingsUi.button(body, if (busy) "Updating EPG…" else "Update EPG Now") {
            // busy is set and the page redrawn before the work starts, so the label changes and
            // repeat taps are ignored; the active profile is captured to detect a profile switch.
            if (busy) return@button; busy = true; render(); val profile = ProfileStore.activeId(this)
            worker.execute {
                // Failures are captured rather than thrown, so the UI block always runs and clears
                // busy.
                val result = runCatching { EpgService(this).refresh(p.provider) }
                runOnUiThread {
                    // Cleared before the staleness check so that busy never stays set, even when
                    // the result is discarded.
                    busy = false
                    if (isDestroyed || owner != ProviderLibraryOptions.owner(this) || profile != ProfileStore.activeId(this)) return@runOnUiThread
                    // In native mode the refresh only takes effect when the user returns to Live
                    // TV, so its success message differs.
                    message(if (result.isSuccess) if (mode == "native") "Provider guide will refresh when you return to Live TV." else "EPG updated." else "EPG update failed. Previous guide retained; verify URL, HTTPS and provider access.")
                    render()
                }
            }
        }
        AccountSettingsUi.card(body, "Channel matching", "Uses provider EPG / M3U tvg-id metadata first, otherwise a unique exact display-name match (ignoring quality tags). Ambiguous names are not guessed. XMLTV and gzip supported. Update is manual; playback never waits for a guide download.")
        AccountSettingsUi.button(body, "Sync Settings Now") { CloudSync.refresh(this); message("Account sync requested. Requires Premium/Trial and Cloud Sync enabled.") }
        AccountSettingsUi.button(body, "Back") { finish() }
    }

    /**
     * shutdownNow interrupts any refresh still running.
     */
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
}
