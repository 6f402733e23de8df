package org.minerix.launcher

import android.view.View
import android.widget.TextView
import java.io.File
import java.lang.management.ManagementFactory
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.minerix.standin.LanNsd
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Playback presence and joining through the account need two devices on one account: this JVM is the
 * phone, and a TV runs in a JVM of its own (WatchTogetherTvPeer), both in the network namespace the run
 * makes (.ci/mirror-ns, README).
 */
@Config(shadows = [LanNsd::class])
class WatchTogetherPresenceTest : AppTest() {
    override val television = false
    private var tv: Process? = null
    private val stop = File(LanNsd.folder, "peer.stop")
    private val said = Collections.synchronizedList(mutableListOf<String>())

    /** Starts the TV: the same Java, settings and class path as this JVM, the same service discovery folder. */
    private fun startTv(vararg settings: String) {
        // A TV of an earlier test is gone, and so are the services it announced.
        LanNsd.folder.listFiles()?.forEach { it.deleteRecursively() }
        val java = ProcessHandle.current().info().command().get()
        val command = listOf(java) + ManagementFactory.getRuntimeMXBean().inputArguments +
            settings + listOf("-Dstandin.nsd=${LanNsd.folder}", "-Dpeer.stop=$stop", "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", WatchTogetherTvPeer::class.java.name)
        tv = ProcessBuilder(command).redirectErrorStream(true).start().also { process ->
            Thread {
                process.inputStream.bufferedReader().forEachLine { line ->
                    if ("peer: " in line) said += line.substringAfter("peer: ")
                    if (System.getProperty("peer.log") != null) println("TV | $line")
                }
            }.apply { isDaemon = true }.start()
        }
    }

    @After
    fun stopTv() {
        stop.createNewFile()
        tv?.let { if (!it.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) it.destroy() }
        MirrorSession.active?.close()
    }

    @Test
    fun phoneFindsPlaybackOnTheTvAndJoinsIt() {
        signIn()
        startTv()
        waitUntil("the TV to play", 120_000) { "ready" in said }
        val settings = launch(MobileSettingsActivity::class.java)
        click(settings, "Playback Preferences")
        // The settings panel (a plain dialog) lists its rows.
        var row: View? = views(ShadowDialog.getLatestDialog().window!!.decorView).first { (it as? TextView)?.text?.toString() == "Watch Together" }
        while (row != null && !row.isClickable) row = row.parent as? View
        row!!.performClick()
        idle()
        val phone = next(settings)
        waitUntil("the TV's playback", 30_000) { shows(phone, "Join The Silent Harbor (2019)") }
        click(phone, "Join The Silent Harbor (2019)")
        waitUntil("the shared player", 30_000) { shows(phone, "The Silent Harbor (2019) · Watching with TV") }
        waitUntil("the TV to share") { "sharing The Silent Harbor (2019)" in said }
    }

    @Test
    fun phoneHomeShowsWhatTheTvPlaysAndJoinsIt() {
        signIn()
        startTv()
        waitUntil("the TV to play", 120_000) { "ready" in said }
        val home = launch(MobileActivity::class.java)
        waitUntil("the TV's playback on Home", 30_000) { shows(home, "PLAYING ON TV") && shows(home, "The Silent Harbor (2019)") }
        click(home, "Join on this device")
        val phone = next(home)
        waitUntil("the shared player", 30_000) { shows(phone, "The Silent Harbor (2019) · Watching with TV") }
        waitUntil("the TV to share") { "sharing The Silent Harbor (2019)" in said }
    }

    @Test
    fun phoneOnTheSameAccountJoinsTheTvWithoutPairing() {
        signIn()
        startTv("-Dpeer.share=1")
        waitUntil("the TV to share", 120_000) { "ready" in said }
        val home = launch(MobileActivity::class.java)
        click(home, "Connect to My TV")
        val phone = next(home)
        waitUntil("the shared player", 30_000) { shows(phone, "The Silent Harbor (2019) · Watching with TV") }
        waitUntil("the TV to share with the phone") { "sharing The Silent Harbor (2019)" in said }
        assertTrue(MirrorTrust(app).load().optJSONObject("tv") == null)
    }
}
