/*
 * Builds a TV-friendly form for adding or editing an IPTV provider, either as a plain M3U playlist
 * or, in automatic mode, as a playlist or an Xtream Codes account. onCreate picks the provider
 * used to prefill the form, either from a provider key looked up asynchronously or from the stored
 * credential, then render lays out the fields and chains D-pad focus through them. Save validates
 * input on the UI thread, then a single background worker checks the source, stores it and reports
 * back through runOnUiThread. The request fields hold the in-flight clients so that onDestroy can
 * cancel them along with the worker.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import java.util.concurrent.Executors

class M3USetupActivity : Activity() {
    /**
     * A single thread, so checks from repeated saves run one after another, and shutdownNow in
     * onDestroy interrupts whichever one is running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Only the latest client of each kind is kept, so onDestroy cancels the most recent check.
     */
    private var request: M3URequest? = null
    private var accountRequest: XtreamClient? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Keeps the credential form out of screenshots and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val key = intent.getStringExtra("provider_key")
        // Captured so that the asynchronous provider list can be dropped if the library owner
        // changes before it arrives.
        val owner = ProviderLibraryOptions.owner(this)
        if (key != null) {
            org.minerix.launcher.CloudSync.availableProviders(this) { providers ->
                if (isFinishing || isDestroyed || owner != ProviderLibraryOptions.owner(this)) return@availableProviders
                val provider = providers.find { it.key == key }
                // The key is no longer listed, so the user is told and the screen closes instead
                // of showing an empty form.
                if (provider == null) {
                    Toast.makeText(this, "Provider no longer available.", Toast.LENGTH_LONG).show()
                    finish()
                } else render(provider.provider)
            }
        } else {
            // A managed provider opens with the stored credential, if it can be loaded.
            val managed = intent.getBooleanExtra("managed_provider", false)
            // A failed load becomes null through runCatching, so the form opens empty rather than
            // crashing.
            val credential = if (managed) runCatching { CredentialStore(this).load() }.getOrNull() else null
            render(credential)
        }
    }

    private fun render(existing: Provider?) {
        // Added again because render is also reached from the asynchronous callback.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Owner and active profile are snapshotted here, and the worker compares against them
        // before writing, so a check that started under one profile never saves under another.
        val owner = ProviderLibraryOptions.owner(this)
        val profile = ProfileStore.activeId(this)
        val automatic = intent.getBooleanExtra("automatic", false)
        val body = AccountSettingsUi.page(this,
            if (automatic) "Provider Setup" else "M3U Playlist",
            if (automatic) "Choose Automatic if unsure. Enter a playlist address, or a server address with its username and password. Details are checked before saving." else "Add your own authorised M3U/M3U8 channel playlist URL. URLs and stream tokens stay encrypted on this device. Adding a playlist keeps your current provider selected.")
        // The positions map to "auto", "xtream" and "m3u" when the provider is resolved; an
        // existing provider preselects 2 if it is M3U and 1 otherwise.
        val providerKind = if (automatic) {
            renderChoice(body, "Provider type", listOf("Automatic", "Xtream Codes", "M3U playlist"))
                .apply {
                    if (existing != null) setSelection(if (existing.isM3u) 2 else 1)
                }
        } else null
        // An existing provider's name comes from the library options, keyed by its identity, with
        // the intent's non-blank provider_name or "Provider" as the fallback; a new provider
        // starts blank.
        val sourceName = renderField(body, if (automatic) "Provider name" else "Playlist name",
            existing?.let { ProviderLibraryOptions(this).name(SeriesHistory.identity(it), intent.getStringExtra("provider_name")?.takeIf(String::isNotBlank) ?: "Provider") } ?: "")
        val input = renderField(body, if (automatic) "Server or playlist URL" else "Playlist URL (including any supplied token)", existing?.server.orEmpty()).apply {
            // Allow long, query-rich addresses.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Input is capped at 2048 characters.
            filters = arrayOf(InputFilter.LengthFilter(2048))
        }
        // The credential fields exist only in automatic mode; they are null otherwise, so
        // listOfNotNull leaves them out of the focus chain.
        val usernameField = if (automatic) renderField(body, "Username (for Xtream Codes)", existing?.username.orEmpty()) else null
        val passwordField = if (automatic) renderField(body, "Password (for Xtream Codes)", existing?.password.orEmpty()).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD } else null
        val formatChoice = if (automatic) renderChoice(body, "Live stream format · Xtream Codes", listOf("Automatic · choose a supported format", "TS", "HLS / m3u8")).apply {
            // For an existing Xtream provider, format "m3u8" selects HLS (2) and any other format
            // selects TS (1).
            if (existing != null && !existing.isM3u) setSelection(if (existing.format == "m3u8") 2 else 1)
        } else null
        val defaultVod = CheckBox(this).apply {
            text = "M3U only: untyped entries are movies (default is Live TV)"
            // The stored format "m3u-vod" marks a playlist whose untyped entries are movies.
            isChecked = existing?.format == "m3u-vod"; setTextColor(Color.WHITE); body.addView(this)
        }
        val allowHttp = CheckBox(this).apply { text = "Allow HTTP for this playlist and its streams (unencrypted)"; isChecked = existing?.allowHttp == true; setTextColor(Color.WHITE); body.addView(this) }
        body.addView(CinemaUi.label(this, if (automatic) "Automatic checks account metadata or playlist contents without starting a video. For playlists, each entry keeps its supplied stream format. A single video's HLS manifest is not a channel playlist." else "Use a channel playlist, not a single video's HLS manifest. Seasons/episodes and XMLTV guide import are not supplied by this format yet. With Premium or Trial and Cloud Sync on, a newly saved playlist is encrypted and shared with your account. Older local playlists can be shared from Cloud Sync & Backups; they are not uploaded automatically.", 14f))
        val message = CinemaUi.label(this, "", 15f).also { body.addView(it) }
        // lateinit because the click handler disables and re-enables the very button it is
        // attached to.
        lateinit var save: FrameLayout
        save = CinemaUi.button(this, if (automatic) "Check & Save Provider" else "Check & Save Playlist") {
            // Without a format spinner the index defaults to 0, so plain playlist mode passes
            // "auto".
            val selectedFormat = listOf("auto", "ts", "m3u8")[formatChoice?.selectedItemPosition ?: 0]
            val provider = runCatching {
                // The raw text is checked before trimming. Throwing inside runCatching sends this
                // message to the label through onFailure below.
                if (sourceName.text.isBlank() || sourceName.text.length > 60) throw IllegalArgumentException("Enter a provider name (up to 60 characters).")
                if (!automatic) Provider.m3u(input.text.toString(), allowHttp.isChecked, defaultVod.isChecked)
                else AutomaticProvider.resolve(input.text.toString(),
                    usernameField?.text?.toString().orEmpty(), passwordField?.text?.toString().orEmpty(),
                    allowHttp.isChecked, listOf("auto", "xtream", "m3u")[providerKind!!.selectedItemPosition], defaultVod.isChecked)
            }
            provider.onFailure { message.text = it.message }.onSuccess { candidate ->
                var resolved = candidate
                // Disabling the button stops a second tap from queuing another check while this
                // one runs.
                save.isEnabled = false; message.text = "Checking provider details…"
                // Read on the UI thread, before the work moves to the worker.
                val desiredName = sourceName.text.toString().trim()
                worker.execute {
                    val result = runCatching {
                        if (candidate.isM3u) {
                            // The client is stored before ensure runs, so onDestroy can cancel it
                            // mid-check.
                            val client = M3URequest(candidate); request = client; client.ensure(force = true)
                        }
                        else {
                            val client = XtreamClient(candidate); accountRequest = client
                            resolved = AutomaticProvider.streamFormat(client.authenticate(), selectedFormat)
                        }
                        // This is re-checked after the network step. If the screen closed, the
                        // owner changed or the profile switched, nothing is written, and because
                        // this is not a ProviderFailure the user sees the generic failure text.
                        if (isFinishing || isDestroyed || owner != ProviderLibraryOptions.owner(this) ||
                            profile != ProfileStore.activeId(this)) throw IllegalStateException("Check failed.")
                        CloudProviderArchive.remember(this, resolved)
                        ProviderLibraryOptions(this).rename(SeriesHistory.identity(resolved), desiredName)
                        // Save and pin only as the first provider or when editing the stored one.
                        val previous = CredentialStore(this).load()
                        val first = previous == null
                        val managed = existing != null && previous != null &&
                            SeriesHistory.identity(previous) == SeriesHistory.identity(existing)
                        // With no stored credential, first is true and the new provider is saved
                        // and pinned. Editing the stored provider sets managed and overwrites it.
                        // Adding a second playlist sets neither, so the current provider stays
                        // selected and only the archive and library entries change.
                        if (first || managed) {
                            CredentialStore(this).save(resolved)
                            ProviderLibraryOptions(this).pinned = SeriesHistory.identity(resolved)
                            // The archive is restored only when an edit changed the stored
                            // provider's identity.
                            if (previous != null && SeriesHistory.identity(previous) != SeriesHistory.identity(resolved)) {
                                CloudProviderArchive.restore(this, resolved)
                            }
                        }
                        org.minerix.launcher.CloudSync.providerEdited(this, resolved, true)
                        ProviderHealth.connected(this, resolved)
                        // This result tells the UI thread whether to return to MainActivity.
                        first
                    }
                    runOnUiThread {
                        // The screen may have closed while the check was running.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        save.isEnabled = true
                        result.onSuccess { first ->
                            Toast.makeText(this,
                                "Provider saved. Select it in IPTV Providers, or include it in Combined mode.",
                                Toast.LENGTH_LONG).show()
                            // Only the very first provider opens MainActivity, with CLEAR_TOP.
                            if (first) startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            finish()
                        }.onFailure { message.text = (it as? ProviderFailure)?.message ?: "Could not save this provider. Check its details and available storage." }
                    }
                }
            }
        }
        body.addView(save, LinearLayout.LayoutParams(-1, TvUi.dp(this, 48)))
        val cancel = CinemaUi.button(this, "Cancel") { finish() }
        body.addView(cancel, LinearLayout.LayoutParams(-1, TvUi.dp(this, 46)))
        // Views without an id get one so that the focus links below can refer to them; the fields
        // already have ids from renderField.
        listOfNotNull(providerKind, sourceName, input, usernameField, passwordField, formatChoice,
            defaultVod, allowHttp, save, cancel).forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
        // Each view links down and forward to the next one and back up to the previous one, so in
        // playlist mode focus runs name → URL → movies box → HTTP box → save → cancel.
        listOfNotNull(providerKind, sourceName, input, usernameField, passwordField, formatChoice,
            defaultVod, allowHttp, save, cancel).zipWithNext { view, next ->
            view.nextFocusDownId = next.id; view.nextFocusForwardId = next.id; next.nextFocusUpId = view.id
        }
        sourceName.requestFocus()
    }

    private fun renderField(body: LinearLayout, label: String, value: String) =
        EditText(this).apply {
            // Suggestions are turned off, in line with the fields' possible credential contents.
            setSingleLine(); setTextColor(Color.WHITE); setText(value); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            id = View.generateViewId()
            imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            isSaveEnabled = false
            // These fields can contain an account password or provider credential.
            // Keep them out of Android autofill and saved instance state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
            // D-pad up and down move focus instead of the cursor. Both the press and the release
            // are consumed, but focus moves only on ACTION_DOWN. All other keys return false and
            // keep their default handling.
            setOnKeyListener { view, keyCode, event ->
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return@setOnKeyListener false
                if (event.action == KeyEvent.ACTION_DOWN) view.focusSearch(if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) View.FOCUS_DOWN else View.FOCUS_UP)?.requestFocus()
                true
            }
            // The caption is added before the field, so each field sits under its label at 52dp
            // high.
            background = TvUi.background(this@M3USetupActivity); body.addView(CinemaUi.label(this@M3USetupActivity, label, 16f)); body.addView(this, LinearLayout.LayoutParams(-1, TvUi.dp(this@M3USetupActivity, 52)))
        }

    private fun renderChoice(body: LinearLayout, label: String, values: List<String>) =
        Spinner(this).apply {
            // The dropdown layout is used for both the closed and the opened spinner.
            adapter = ArrayAdapter(this@M3USetupActivity, android.R.layout.simple_spinner_dropdown_item, values)
            body.addView(CinemaUi.label(this@M3USetupActivity, label, 16f)); body.addView(this)
        }

    /**
     * In-flight clients are cancelled before the worker is stopped; a result already posted is
     * still guarded by the isDestroyed check.
     */
    override fun onDestroy() { request?.cancel(); accountRequest?.cancel(); worker.shutdownNow(); super.onDestroy() }
}
