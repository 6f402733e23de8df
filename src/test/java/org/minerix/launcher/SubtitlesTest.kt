/*
 * Checks online subtitles from the SubDL service, both on the subtitle settings screen and from
 * the player's subtitle button. play() connects a provider, starts a catalog item and opens the
 * subtitle options. search() runs the form up to the dialog the caller expects, and showsAt()
 * pauses at a position and waits for a caption. The tests save and remove the key, choose the
 * language, clear the cache, pick a release and shift its timing, take one file from a season
 * pack, and report a missing key, an unknown title and a refused key.
 */
package org.minerix.launcher

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.minerix.standin.SubdlService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Online subtitles from the SubDL stand-in (stubs/servers/subdl) and their settings. */
class SubtitlesTest : AppTest() {
    /**
     * The same key is typed into the settings dialog, stored before playback and used to open the
     * cache, so every step refers to one stored value.
     */
    private val key = "standin-subdl-key-0001"



    /** Starts playback of [item] and opens the subtitle button's options. */
    private fun play(item: CatalogItem): Activity {
        // A connected provider is needed before the catalog item can play.
        connect()
        val screen = launch(PlaybackActivity::class.java, PlaybackActivity.catalogIntent(app, item))
        // The subtitle options are opened only once the screen's player reports STATE_READY.
        waitUntil("playback") { views(screen).filterIsInstance<PlayerView>().firstOrNull()?.player?.playbackState == Player.STATE_READY }
        // This is Media3's subtitle button; idle() lets its options dialog appear before the
        // caller chooses from it.
        screen.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle).performClick()
        idle()
        return screen
    }

    /** Runs the search form and waits for the dialog titled [next]. */
    private fun search(next: String) {
        choose("Find Subtitles Online (SubDL)")
        waitUntil("the search form") { dialogTitle() == "Find Subtitles Online (SubDL)" }
        press("Search")
        // The caller names the dialog that follows the search, since it differs between a title
        // list and a message.
        waitUntil(next) { dialogTitle() == next }
    }

    /** Pauses at [positionMs] and waits for the caption [text]. */
    private fun showsAt(screen: Activity, positionMs: Long, text: String) {
        // Pausing first keeps the position at positionMs while the test waits, so the caption
        // checked belongs to that moment.
        player(screen)!!.pause()
        player(screen)!!.seekTo(positionMs)
        waitUntil("\"$text\" at $positionMs ms") { shows(screen, text) }
    }

    @Test
    fun subtitleSettingsSaveAndRemoveTheKeyPickTheLanguageAndClearTheCache() {
        val screen = launch(SubtitleSettingsActivity::class.java)
        // The key is entered through the dialog's EditText; after Save both the row label and the
        // key store show it.
        click(screen, "SubDL API Key: Not configured")
        (shadowOf(dialog()).view as EditText).setText(key)
        press("Save")
        assertTrue(shows(screen, "SubDL API Key: Configured"))
        assertEquals(key, SubdlKeyStore(app).load())

        click(screen, "Preferred language: en")
        choose("fr")
        assertTrue(shows(screen, "Preferred language: fr"))

        // One document is put in the cache for the key, so clearing has something to remove and
        // size() must fall to 0.
        val cache = SubdlKeyStore(app).cache(key)
        cache.put("movie|1|en|r1", SubtitleDocument("a.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n", "srt"))
        click(screen, "Clear Downloaded Subtitles (20 MB maximum)")
        assertEquals("Downloaded subtitles cleared", ShadowToast.getTextOfLatestToast())
        assertEquals(0L, cache.size())

        // After removal the key store's load() returns the empty string the assertion expects.
        click(screen, "Remove SubDL API Key")
        press("Remove")
        assertTrue(shows(screen, "SubDL API Key: Not configured"))
        assertEquals("", SubdlKeyStore(app).load())
    }

    @Test
    fun subtitlesForAPlayingMovieAreFoundChosenAndShownWithAnOffset() {
        services("api.subdl.com" to SubdlService())
        SubdlKeyStore(app).save(key)
        val screen = play(CatalogItem("201", "The Silent Harbor (2019)", "movie"))
        search("Choose the correct title and year")
        choose("The Silent Harbor (2019)")
        waitUntil("the releases") { dialogTitle() == "Choose a release • check it matches your video" }
        // The release list holds one entry: the language, a newline, then the release name.
        assertEquals(listOf("English\nThe.Silent.Harbor.2019.1080p.WEB"), shadowOf(dialog()).items.map { it.toString() })
        choose("The.Silent.Harbor.2019.1080p.WEB")
        waitUntil("the captions") { ShadowToast.getTextOfLatestToast() == "Online subtitles enabled" }
        // The caption must show at 3,200 ms before any offset is applied.
        showsAt(screen, 3_200, "Hold the course.")

        screen.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle).performClick()
        idle()
        // After the half-second shift, the position is unchanged, yet the caption that showed
        // before is gone and another one shows.
        choose("Online subtitle timing")
        choose("Later by 0.5 seconds")
        assertEquals("Online subtitle timing: 0.5s", dialogTitle())
        waitUntil("the caption half a second later") { shows(screen, "Harbour lights ahead.") }
        assertTrue(!shows(screen, "Hold the course."))
    }

    @Test
    fun subtitlesForAPlayingEpisodeComeFromTheMatchingFileOfASeasonPack() {
        services("api.subdl.com" to SubdlService())
        SubdlKeyStore(app).save(key)
        // The episode carries its season, episode number and series, and the test expects the file
        // for episode 2 of season 1 taken from the season pack release.
        val screen = play(CatalogItem("3012", "Storm", "episode", season = 1, episode = 2, seriesId = "301", seriesName = "Northern Lights"))
        search("Choose the correct title and year")
        choose("Northern Lights (2021)  •  TV series")
        waitUntil("the releases") { dialogTitle() == "Choose a release • check it matches your video" }
        choose("Northern.Lights.S01.720p.WEB")
        waitUntil("the captions") { ShadowToast.getTextOfLatestToast() == "Online subtitles enabled" }
        showsAt(screen, 1_000, "Episode 02: Storm.")
        screen.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle).performClick()
        idle()
        // The downloaded entry names the release and, after a newline, the file taken from the
        // pack.
        assertTrue(shadowOf(dialog()).items.any { it.toString() == "Downloaded: English • Northern.Lights.S01.720p.WEB\nNorthern.Lights.S01E02.Storm.vtt" })
    }

    @Test
    fun aMissingKeyIsAskedForAndATitleSubDlDoesNotHaveIsReported() {
        services("api.subdl.com" to SubdlService())
        // No key is stored in this test, so choosing the SubDL entry first asks for a key and then
        // goes on to the search form.
        play(CatalogItem("202", "Midnight Express Run (2021)", "movie"))
        choose("Find Subtitles Online (SubDL)")
        assertEquals("SubDL API key needed", dialogTitle())
        press("Enter key")
        (shadowOf(dialog()).view as EditText).setText(key)
        press("Save")
        waitUntil("the search form") { dialogTitle() == "Find Subtitles Online (SubDL)" }
        press("Search")
        // The SubDL service has no such title, and the search ends in this message instead of a
        // title list.
        waitUntil("the answer") { shadowOf(dialog()).message?.toString() == "No matching titles were found. Try a shorter title or an IMDb/TMDb ID." }
    }

    @Test
    fun aKeySubDlRefusesIsReported() {
        services("api.subdl.com" to SubdlService())
        // The client is called directly with a key the service refuses; runCatching keeps the
        // thrown exception so its message can be compared.
        val failure = runCatching { SubdlClient("refused-key-0000").titles(SubtitleQuery("The Silent Harbor", "movie")) }.exceptionOrNull()
        assertEquals("SubDL did not accept this API key or your account’s access. Check Settings → Subtitles.", failure?.message)
    }
}
