/*
 * Builds a three-tab cloud settings screen (Sync, Backups, Devices) and rebuilds the whole layout
 * on every render from the selected tab and CloudSync.state. onStart subscribes to CloudSync so
 * each state change re-renders, then calls CloudSync.inspect. onStop unsubscribes, so renders
 * happen only while the screen is visible. Buttons pass work to CloudSync behind Membership checks
 * and confirmation dialogs. website opens a browser on non-television devices and shows a QR
 * dialog on televisions, while unlockPassword collects the cloud password in a dialog that stays
 * out of screenshots and hands it over as a char array.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.qrcode.QRCodeWriter

import java.text.DateFormat
import java.util.Date

class CloudSettingsActivity : Activity() {
    /**
     * Replaced by a fresh page on every render. The button helper reads it at each call, so
     * buttons always land in the page that render most recently created.
     */
    private lateinit var body: LinearLayout
    /**
     * Selected tab, matched by exact string against "Sync", "Backups" and "Devices". The state is
     * not saved, so a new instance of the activity starts on "Sync".
     */
    private var page = "Sync"
    private fun dp(value: Int) = TvUi.dp(this, value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    override fun onStart() {
        super.onStart()
        // The callback can arrive after the activity starts finishing, so the guard keeps a dead
        // activity from building views.
        CloudSync.subscribe(this) { if (!isFinishing && !isDestroyed) render() }
        // The subscription is registered first, so any update that follows this call reaches
        // render.
        CloudSync.inspect(this)
    }

    override fun onStop() {
        // Unsubscribing before super.onStop means no renders run while the screen is stopped.
        CloudSync.unsubscribe(this)
        super.onStop()
    }

    private fun label(text: String, size: Float = 16f) = CinemaUi.label(this, text, size).apply {
        setPadding(0, dp(6), 0, dp(10))
    }

    private fun button(text: String, action: () -> Unit) = AccountSettingsUi.button(body, text, action)

    private fun render() {
        // Captured before the old views are replaced and passed to restoreFocus at the end, so
        // remote-control focus can follow a view with the same description into the rebuilt
        // layout, for example after a tab switch.
        val focusedDescription = currentFocus?.contentDescription?.toString()
        body = AccountSettingsUi.page(
            this,
            "Cloud & Backups",
            "Keep your place across screens. Your providers and backups stay encrypted.",
        )
        // Tab row: each tab has width 0 and weight 1, so the three share the row equally. The tab
        // equal to page is highlighted, and a click stores the new tab and rebuilds the screen.
        LinearLayout(this).apply {
            listOf("Sync", "Backups", "Devices").forEach { name ->
                addView(CinemaUi.button(this@CloudSettingsActivity, name, page == name) {
                    page = name
                    render()
                }, LinearLayout.LayoutParams(0, dp(42), 1f).apply { rightMargin = dp(8) })
            }
        }.also(body::addView)
        val state = CloudSync.state
        if (page == "Sync") {
            AccountSettingsUi.card(body,
                if (state.enabled) "Cloud Sync is on" else "Cloud Sync is off",
                state.message,
            )
            body.addView(label(
                if (state.accessMode == "simple")
                    "Simple Account Sync · signed-in devices unlock automatically."
                else
                    "Private Vault · end-to-end encrypted. For sign-in-and-go, choose Simple Account Sync on launcher.example.",
                14f,
            ))
            // Password unlock is offered only off televisions, only while locked, and never in
            // "simple" access mode.
            if (!DeviceForm.television(this) && !state.unlocked && state.accessMode != "simple") {
                button("Unlock with Cloud Password") { unlockPassword() }
            }
            button("Cloud Sync: " + if (state.enabled) "On" else "Off") {
                // Turning sync off skips the membership check through short-circuit evaluation.
                // Turning it on needs Membership.require to pass.
                if (state.enabled || Membership.require(this, PremiumFeature.CLOUD_BACKUP))
                    CloudSync.configure(this, !state.enabled)
            }
            button("Sync Now") {
                if (Membership.require(this, PremiumFeature.CLOUD_BACKUP)) CloudSync.inspect(this)
            }
            // lastSync is in milliseconds, and a value of 0 hides the line, so nothing shows
            // before the first sync.
            if (state.lastSync > 0L)
                body.addView(label(
                    "Last successful sync: " + DateFormat.getDateTimeInstance()
                        .format(Date(state.lastSync)) + " · " + state.queued + " queued changes",
                    14f))
            button("Manage Account & IPTV Providers") { website() }
        }
        if (page == "Devices") {
            AccountSettingsUi.card(body,
                if (state.unlocked) "This TV is approved" else "Approve this TV once",
                if (state.fingerprint.isNotBlank()) "Encryption fingerprint: " + state.fingerprint
                else "Sign in and set up cloud access on your phone.",
            )
            button("Open Secure Setup on My Phone") { website() }
            if (state.unlocked) {
                button("Approve Phone Access") {
                    // A null request means nothing is waiting and shows a toast. Otherwise the
                    // title shows the public key's fingerprint cut to 12 characters in groups of
                    // four, e.g. "abcd1234efghijkl" becomes "abcd-1234-efgh".
                    CloudSync.phoneRequest(this) { request ->
                        if (request == null)
                            Toast.makeText(this, "Select Unlock using my Fire Stick on the signed-in website first.", Toast.LENGTH_LONG).show()
                        else AlertDialog.Builder(this)
                            .setTitle("Does your phone show " +
                                CloudCrypto.fingerprint(request.getString("publicKey"))
                                    .take(12).chunked(4).joinToString("-") + "?")
                            .setMessage("Approve only your own signed-in phone or computer. Its connection is encrypted directly with this TV; the service cannot read your encryption key.")
                            .setPositiveButton("Approve Phone") { _, _ -> CloudSync.approvePhone(this, request) }
                            .setNegativeButton("Cancel", null).show()
                    }
                }
            }
        }
        if (page == "Backups") {
            AccountSettingsUi.section(body, "YOUR SAFETY COPIES")
            button("Local Backup & Restore (Free)") {
                startActivity(Intent(this, LocalBackupActivity::class.java))
            }
        }
        // Views appear in code order, so the Devices tab shows its card, setup, phone approval,
        // this upload button, the saved-provider button and finally Back. Moving these if blocks
        // reorders the screen.
        if (page == "Devices" && state.unlocked) button("Add This TV's Provider to Cloud") {
            AlertDialog.Builder(this).setTitle("Upload this provider securely?")
                .setMessage("Its credentials will be encrypted on this TV before upload and it will become your account's default provider. Only approve this for your own account.")
                .setPositiveButton("Add Provider") { _, _ -> CloudSync.addCurrentProvider(this) }
                .setNegativeButton("Cancel", null).show()
        }
        // This block and the one for locked backups have opposite conditions, so the Backups tab
        // shows exactly one of them below the local backup button.
        if (page == "Backups" && state.backups && state.unlocked) {
            val enabled = CloudSync.automaticBackupsEnabled(this)
            button("Automatic Cloud Backups: " + if (enabled) "On" else "Off") {
                if (Membership.require(this, PremiumFeature.AUTO_CLOUD_BACKUP))
                    // Re-reads the setting at click time instead of using the captured label
                    // value, so the toggle flips the current setting even if it changed after
                    // render.
                    CloudSync.automaticBackups(this, !CloudSync.automaticBackupsEnabled(this))
            }
            body.addView(label("Daily on an unmetered connection; credentials excluded. Keeps the latest three snapshots, up to 256 KiB each. Oldest is replaced only when a new upload succeeds."))
            button("Create Cloud Backup") {
                AlertDialog.Builder(this).setTitle("Include provider login information?")
                    .setItems(arrayOf("Exclude credentials", "Include credentials (encrypted)")) { _, which ->
                        CloudSync.createBackup(this, which == 1)
                    }.setNegativeButton("Cancel", null).show()
            }
            button("Restore or Delete Cloud Backup") {
                CloudSync.backupList(this) { items ->
                    if (items == null) return@backupList
                    val ids = (0 until items.length()).map(items::getJSONObject)
                    if (ids.isEmpty()) {
                        Toast.makeText(this, "No cloud backups yet.", Toast.LENGTH_LONG).show()
                        return@backupList
                    }
                    AlertDialog.Builder(this).setTitle("Cloud backups")
                        .setItems(ids.map {
                            // "created" is in seconds and is scaled to milliseconds for Date.
                            // Integer division rounds size down, e.g. 200000 bytes shows as 195
                            // KiB.
                            DateFormat.getDateTimeInstance().format(Date(1000L * it.getLong("created"))) +
                                " · " + it.getLong("size") / 1024 + " KiB"
                        }.toTypedArray()) { _, index ->
                            val backupId = ids[index].getString("id")
                            AlertDialog.Builder(this).setTitle("Manage snapshot")
                                .setPositiveButton("Restore") { _, _ ->
                                    CloudSync.decryptBackup(this, backupId) { snapshot ->
                                        if (snapshot == null) return@decryptBackup
                                        AlertDialog.Builder(this)
                                            .setTitle("Restore encrypted snapshot?")
                                            .setMessage(BackupSnapshot.profileDescription(snapshot) +
                                                ". Selects that profile and restores its metadata plus shared player settings, then pauses sync. Other profiles, recordings and downloaded media remain on this device.")
                                            .setPositiveButton("Restore") { _, _ ->
                                                Thread {
                                                    val restored = runCatching { BackupSnapshot.restore(this, snapshot) }
                                                    runOnUiThread {
                                                        Toast.makeText(this,
                                                            if (restored.isSuccess) "Backup restored. Cloud Sync is paused."
                                                            else "Restore failed. Check the provider and local storage.",
                                                            Toast.LENGTH_LONG).show()
                                                    }
                                                }.start()
                                            }
                                            .setNegativeButton("Cancel", null).show()
                                    }
                                }.setNeutralButton("Delete") { _, _ ->
                                    AlertDialog.Builder(this).setTitle("Delete this cloud snapshot?")
                                        .setPositiveButton("Delete") { _, _ ->
                                            CloudSync.deleteBackup(this, backupId)
                                        }.setNegativeButton("Cancel", null).show()
                                }.setNegativeButton("Cancel", null).show()
                        }.setNegativeButton("Cancel", null).show()
                }
            }
        }
        if (page == "Backups" && (!state.backups || !state.unlocked)) {
            AccountSettingsUi.card(body, "Unlock encrypted cloud backups",
                "Sign in and approve this TV from your account website. Local backup stays free.")
            button("Set Up Cloud Access") { website() }
        }
        // Shown only on Sync with at least one conflict. Each choice pairs a label with the action
        // run when it is picked.
        if (page == "Sync" && state.conflicts > 0) button("Review Other Resume Points (" + state.conflicts + ")") {
            CloudSync.conflictChoices(this) { choices ->
                if (isFinishing) return@conflictChoices
                AlertDialog.Builder(this).setTitle("Choose a resume point")
                    .setItems(choices.map { it.first }.toTypedArray()) { _, index -> choices[index].second() }
                    .setNegativeButton("Cancel", null).show()
            }
        }
        if (page == "Devices") button("Use a Saved Local Provider") {
            // Any exception while reading the archive counts as an empty list and leads to the
            // toast below.
            val providers = runCatching { CloudProviderArchive.providers(this) }.getOrDefault(emptyList())
            if (providers.isEmpty()) Toast.makeText(this, "No provider switches have been archived on this TV.", Toast.LENGTH_LONG).show()
            else AlertDialog.Builder(this).setTitle("Local providers · pauses cloud sync")
                .setItems(providers.map { it.server }.toTypedArray()) { _, index ->
                    CloudSync.localProvider(this, providers[index])
                }.setNegativeButton("Cancel", null).show()
        }
        // Back is added after every conditional block, so it is always the last control on each
        // tab.
        button("Back") { finish() }
        AccountSettingsUi.restoreFocus(body, focusedDescription)
    }

    private fun website() {
        // Non-television devices open the account page in a browser and stop here. Televisions
        // fall through to the QR dialog.
        if (!DeviceForm.television(this)) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://launcher.example/?page=cloud")))
            return
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        // The 240×240 module matrix is copied into a bitmap of the same size, then drawn into a
        // 160dp square view.
        val matrix = QRCodeWriter().encode("https://launcher.example",
            com.google.zxing.BarcodeFormat.QR_CODE, 240, 240)
        val qr = Bitmap.createBitmap(240, 240, Bitmap.Config.RGB_565)
        // Draw the QR code pixel by pixel: black for set modules, white otherwise
        repeat(240) { y -> repeat(240) { x -> qr.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE) } }
        content.addView(ImageView(this).apply { setImageBitmap(qr) },
            LinearLayout.LayoutParams(dp(160), dp(160)))
        content.addView(label("Open Cloud Sync on your phone. Use your cloud password or a remembered browser, then approve this TV. Existing recovery keys still work under Advanced recovery.\n\nhttps://launcher.example", 15f))
        // "Done" triggers CloudSync.request. "Account" opens AccountActivity instead.
        AlertDialog.Builder(this).setTitle("Secure Cloud Setup").setView(content)
            .setPositiveButton("Done") { _, _ -> CloudSync.request(this) }
            .setNeutralButton("Account") { _, _ -> startActivity(Intent(this, AccountActivity::class.java)) }
            .show()
    }

    private fun unlockPassword() {
        // The membership gate runs before any dialog is built, so users without access never see
        // the password field.
        if (!Membership.require(this, PremiumFeature.CLOUD_BACKUP)) return
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        content.addView(label("Enter the separate cloud password you set on launcher.example once. Your provider, history, favourites and settings will then sync automatically. The password stays on this phone."))
        val password = EditText(this).apply {
            hint = "Cloud password"
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // The autofill property exists only from API 26. Turning off isSaveEnabled keeps the
            // typed text out of saved view state.
            if (Build.VERSION.SDK_INT >= 26) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            isSaveEnabled = false
        }
        content.addView(password)
        val error = label("", 14f)
        content.addView(error)
        // The positive button gets a null listener here and a real one in the show listener. That
        // stops the click from auto-dismissing, so errors can appear inside the dialog.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Unlock Account Library")
            .setView(content)
            .setPositiveButton("Unlock", null)
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Use Website Instead") { _, _ -> website() }
            .create()
        // Keep the password dialog out of screenshots and screen recordings
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.setOnShowListener {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Copy the password into a char array and wipe the field right away
                val secret = CharArray(password.length())
                password.text.getChars(0, password.length(), secret, 0)
                password.text.clear()
                // The field is already cleared, so an out-of-range length, e.g. 11 or 257
                // characters, zeroes the copy and asks the user to type again.
                if (secret.size !in 12..256) {
                    secret.fill('\u0000')
                    error.text = "Use your cloud password of 12 to 256 characters."
                    return@setOnClickListener
                }
                val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Disabled while the unlock is pending, so a second tap cannot start a duplicate
                // request. It is re-enabled when the callback runs.
                positive.isEnabled = false
                error.text = "Unlocking securely…"
                CloudSync.unlockWithPassword(this, secret) { failure ->
                    if (isFinishing || isDestroyed || !dialog.isShowing) return@unlockWithPassword
                    positive.isEnabled = true
                    if (failure == null) {
                        dialog.dismiss()
                        render()
                    } else error.text = failure
                }
            }
        }
        // Clears the field on every kind of dismissal: Cancel, back, success or the website
        // button.
        dialog.setOnDismissListener { password.text.clear() }
        dialog.show()
    }
}
