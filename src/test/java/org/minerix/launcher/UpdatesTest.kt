/*
 * Checks app updates against the update host: UpdatesActivity finds version 1.1, downloads and
 * verifies it, and hands it to the system installer. device() makes the package manager look like
 * an installed copy signed with a given certificate, with a package installer present. download()
 * then runs the screen up to the install click. Two tests change one byte of the package or of the
 * installed signature and expect a refusal. The automatic-check test first resets AppUpdates'
 * static state and then uses focused screens and a clock advance to see when the feed is
 * requested.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import com.sun.net.httpserver.HttpHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.minerix.standin.UpdateHost
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** App updates from the update host stand-in: UpdatesActivity and the automatic check (AppUpdates). */
class UpdatesTest : AppTest() {
    /**
     * The system installer's component, which device() registers and the install intent must name.
     */
    private val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
    /**
     * The one message both refusal tests expect for a tampered package and for a package signed
     * with another key.
     */
    private val failed = "The download could not be verified or completed. Nothing was installed; try again."

    /**
     * The device as this copy of the app left it when it was installed: signed by [signer], allowed to
     * install packages, with the system's package installer.
     */
    private fun device(signer: ByteArray) {
        val packages = shadowOf(app.packageManager)
        // The installed app's signature is set to signer, which the downloaded package's signer is
        // compared against.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(signer))
        packages.setCanRequestPackageInstalls(true)
        packages.installPackage(PackageInfo().apply {
            packageName = installer.packageName
            applicationInfo = ApplicationInfo().apply { packageName = installer.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        packages.addActivityIfNotPresent(installer)
        // The filter matches an install intent with a content URI of the APK type, so the screen's
        // install intent resolves to this installer.
        packages.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_INSTALL_PACKAGE).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType("application/vnd.android.package-archive")
        })
    }

    private fun download(host: UpdateHost): Activity {
        services("updates-host.example" to host)
        val screen = launch(UpdatesActivity::class.java)
        // The screen must first report version 1.1 before its download button is clicked.
        waitUntil("the check") { shows(screen, "Version 1.1 is available") }
        click(screen, "Download & Install Update")
        return screen
    }

    @Test
    fun anUpdateIsFoundDownloadedVerifiedAndHandedToTheSystemInstaller() {
        val host = UpdateHost()
        device(host.certificate)
        val screen = download(host)
        waitUntil("the installer") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, request.intent.action)
        assertEquals(installer.packageName, request.intent.`package`)
        // The package is offered through a content URI and not as a file path.
        assertEquals("content://org.minerix.launcher.updates/ready.apk", request.intent.dataString)
        // The installer reads the verified package through UpdateFileProvider.
        assertArrayEquals(host.apk, app.contentResolver.openInputStream(request.intent.data!!)!!.use { it.readBytes() })
        // Returning RESULT_OK stands for the installer's success, and the screen must then report
        // the update as installed.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(shows(screen, "Update installed."))
    }

    @Test
    fun aTamperedPackageIsRefused() {
        val host = object : UpdateHost() {
            // Changing one byte of the served package must make verification fail.
            override fun served() = apk.copyOf().also { it[40] = (it[40] + 1).toByte() }
        }
        device(host.certificate)
        val screen = download(host)
        waitUntil("the refusal") { shows(screen, failed) }
        assertNull(shadowOf(screen).peekNextStartedActivityForResult())
        // A refused download leaves no ready package in the cache.
        assertFalse(File(app.cacheDir, "app-update/ready.apk").exists())
    }

    @Test
    fun aPackageSignedByAnotherKeyThanTheInstalledAppIsRefused() {
        val host = UpdateHost()
        // Changing the last byte of the certificate makes the installed app's signature differ
        // from the package's signer.
        device(host.certificate.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        val screen = download(host)
        waitUntil("the refusal") { shows(screen, failed) }
        assertNull(shadowOf(screen).peekNextStartedActivityForResult())
    }

    /** AppUpdates keeps its state for the process; each test here starts it as a new process would. */
    private fun freshProcess() {
        // The four static fields are reset through reflection, so an earlier test's check, its
        // timing or its prompt cannot carry over.
        for ((name, value) in listOf("isChecking" to false, "lastAttemptMillis" to 0L, "latestAvailable" to null, "lastPromptedCode" to 0L))
            AppUpdates::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    /** Opens a screen with the window focus a device gives the screen in front (Robolectric's setup() gives none). */
    private fun <T : Activity> focused(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get().also { idle() }

    /** Lets the automatic check's delay after a resume pass; the number of feed requests made so far. */
    private fun afterTheDelay(requests: AtomicInteger): Int {
        // Moves the main looper's clock 2,600 ms ahead so the delayed check can run, then gives
        // its request time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_600))
        idle(1000)
        return requests.get()
    }

    @Test
    fun theAutomaticCheckPromptsOnABrowseScreenOnlyWhileItIsOn() {
        freshProcess()
        val host = UpdateHost()
        val requests = AtomicInteger()
        services("updates-host.example" to HttpHandler { requests.incrementAndGet(); host.handle(it) })
        connect()
        // Not during playback.
        val playback = focused(PlaybackActivity::class.java, PlaybackActivity.catalogIntent(app, CatalogItem("201", "The Silent Harbor (2019)", "movie")))
        // No feed request is made while playback is in front.
        assertEquals(0, afterTheDelay(requests))
        playback.finish()
        // Not when the user turned automatic checks off.
        AppUpdates.automatic(app, false)
        focused(CatalogActivity::class.java)
        // With automatic checks off, a browse screen makes no request either.
        assertEquals(0, afterTheDelay(requests))
        AppUpdates.automatic(app, true)
        val browse = focused(CatalogActivity::class.java)
        afterTheDelay(requests)
        waitUntil("the prompt") { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title?.toString() == "MineRix update available" }
        // Exactly one request is made once checks are on, so the two earlier screens made none
        // later on.
        assertEquals(1, requests.get())
        press("Install Update")
        val started = shadowOf(browse).nextStartedActivity
        assertEquals(UpdatesActivity::class.java.name, started.component!!.className)
        // Install Update opens UpdatesActivity with the install extra set to true.
        assertTrue(started.getBooleanExtra("install", false))
    }
}
