/*
 * Plays three items through PlaybackActivity after connecting a provider. A live channel must play
 * from LiveDvr's local playlist file rather than the provider address. A movie must reach READY
 * and then advance its position. A movie id the provider no longer serves must end with an HTTP
 * status error and the screen's unavailable message. Each test waits for the player state or the
 * message before asserting.
 */
package org.minerix.launcher

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Playback from the provider stand-in through the media3 stand-in: live TV, a movie, a failing stream. */
class PlaybackTest : AppTest() {

    @Test
    fun liveChannelPlaysFromTheLiveBufferFilledFromTheProvidersHlsPlaylist() {
        connect()
        val screen = launch(PlaybackActivity::class.java, PlaybackActivity.liveIntent(app,
            LogicalChannel("UK: News 24 HD", listOf(ChannelVariant("101", "HD", "1")))))
        // READY alone is awaited, since the buffer has to be filled before the player can reach
        // it.
        waitUntil("live playback") { player(screen)?.playbackState == Player.STATE_READY }
        assertTrue(texts(screen).toString(), shows(screen, "UK: News 24 HD  •  HD"))
        assertTrue(shows(screen, "● LIVE"))
        // LiveDvrSession read the provider's /live/alpha/alpha-pass/101.m3u8 and its two-second TS segments
        // into the buffer that the player now plays.
        val playlist = File(player(screen)!!.currentMediaItem!!.localConfiguration!!.uri.path!!)
        assertEquals(LiveDvr.session!!.playlist, playlist)
        val segments = playlist.readLines().filter { it.endsWith(".ts") }
        // The playlist must list at least one .ts segment and carry two-second durations.
        assertTrue(playlist.readText(), segments.isNotEmpty() && playlist.readText().contains("#EXTINF:2.0"))
        // The first segment file is opened and read, so a missing or empty segment fails here.
        assertEquals(0x47, File(playlist.parentFile, segments.first()).inputStream().use { it.read() })
    }

    @Test
    fun movieFromTheProviderPlaysAndAdvances() {
        connect()
        val screen = launch(PlaybackActivity::class.java, PlaybackActivity.catalogIntent(app, CatalogItem("201", "The Silent Harbor (2019)", "movie")))
        waitUntil("movie playback") { player(screen)?.playbackState == Player.STATE_READY }
        assertTrue(shows(screen, "The Silent Harbor (2019)  •  OK: controls"))
        // The position is sampled before idling and compared after idle(1000), and the player must
        // still be playing.
        val start = player(screen)!!.currentPosition
        idle(1000)
        assertTrue(player(screen)!!.isPlaying && player(screen)!!.currentPosition > start)
    }

    @Test
    fun aMovieTheProviderNoLongerHasEndsInThePlayersErrorMessage() {
        connect()
        val screen = launch(PlaybackActivity::class.java, PlaybackActivity.catalogIntent(app, CatalogItem("299", "Gone Film", "movie")))
        waitUntil("the error") { shows(screen, "This stream is unavailable or unsupported by this device. Retry or go back.") }
        // The player's error code must be ERROR_CODE_IO_BAD_HTTP_STATUS, so the message comes from
        // the HTTP response for id 299.
        assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, player(screen)!!.playerError!!.errorCode)
    }
}
