/*
 * Runs the on-TV backup screen: a page of buttons that leads through dialogs into the local store,
 * the transfer folder, snapshot capture and restore, and encryption. Every file, crypto and
 * restore step goes through work(), which runs one task at a time on a background thread and uses
 * busy to drop taps while a task runs. It then posts either the result or a filtered error message
 * back on the UI thread. Every backup that is read passes through unlock, which picks a path by
 * the envelope's format before confirmRestore or export. The system pickers return through
 * onActivityResult, and pending carries export bytes from launch to result.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.OutputStream
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONObject

class LocalBackupActivity : Activity() {

    /**
     * Export bytes held between launching the create-document picker (request 801) and its result.
     * Cleared when the picker is cancelled, fails to launch, the write succeeds, or the activity
     * is destroyed.
     */
    private var pending: ByteArray? = null
    /**
     * A single thread runs tasks in submission order. Together with busy, at most one backup task
     * is in flight.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Read and written only on the UI thread. It is set in work() and cleared inside the
     * runOnUiThread callback.
     */
    private var busy = false
    private var advanced = false

    /**
     * Reassigned on every render() because the whole page, including this label, is rebuilt.
     */
    private lateinit var store: LocalBackupStore
    private lateinit var status: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // FLAG_SECURE keeps this window, with its backup and password dialogs, out of screenshots
        // and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalBackupStore(this)
        render()
    }

    private fun render() {
        // Taken before the page is rebuilt so it can be handed to AccountSettingsUi.restoreFocus.
        // After a toggle re-renders, focus can then land back on the same button.
        val focus = currentFocus?.contentDescription?.toString()
        val page = AccountSettingsUi.page(
            this,
            "Local Backups",
            "Your safety copy, saved on this TV. Always available on Free.",
        )
        AccountSettingsUi.card(
            page,
            "Ready when you need it",
            "Save or restore your settings and progress without another app. Password protection is optional.",
        )
        // A fresh empty label replaces the old one, so any earlier status message disappears when
        // Password Options re-renders the page.
        status = CinemaUi.label(this, "", 15f)
        page.addView(status)

        AccountSettingsUi.section(page, "SAVE & RESTORE")
        renderButton(page, "Create Backup on This TV") { if (!busy) save(null) }
        renderButton(page, "Restore or Manage Saved Backups") { if (!busy) list() }
        // This toggle ignores busy. It only changes which buttons exist and rebuilds the page.
        renderButton(page, "Password Options") { advanced = !advanced; render() }
        if (advanced) {
            renderButton(page, "Create Backup with Optional Password") {
                if (!busy) password(true) { code -> save(code) }
            }
        }

        page.addView(CinemaUi.label(
            this,
            "On-TV copies survive app updates, but not uninstalling the app or losing the device. " +
                "Use Cloud Backup or a portable export for a replacement TV.",
            15f,
        ))

        renderButton(page, "Import Backup File (Optional)") { if (!busy) importFiles() }
        renderButton(page, "Back") { finish() }
        AccountSettingsUi.restoreFocus(page, focus)
    }

    /**
     * Adds a full-width button 48dp tall with a 10dp top margin, all converted through TvUi.dp.
     */
    private fun renderButton(
        page: LinearLayout,
        text: String,
        onClick: () -> Unit,
    ) {
        page.addView(
            CinemaUi.button(this, text) { onClick() },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                TvUi.dp(this, 48),
            ).apply { topMargin = TvUi.dp(this@LocalBackupActivity, 10) },
        )
    }

    /**
     * A null password makes an unprotected backup. The char array is owned here and is wiped on
     * the worker thread whether store.save succeeds or throws.
     */
    private fun save(password: CharArray?) {
        work({
            try {
                store.save(
                    BackupSnapshot.capture(this, true),
                    password,
                )
            } finally {
                // Zeroing overwrites the characters but leaves the reference non-null. The success
                // message below therefore still picks the password branch.
                password?.fill('\u0000')
            }
        }) {
            status.text =
                "Backup saved on this TV. " +
                if (password == null) {
                    "Restore it without entering a password."
                } else {
                    "Its optional password is required when restoring."
                }
        }
    }

    private fun list() {
        // Runs on the UI thread. An empty list short-circuits with a hint instead of showing an
        // empty dialog.
        val files = store.files()
        if (files.isEmpty()) {
            status.text = "No backups saved on this TV yet. Select Create Backup on This TV."
            return
        }

        // Each row shows the modification time and the size in whole KiB, floored at 1. For
        // example, 500 bytes gives 0, which becomes 1 KiB, and 3000 bytes shows 2 KiB.
        AlertDialog.Builder(this)
            .setTitle("Saved backups · ${files.size} of 10")
            .setItems(files.map { file ->
                "${DateFormat.getDateTimeInstance().format(Date(file.lastModified()))} · " +
                    "${(file.length() / 1024).coerceAtLeast(1L)} KiB"
            }.toTypedArray()) { _, index -> manage(files[index]) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun manage(file: File) {
        AlertDialog.Builder(this)
            .setTitle("Saved TV Backup")
            .setItems(
                arrayOf(
                    "Restore",
                    "Export a Portable Copy (Optional)",
                    "Delete",
                )
            ) { _, option ->
                when (option) {
                    // Option indexes follow the array above. Restore and export both read on the
                    // worker, then unlock on the UI thread.
                    0 -> work({ store.read(file) }) { envelope ->
                        unlock(envelope) { snapshot -> confirmRestore(snapshot) }
                    }
                    1 -> work({ store.read(file) }) { envelope ->
                        unlock(envelope) { snapshot -> export(snapshot) }
                    }
                    // Delete asks for a second confirmation, and the removal itself runs through
                    // work().
                    2 -> AlertDialog.Builder(this)
                        .setTitle("Delete this backup?")
                        .setMessage(
                            "Current settings, watch history and recordings remain unchanged."
                        )
                        .setPositiveButton("Delete") { _, _ ->
                            work({ store.delete(file) }) { status.text = "Backup deleted." }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Turns an envelope into a snapshot, choosing the path by its format string. Portable metadata
     * is checked in place, while local backups need a password. Anything else goes to the
     * one-argument store.unlock without a prompt.
     */
    private fun unlock(
        envelope: JSONObject,
        done: (JSONObject) -> Unit,
    ) {
        if (envelope.optString("format") == "MineRix portable metadata") {
            work({
                // A require failure throws with a message that matches none of the prefixes in
                // work(). The user therefore sees the generic notice.
                require(envelope.getInt("v") == 1)
                val snapshot = envelope.getJSONObject("snapshot")
                // This rejects any unprotected portable file that carries provider data, which
                // mirrors export option 0 stripping it.
                require(!snapshot.has("provider"))
                BackupSnapshot.validate(snapshot)
                snapshot
            }, done)
        } else if (envelope.optString("format") == "MineRix local backup") {
            // Shows a single field with no repeat. If the user cancels, done never runs and no
            // work starts.
            password(false) { code ->
                work({
                    try {
                        store.unlock(envelope, code)
                    } finally {
                        code.fill('\u0000')
                    }
                }, done)
            }
        } else {
            work({ store.unlock(envelope) }, done)
        }
    }

    /**
     * Confirmation runs on the UI thread, while BackupSnapshot.restore itself runs on the worker.
     */
    private fun confirmRestore(snapshot: JSONObject) {
        AlertDialog.Builder(this)
            .setTitle("Restore this backup?")
            .setMessage(
                "Restores settings and matching provider watch data. Recordings remain untouched. " +
                    "Cloud Sync pauses so you can review the restored data."
            )
            .setPositiveButton("Restore") { _, _ ->
                work({ BackupSnapshot.restore(this, snapshot) }) {
                    status.text = "Backup restored successfully. Cloud Sync is paused."
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Offers two export kinds. Either way, the resulting bytes go to pickExport.
     */
    private fun export(snapshot: JSONObject) {
        AlertDialog.Builder(this)
            .setTitle("Portable copy")
            .setItems(
                arrayOf(
                    "No password · excludes provider login",
                    "Password protected · includes provider login",
                )
            ) { _, option ->
                if (option == 0) {
                    // The JSON round-trip makes a deep copy, so removing provider here leaves the
                    // caller's snapshot untouched.
                    val metadata = JSONObject(snapshot.toString()).apply { remove("provider") }
                    // This envelope (format plus v = 1) is exactly what unlock's first branch
                    // accepts.
                    pickExport(
                        JSONObject()
                            .put("format", "MineRix portable metadata")
                            .put("v", 1)
                            .put("snapshot", metadata)
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                } else {
                    // Requires a confirmed password. Encryption and serialisation run on the
                    // worker, and the code is wiped even if encryption throws.
                    password(true) { code ->
                        work({
                            try {
                                BackupFormat.encrypt(snapshot, code)
                                    .toString()
                                    .toByteArray(Charsets.UTF_8)
                            } finally {
                                code.fill('\u0000')
                            }
                        }, ::pickExport)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Lists transfer-folder files first, then local backups, in a single dialog.
     */
    private fun importFiles() {
        val transferStore = BackupTransferStore(this)
        val transfers = transferStore.files()
        val localBackups = store.files()
        // A file's source is decided by comparing its parent directory with
        // transferStore.directory. That same test picks the reader used below.
        val files = transfers + localBackups
        val dialog = AlertDialog.Builder(this)
            .setTitle("Import backup · built-in browser")
            .setMessage(
                if (files.isEmpty()) {
                    "No backup files here yet. Portable exports appear here automatically. " +
                        "To import from a computer, copy a .ksbackup file to:\n" +
                        transferStore.directory.absolutePath +
                        "\n\nCloud Restore also transfers backups between TVs without a file picker."
                } else {
                    // The message is set only when there is nothing to list. Otherwise the dialog
                    // shows the file rows instead.
                    null
                }
            )
        if (files.isNotEmpty()) {
            dialog.setItems(files.map { file ->
                val source = if (file.parentFile == transferStore.directory) {
                    "Transfer folder"
                } else {
                    "Saved on TV"
                }
                "$source · ${file.name} · ${(file.length() / 1024).coerceAtLeast(1L)} KiB"
            }.toTypedArray()) { _, index ->
                val file = files[index]
                work({
                    if (file.parentFile == transferStore.directory) {
                        transferStore.read(file)
                    } else {
                        store.read(file)
                    }
                }) { envelope ->
                    unlock(envelope) { snapshot -> confirmRestore(snapshot) }
                }
            }
        }
        // Always offered, so the system picker stays reachable even when the built-in list is
        // empty.
        dialog.setNeutralButton("Other Locations") { _, _ -> systemImport() }
            .setNegativeButton("Cancel", null)
            .show()
            .also { shown ->
                if (files.isNotEmpty()) {
                    // Moves focus to the list and selects the first row so remote navigation
                    // starts on a file.
                    shown.listView.requestFocus()
                    shown.listView.setSelection(0)
                }
            }
    }

    /**
     * Request code 802 is matched in onActivityResult.
     */
    private fun systemImport() {
        try {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"),
                802,
            )
        } catch (e: ActivityNotFoundException) {
            // Reached when no app on the device handles ACTION_OPEN_DOCUMENT. The message points
            // to the transfer folder instead.
            status.text = "Android's optional file picker is unavailable. " +
                "Import from MineRix's built-in browser instead. Transfer folder: " +
                BackupTransferStore(this).directory.absolutePath
        }
    }

    /**
     * Always writes to the transfer folder first. Save Elsewhere is an extra copy, so a failed
     * picker still leaves the export on disk.
     */
    private fun pickExport(bytes: ByteArray) {
        work({ BackupTransferStore(this).save(bytes) }) { file ->
            status.text = "Portable backup saved. Import it using the built-in browser. " +
                "Transfer folder: ${file.parent}"
            AlertDialog.Builder(this)
                .setTitle("Portable backup exported")
                .setMessage(
                    "Saved to ${file.absolutePath}\n\n" +
                        "It is available in Import Backup File. Copy this file to another TV's " +
                        "MineRix Backups folder to transfer it. Unprotected portable files " +
                        "exclude provider credentials; keep all copies private."
                )
                .setPositiveButton("Done", null)
                .setNeutralButton("Save Elsewhere") { _, _ ->
                    pending = bytes
                    try {
                        // The suggested name reuses the transfer file's name. The bytes are
                        // written later in onActivityResult, request 801.
                        startActivityForResult(
                            Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/json")
                                .putExtra(Intent.EXTRA_TITLE, file.name),
                            801,
                        )
                    } catch (e: ActivityNotFoundException) {
                        pending = null
                        status.text = "The optional Android file picker is unavailable. " +
                            "Your portable backup is already saved in the MineRix transfer folder."
                    }
                }
                .show()
        }
    }

    /**
     * Collects a password of at least 12 characters. With confirm it shows two fields that must
     * match: 12 matching characters pass, while 11 characters, or 12 that differ, keep the dialog
     * open. The char array handed to done becomes the callback's to wipe.
     */
    private fun password(
        confirm: Boolean,
        done: (CharArray) -> Unit,
    ) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 12, 24, 12)
        }
        val first = passwordField(box, "Backup password · at least 12 characters")
        val second = if (confirm) passwordField(box, "Repeat password") else null

        val dialog = AlertDialog.Builder(this)
            .setTitle(if (confirm) "Optional backup password" else "Unlock password-protected backup")
            .setView(box)
            .setPositiveButton("Continue", null)
            .setNegativeButton("Cancel", null)
            .create()

        // The click listener is replaced after showing so that invalid input does not dismiss the
        // dialog, as a default AlertDialog button would.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (first.length() >= 12 && (second == null || first.text.toString() == second.text.toString())) {
                    val code = first.text.toString().toCharArray()
                    // The fields are cleared before dismissing so the typed text does not stay in
                    // the views.
                    first.text.clear()
                    second?.text?.clear()
                    dialog.dismiss()
                    done(code)
                } else {
                    first.error = "Use at least 12 characters and matching passwords."
                }
            }
        }
        dialog.show()
    }

    private fun passwordField(
        box: LinearLayout,
        hint: String,
    ): EditText = EditText(this).apply {
        setHint(hint)
        // The password variation masks the typed characters.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Keeps the typed text out of saved view state when the activity is recreated.
        isSaveEnabled = false
        // Excludes the field and its children from autofill services.
        importantForAutofill =
            View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // Caps input at 256 characters, so the 12-character minimum applies within that range.
        filters = arrayOf(InputFilter.LengthFilter(256))
        box.addView(this)
    }

    /**
     * Runs task on the worker and onSuccess on the UI thread. A call made while busy is dropped,
     * not queued. runCatching catches any Throwable, so failures become a status message instead
     * of a crash.
     */
    private fun <T> work(
        task: () -> T,
        onSuccess: (T) -> Unit,
    ) {
        if (busy) return
        busy = true
        status.text = "Working…"
        worker.execute {
            val result = runCatching(task)
            runOnUiThread {
                // busy is cleared before onSuccess runs, so a callback can start another work()
                // right away, as export's ::pickExport does.
                busy = false
                // Results are discarded once the activity is finishing or destroyed, so no dialog
                // is shown on a dead window.
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.fold(
                    onSuccess = onSuccess,
                    onFailure = { failure ->
                        // Only known user-facing messages are shown; anything else gets a generic notice.
                        status.text =
                            failure.message?.takeIf {
                                // A message such as "Restore failed: …" is shown verbatim. A null
                                // message, or any other text, falls through to the generic notice.
                                it.startsWith("Connect the matching") ||
                                    it.startsWith("Restore failed") ||
                                    it.startsWith("Ten backups") ||
                                    it.startsWith("This backup belongs")
                            }
                                ?: "Could not process this backup. Check its optional password " +
                                    "and free storage. Current app data is unchanged."
                    },
                )
            }
        }
    }

    @Deprecated("Native Fire TV document picker support")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result, such as the user backing out, drops the held export bytes for either
        // request.
        if (resultCode != RESULT_OK) {
            pending = null
            return
        }
        val uri = data?.data ?: return

        if (requestCode == 801) {
            val bytes = pending ?: return
            // The write runs on the worker with mode "w". pending is cleared only after the write
            // succeeds.
            work({
                contentResolver.openOutputStream(uri, "w").useBytes(bytes)
            }) {
                pending = null
                status.text = "Portable backup exported."
            }
        }
        if (requestCode == 802) {
            work({
                // A null stream throws inside the task and ends as the generic notice. The parsed
                // envelope then follows the same unlock-and-confirm path as the built-in browser.
                contentResolver.openInputStream(uri)!!.use { BackupTransferStore.read(it) }
            }) { envelope ->
                unlock(envelope) { snapshot -> confirmRestore(snapshot) }
            }
        }
    }

    /**
     * A null stream becomes an exception inside the calling task. use closes the stream after
     * writing, including when the write throws.
     */
    private fun OutputStream?.useBytes(bytes: ByteArray) {
        this!!.use { it.write(bytes) }
    }

    override fun onDestroy() {
        pending = null
        // shutdownNow interrupts a running task. Any result it still posts is skipped by the
        // isDestroyed check in work().
        worker.shutdownNow()
        super.onDestroy()
    }
}
