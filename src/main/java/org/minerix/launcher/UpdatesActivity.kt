/*
 * Runs the in-app update screen, checking for a newer release, downloading it, validating it again
 * and passing it to the system installer. Each network or file step runs on one background worker
 * and reports back through runOnUiThread, where the busy flag is cleared and the result is ignored
 * if the activity is finishing or destroyed. State moves in one direction: a successful check
 * fills release, a successful download fills ready, and attemptInstall needs both. A trip to the
 * permission settings is remembered in pendingInstall and resumed in onResume.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors

/** Checks for, downloads and verifies app updates, then hands them to the system installer. */
class UpdatesActivity : Activity() {
    private lateinit var client: UpdateClient
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var checkButton: View
    private lateinit var installButton: View
    /**
     * Set only on a fresh launch, so a recreated activity (for example after rotation) does not
     * start a second automatic install from the same "install" extra.
     */
    private var installAfterCheck = false
    /**
     * A single thread runs check, download and validation strictly one after another; busy also
     * stops a second job from being queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Result of the last successful check; download, install and "Ignore This Version" all read
     * it, and they do nothing while it is null.
     */
    private var release: UpdateRelease? = null
    /**
     * Downloaded file from the last successful download; attemptInstall will not run until this is
     * set.
     */
    private var ready: File? = null
    /**
     * Touched only on the UI thread; it is set before a job is queued and cleared in that job's UI
     * callback.
     */
    private var busy = false
    /**
     * True only while the user is away in permission settings with a download already finished;
     * onResume reads it and clears it.
     */
    private var pendingInstall = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client = UpdateClient(applicationContext)
        installAfterCheck = savedInstanceState == null && intent.getBooleanExtra("install", false)
        AccountSettingsUi.page(this, "App Updates", "The latest MineRix improvements, directly from appupdates.example. Updates are free.").let { page ->
            AccountSettingsUi.card(page, "MineRix ${UpdateClient.installedName(this)}", "Your current app, settings and watch history stay in place during an update.")
            status = CinemaUi.label(this, "Checking for updates…", 16f); page.addView(status)
            progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100; visibility = View.GONE
            }; page.addView(progress)
            checkButton = CinemaUi.button(this, "Check for Updates") { check() }
            page.addView(checkButton, LinearLayout.LayoutParams(-1, TvUi.dp(this, 46)))
            installButton = CinemaUi.button(this, "Download & Install Update") { downloadAndInstall() }
            installButton.visibility = View.GONE
            page.addView(installButton, LinearLayout.LayoutParams(-1, TvUi.dp(this, 46)).apply { topMargin = TvUi.dp(this@UpdatesActivity, 10) })
            AccountSettingsUi.button(page, if (isFireTv()) "Fire TV Installation Help" else "Installation Help") { permissionHelp() }
            AccountSettingsUi.section(page, "PREFERENCES")
            lateinit var auto: FrameLayout
            // Declared lateinit before assignment so the click lambda can refer to its own button
            // and relabel its first child after toggling the setting.
            auto = CinemaUi.button(this, automaticLabel()) {
                AppUpdates.automatic(this, !AppUpdates.automatic(this))
                (auto.getChildAt(0) as TextView).text = automaticLabel()
                auto.contentDescription = automaticLabel()
            }
            page.addView(auto, LinearLayout.LayoutParams(-1, TvUi.dp(this, 46)))
            AccountSettingsUi.button(page, "Ignore This Version") {
                release?.let {
                    // Stores the version code under "ignored" in the "app_updates" preferences;
                    // nothing on this screen reads that key, so the update can still be installed
                    // here.
                    getSharedPreferences("app_updates", MODE_PRIVATE).edit().putLong("ignored", it.code).apply()
                    status.text = "Notifications for ${it.name} are ignored. You can still install it here."
                }
            }
            page.addView(CinemaUi.label(this, "Automatic checks wait until you are outside playback. Your device asks you to approve installation. This installation currently uses MineRix preview builds.", 14f))
            AccountSettingsUi.button(page, "Back") { finish() }
        }
        // Every creation starts a check, and that check is what fills release for the buttons.
        check()
    }

    private fun automaticLabel() =
        "Automatic Update Checks: ${if (AppUpdates.automatic(this)) "On" else "Off"}"

    private fun check() {
        // Returns at once while any job runs, so a tap during a download does not replace release
        // partway through.
        if (busy) return
        busy = true; checkButton.isEnabled = false
        status.text = "Checking appupdates.example…"
        worker.execute {
            val result = runCatching { client.check() }
            runOnUiThread {
                busy = false
                // busy is cleared before this check so the flag never stays set, even when the
                // screen is already gone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                checkButton.isEnabled = true
                result.onSuccess {
                    release = it
                    getSharedPreferences("app_updates", MODE_PRIVATE).edit()
                        .putLong("checked", System.currentTimeMillis()).apply()
                    // newerThan weighs both the version code and the device SDK level, so a higher
                    // code alone does not make the install button appear.
                    val newer = it.newerThan(UpdateClient.installedCode(this), Build.VERSION.SDK_INT)
                    installButton.visibility = if (newer) View.VISIBLE else View.GONE
                    status.text = when {
                        // Size is shown in MiB; for example 15,728,640 bytes / 1,048,576 = 15.0
                        // MB.
                        newer -> "Version ${it.name} is available · ${"%.1f".format(it.size / 1_048_576.0)} MB\n\n${it.notes}"
                        // Reached when the release code is higher but newerThan said no, which the
                        // message treats as an Android version requirement.
                        it.code > UpdateClient.installedCode(this) -> "This update needs a newer Android version. Your current MineRix remains available."
                        else -> "You're up to date."
                    }
                    // The automatic install fires once, only after a successful check that found a
                    // newer release; a failed check also clears the flag.
                    if (newer && installAfterCheck) {
                        installAfterCheck = false
                        downloadAndInstall()
                    }
                }
                result.onFailure {
                    installAfterCheck = false
                    status.text = "Could not check for updates. Your current app is unchanged. Check your internet connection and try again."
                }
            }
        }
    }

    private fun downloadAndInstall() {
        if (busy) return
        val target = release ?: return
        // An active recording blocks the download here and blocks the install again in
        // attemptInstall.
        if (LiveDvr.recordingId() != null) {
            status.text = "Finish your active recording before installing an update."
            return
        }
        busy = true; checkButton.isEnabled = false; installButton.isEnabled = false
        progress.visibility = View.VISIBLE
        // Keeps the screen awake while the download runs; the flag is removed in the callback
        // before the destroyed check, so it is always removed.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        status.text = "Downloading MineRix ${target.name}…"
        worker.execute {
            // Progress values arrive on the worker thread and are posted to the UI thread; toInt
            // truncates, so 99.9 shows as 99.
            val result = runCatching { client.download(target) { runOnUiThread { if (!isFinishing && !isDestroyed) progress.progress = it.toInt() } } }
            runOnUiThread {
                busy = false
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                if (isFinishing || isDestroyed) return@runOnUiThread
                checkButton.isEnabled = true; installButton.isEnabled = true; progress.visibility = View.GONE
                result.onSuccess {
                    ready = it
                    status.text = "Download verified. Ready to install."
                    attemptInstall()
                }
                result.onFailure {
                    // Only the exact free-storage message is shown as it is; any other failure
                    // text is replaced by the general message.
                    status.text = it.message?.takeIf { m -> m == "Not enough free storage for this update." }
                        ?: "The download could not be verified or completed. Nothing was installed; try again."
                }
            }
        }
    }

    /**
     * Also the resume point after the permission settings, so it checks busy, release, ready and
     * the recording state again on its own.
     */
    private fun attemptInstall() {
        if (busy) return
        val target = release ?: return
        val apk = ready ?: return
        if (LiveDvr.recordingId() != null) {
            status.text = "Finish your active recording before installing the verified update."
            return
        }
        // From API 26 the right to install packages is granted per app; below that this check is
        // skipped.
        if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
            permissionHelp()
            return
        }
        busy = true; installButton.isEnabled = false; checkButton.isEnabled = false
        worker.execute {
            // The downloaded file is checked against the release again just before the hand-off,
            // because it may have waited on disk while the user was in settings.
            val validation = runCatching { client.validate(apk, target) }
            runOnUiThread {
                busy = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                installButton.isEnabled = true; checkButton.isEnabled = true
                validation.onSuccess {
                    // The content URI uses an authority built from this package name, and
                    // FLAG_GRANT_READ_URI_PERMISSION lets the installer read it without file
                    // access.
                    val uri = Uri.parse("content://${packageName}.updates/ready.apk")
                    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    // With flags 0 this returns the single activity the system would pick for the
                    // intent, or null if none matches.
                    val handler = packageManager.resolveActivity(intent, 0)
                    // Only hand the package to an installer that ships with the system image.
                    val trustedSystemOwner = handler?.let {
                        (it.activityInfo.applicationInfo.flags and
                            android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
                    } == true
                    if (!trustedSystemOwner) {
                        status.text = "The system app installer is unavailable on this device. Your current app is unchanged."
                    } else {
                        // Setting the package ties the intent to the resolved activity, so no
                        // other app can take it at launch.
                        intent.setPackage(handler!!.activityInfo.packageName)
                        // Request code 920 is the one onActivityResult looks for;
                        // EXTRA_RETURN_RESULT asks the installer to report back.
                        try { @Suppress("DEPRECATION") startActivityForResult(intent, 920) }
                        catch (_: Exception) { status.text = "Could not open the system installer. Check MineRix's installation permission and try again." }
                    }
                }
                validation.onFailure { status.text = "The update could not be verified for this installation. Nothing was installed." }
            }
        }
    }

    private fun permissionHelp() {
        val fireTvPath = if (isFireTv())
            "1. Open Fire TV Settings → My Fire TV (or Device & Software) → Developer Options.\n" +
                "2. Select Install Unknown Apps → MineRix → ON. Use the physical remote if Select does not respond.\n" +
                "3. Press Back to return here.\n\n" +
                "Developer Options missing? Open My Fire TV → About, select your device name seven times, then go Back."
        else
            "1. Select Open Permission Settings below.\n" +
                "2. Allow MineRix to install apps (Allow from this source). This is separate from allowing downloads in your browser.\n" +
                "3. Press Back to return here; the verified update will be offered to Android's installer.\n\n" +
                "If the shortcut is unavailable, open Android Settings → Apps → Special app access → Install unknown apps → MineRix. Menu names vary by device."
        AlertDialog.Builder(this).setTitle("Allow MineRix updates")
            .setMessage(
                "You only need to do this once for MineRix.\n\n$fireTvPath" +
                "\n\nYour device will still ask you to approve each installation; no computer is needed."
            )
            .setPositiveButton("Open Permission Settings") {_,_->
                pendingInstall = ready != null
                // Opens the per-app install permission page for this package.
                try { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
                catch (_: ActivityNotFoundException) {
                    pendingInstall = false
                    status.text = "Follow Installation Help, then return here and select Download & Install Update."
                    // Falls back to the general settings screen; runCatching keeps a device
                    // without even that screen from crashing.
                    runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) }
                }
            }
            .setNegativeButton("Done", null)
            .show()
    }

    /**
     * Compared without regard to case, because manufacturer strings differ in capitalisation.
     */
    private fun isFireTv() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    override fun onResume() {
        super.onResume()
        // Cleared before the retry so that later resumes do not try the install again.
        if (pendingInstall) {
            pendingInstall = false
            if (Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls()) attemptInstall()
            else if (::status.isInitialized) status.text = "Installation permission was not granted. Your current app is unchanged."
        }
    }

    @Deprecated("API 28 installer result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code other than RESULT_OK, including a cancel, is reported as not completed.
        if (requestCode == 920) status.text =
            if (resultCode == RESULT_OK) "Update installed."
            else "Installation was cancelled or not completed. You can try again here."
    }

    /**
     * Cancels the client and interrupts the worker; callbacks that are still queued stop at their
     * isDestroyed check.
     */
    override fun onDestroy() { client.cancel(); worker.shutdownNow(); super.onDestroy() }
}
