/*
 * Plays live channels in PlaybackActivity and checks the live indicator, switching between stream
 * versions, stalls and the bedtime timers. watch connects, sets the failover limit to five seconds
 * in SettingsStore and starts a LogicalChannel made from id/label pairs, one ChannelVariant per
 * pair, in the order given. Tests that need time to pass drive Robolectric's main looper with
 * idleFor, so the pause, the drained stream and the sleep timer all run in simulated time.
 * LiveDvr.session shows which variant the pause buffer is serving.
 */
package org.minerix.launcher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Watching a live channel: the pause buffer, failover between stream versions, and stalls. */
class LivePlaybackTest : AppTest() {

    private fun watch(name: String, vararg variants: Pair<String, String>): PlaybackActivity {
        connect()
        // A five-second limit keeps failover short in simulated time. The pause test idles seven
        // seconds to get past it.
        SettingsStore(app).failoverSeconds = 5
        val channel = LogicalChannel(name, variants.map { (id, label) -> ChannelVariant(id, label, "2") })
        return launch(PlaybackActivity::class.java, PlaybackActivity.liveIntent(app, channel))
    }


    /**
     * Reads the text of the view tagged live-indicator, such as "● LIVE · Paused".
     */
    private fun indicator(activity: PlaybackActivity) =
        activity.window.decorView.findViewWithTag<android.widget.TextView>("live-indicator").text.toString()

    @Test
    fun watchesAChannelThroughThePauseBuffer() {
        val playback = watch("News 24", "101" to "Primary HD")
        waitUntil("the channel to play") { player(playback)?.isPlaying == true }
        // The player reads the local pause buffer that LiveDvr fills from the provider's stream.
        val uri = player(playback)!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        // A file: URI ending in live.m3u8 is a local playlist rather than the provider's address.
        assertTrue(uri, uri.startsWith("file:") && uri.endsWith("/live.m3u8"))
        assertEquals("● LIVE", indicator(playback))

        options(playback, "Pause / Resume")
        idle(7_000)
        // A pause longer than the failover limit is not a stall: the same stream stays, paused.
        assertEquals("● LIVE · Paused", indicator(playback))
        assertEquals(uri, player(playback)!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        options(playback, "Pause / Resume")
        // Resuming after the pause plays behind the live edge, so the indicator reads "Time
        // shifted" until Go Live.
        waitUntil("time-shifted playback") { indicator(playback) == "● LIVE · Time shifted" }
        options(playback, "Go Live")
        waitUntil("live playback") { indicator(playback) == "● LIVE" }
    }

    @Test
    fun failsOverWhenAStreamFailsThenStalls() {
        val playback = watch("Sport One", "102" to "Primary FHD", "103" to "Primary HD")
        waitUntil("the second version to play") { player(playback)?.isPlaying == true }
        // Variant 102 does not play, so the second pair, 103 labelled "Primary HD", takes over.
        assertEquals("Switching to Primary HD", ShadowToast.getTextOfLatestToast())
        assertTrue(LiveDvr.session!!.variant.id == "103")

        // The clock runs on while no more of the stream arrives: playback drains the buffer and stalls.
        val main = shadowOf(Looper.getMainLooper())
        // At most 240 steps of 500 ms, two minutes of looper time, stopping as soon as the final
        // error shows. The assertion then prints every text on screen if it never appears.
        for (step in 0 until 240) {
            if (shows(playback, "No more stream versions")) break
            main.idleFor(Duration.ofMillis(500))
        }
        assertTrue(texts(playback).toString(), shows(playback, "The live stream did not start or stopped responding. No more stream versions are available."))
        // Retry only has to get some version playing again.
        click(playback, "Retry")
        waitUntil("the retried version to play") { player(playback)?.isPlaying == true }
    }

    @Test
    fun failsOverWithoutThePauseBuffer() {
        // With the pause buffer off, the player is expected to use the provider's HLS address for
        // stream 103 directly.
        SettingsStore(app).liveBuffer = false
        val playback = watch("Sport One", "102" to "Primary FHD", "103" to "Primary HD")
        waitUntil("the second version to play") { player(playback)?.isPlaying == true }
        assertEquals("Switching to Primary HD", ShadowToast.getTextOfLatestToast())
        val uri = player(playback)!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(uri, uri.endsWith("/live/alpha/alpha-pass/103.m3u8"))
    }

    @Test
    fun bedtimeSleepTimerAndBrightnessApplyToPlayback() {
        connect()
        val guide = launch(GuideActivity::class.java)
        waitUntil("the guide") { shows(guide, "About ") }
        click(guide, "Settings")
        val sidebar = ShadowDialog.getLatestDialog()
        fun row(title: String) {
            // Depth-first search for a clickable view whose content description equals the title;
            // checkNotNull names the row it could not find.
            fun walk(view: View): View? = view.takeIf { it.isClickable && it.contentDescription?.toString() == title }
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { walk(group.getChildAt(it)) } }
            checkNotNull(walk(sidebar.window!!.decorView)) { "No \"$title\" row" }.performClick()
            idle()
        }
        row("Bedtime")
        row("Sleep timer")
        item("Stop playback in 15 minutes")
        row("Picture brightness")
        item("40% · Dimmed")
        sidebar.dismiss()

        item("News 24", guide)
        press("Actions")
        item("Watch channel live")
        val playback = next(guide) as PlaybackActivity
        waitUntil("the channel to play") { player(playback)?.isPlaying == true }
        val dimmer = playback.window.decorView.findViewWithTag<View>("bedtime-picture-dimmer")
        assertEquals(View.VISIBLE, dimmer.visibility)
        // Brightness at 40% shows as a dimmer with alpha 0.6, that is 1 − 0.4.
        assertEquals(0.6f, dimmer.alpha, 0.001f)
        // Fifteen minutes later the timer ends playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        // After fourteen minutes the activity must still be running, and one more minute reaches
        // the fifteen chosen above.
        assertTrue(!playback.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(playback.isFinishing)
    }
}
