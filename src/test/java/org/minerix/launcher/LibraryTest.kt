/*
 * Exercises the movie catalog, the series and movie detail screens, the player and the viewing
 * history against the provider server that AppTest connects to. Detail screens are checked through
 * the intents they start, read with shadowOf(...).nextStartedActivity, and those intents are then
 * handed to play, which builds PlaybackActivity, waits for the media3 player to reach STATE_READY
 * and optionally seeks. Tests that rely on a watched position tear the player down with pause,
 * stop and destroy before opening the screen that reads it. Screens built with
 * Robolectric.buildActivity are also shut down by the test itself.
 */
package org.minerix.launcher

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The library in TV form on the provider stand-in: movies by category, movie and series details, playback hand-off, resume, Continue Watching. */
class LibraryTest : AppTest() {
    /**
     * Movie 201 as a catalog entry. The movie details intent and the direct playback intent are
     * both built from it.
     */
    private val harbor = CatalogItem("201", "The Silent Harbor (2019)", "movie", "", "mp4")




    /** Opens the player as the system would, waits for the picture, seeks to [position] if given. */
    private fun play(intent: Intent, position: Long? = null) = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().also { screen ->
        waitUntil("the picture") { player(screen.get())?.playbackState == Player.STATE_READY }
        // The one-second idle lets the seek take effect before the caller pauses the player or
        // reads its position.
        position?.let { player(screen.get())!!.seekTo(it); idle(1000) }
    }

    @Test
    fun moviesBrowseByCategoryWithPosters() {
        connect()
        val movies = launch(CatalogActivity::class.java)
        waitUntil("the first category") { shows(movies, "Recently Added · Action") }
        assertTrue(shows(movies, "The Silent Harbor (2019)") && shows(movies, "Midnight Express Run (2021)"))
        // The banner's line and plot come from the provider's movie info.
        waitUntil("the featured movie's details") { shows(movies, "Movie  ·  Action  ·  2021") && shows(movies, "A courier races across the city before dawn.") }
        // Walks up each ImageView's parents to the card tagged movie:201, so only an image with a
        // loaded drawable inside that card counts as its poster.
        waitUntil("the poster art") { (movies.window.decorView.findViewWithTag<android.view.View>("movie:201") as android.view.ViewGroup).let { card ->
            views(movies).filterIsInstance<ImageView>().any { it.drawable != null && generateSequence(it.parent) { p -> p.parent }.contains(card) } } }

        click(movies, "▦  All Categories")
        assertEquals(listOf("All movies", "Action", "Comedy"), (0 until dialog().listView.adapter.count).map { dialog().listView.adapter.getItem(it).toString() })
        // The dialog lists "All movies" first, then the categories, so index 2 picks Comedy.
        choose(2)
        waitUntil("the comedy") { shows(movies, "Laughing Matters (2018)") && !shows(movies, "Loading Comedy") }
        val genres = movies.window.decorView.findViewWithTag<View>("movie-genres")
        // Fails if any view tagged movie:202 has no movie-genres ancestor, so that movie may
        // appear only inside the genre rows.
        assertFalse(views(movies).any { it.tag == "movie:202" && generateSequence(it.parent) { p -> p.parent }.none { p -> p === genres } })
    }

    @Test
    fun moviesShowTheGenreRowsChosenInSettings() {
        connect()
        val screen = Robolectric.buildActivity(CatalogActivity::class.java).setup()
        // Collects the texts under the view tagged genre:<name>. A missing row gives an empty
        // list, not a null failure.
        fun row(genre: String) = screen.get().window.decorView.findViewWithTag<View>("genre:$genre")?.let(::views).orEmpty()
            .filterIsInstance<TextView>().map { it.text.toString() }
        // Browsing Action, the Comedy category's titles make the Comedy row.
        waitUntil("the Comedy row") { "Laughing Matters (2018)" in row("Comedy") }

        click(screen.get(), "Settings")
        setting("Library rows")
        setting("Movie genre rows")
        // Clicks the Comedy entry by its index in MovieGenres.names, which ties the test to that
        // list's order. Saving then leaves no Comedy row.
        dialog().listView.performItemClick(dialog().listView, MovieGenres.names.indexOf("Comedy"), 0)
        press("Save")
        waitUntil("the reloaded movies") { shows(screen.get(), "Recently Added · Action") }
        idle(1000) // time for the genre previews, which would bring a Comedy row back
        assertEquals(emptyList<String>(), row("Comedy"))
        // This screen was built with buildActivity, so the test has to run its lifecycle down
        // itself.
        screen.pause().stop().destroy()
    }

    @Test
    fun seriesDetailsListSeasonsAndEpisodesAndPlaybackOffersTheNextEpisode() {
        connect()
        val series = launch(SeriesActivity::class.java, Intent(app, SeriesActivity::class.java).putExtra("series_id", "301").putExtra("name", "Northern Lights"))
        waitUntil("the episodes") { shows(series, "1. Arrival") }
        assertTrue(shows(series, "Drama  ·  2021-01-10  ·  8.2/10  ·  2 seasons") && shows(series, "3. Signal"))
        click(series, "Season 2")
        // Checking that "3. Signal" is gone proves the season 1 episodes were replaced, not added
        // to.
        waitUntil("the second season") { shows(series, "1. Return") && shows(series, "2. Ice") && !shows(series, "3. Signal") }
        click(series, "Season 1")
        click(series, "1. Arrival")
        val first = shadowOf(series).nextStartedActivity
        // The intent names PlaybackActivity, episode 3011 and the kind "episode"; its next_episode
        // bundle already carries 3012.
        assertEquals(listOf(PlaybackActivity::class.java.name, "3011", "episode"), listOf(first.component!!.className, first.getStringExtra("id"), first.getStringExtra("kind")))
        assertEquals("3012", first.getBundleExtra("next_episode")!!.getString("id"))

        // Eight seconds before the credits (90 s from the end of its 42 minutes) the viewer keeps watching.
        val screen = play(first, 2_520_000L - 90_000 - 8_000).get()
        waitUntil("the next episode offer") { shows(screen, "Up next • S1 E2\nStorm") }
        click(screen, "Play Now")
        val next = shadowOf(screen).nextStartedActivity
        assertEquals("3012", next.getStringExtra("id"))
        // The next episode's intent again carries the one after it, so Play Now keeps the chain
        // going: 3012 leads on to 3013.
        assertEquals("3013", next.getBundleExtra("next_episode")?.getString("id"))
    }

    @Test
    fun movieDetailsPlayTheMovieAndResumeWhereTheViewerStopped() {
        connect()
        val details = launch(MovieDetailsActivity::class.java, MovieDetailsActivity.intent(app, harbor))
        waitUntil("the movie's details") { shows(details, "A harbour pilot uncovers a smuggling ring.") }
        assertTrue(shows(details, "Action, Thriller · 2019-05-01 · 01:42:00 · 7.4 / 10") && shows(details, "Cast: Ada Lane, Tom Reed"))
        click(details, "Play Movie")
        val start = shadowOf(details).nextStartedActivity
        assertEquals(listOf(PlaybackActivity::class.java.name, "201", "movie"), listOf(start.component!!.className, start.getStringExtra("id"), start.getStringExtra("kind")))
        // Plays to 1,800,000 ms, thirty minutes, then tears the player down so that the details
        // screen opened next can offer to resume.
        play(start, 1_800_000).pause().stop().destroy()

        val again = launch(MovieDetailsActivity::class.java, MovieDetailsActivity.intent(app, harbor))
        // The label shows the saved position in minutes: 1,800,000 ms reads "30 min".
        click(again, "Resume · 30 min")
        val resume = shadowOf(again).nextStartedActivity
        // The check is >= because playback may run slightly past the seek before it is stopped.
        assertTrue(resume.getLongExtra("resume_position", 0) >= 1_800_000)
        assertTrue(player(play(resume).get())!!.currentPosition >= 1_800_000)
    }

    @Test
    fun continueWatchingShowsAStartedMovieUntilTheViewerRemovesIt() {
        connect()
        // 600,000 ms, ten minutes, is played straight from a catalog intent without a details
        // screen. The card below is found by the content description "10 minutes watched".
        play(PlaybackActivity.catalogIntent(app, harbor), 600_000).pause().stop().destroy()
        val movies = launch(CatalogActivity::class.java)
        waitUntil("the movie in Continue Watching") { views(movies).any { it.contentDescription == "10 minutes watched" } }

        val history = launch(ViewingHistoryActivity::class.java)
        waitUntil("the entry") { shows(history, "1 resume entries") }
        click(history, "Remove an Entry")
        assertTrue(dialog().listView.adapter.getItem(0).toString().startsWith("Movie · The Silent Harbor (2019) · "))
        choose(0)
        // choose(0) selects the only entry, and the positive button confirms its removal.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the emptied list") { shows(history, "0 resume entries") }
        // Besides the screen, this checks the stored movie history, keyed by the identity of the
        // saved credentials.
        assertTrue(MovieHistory(app, SeriesHistory.identity(CredentialStore(app).load()!!)).progress().isEmpty())
    }

    @Test
    fun searchWithABlankQueryAsksForANameAndListsNothing() {
        connect()
        val search = launch(SearchActivity::class.java)
        waitUntil("the search screen") { shows(search, "Enter a name to search your catalog.") }
        // Three spaces count as blank, so the prompt stays and no "matches" line appears.
        type(search, 0, "   ")
        idle(1000)
        assertTrue(shows(search, "Enter a name to search your catalog."))
        assertTrue(texts(search).none { "matches" in it })
    }
}
