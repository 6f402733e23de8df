/*
 * Exercises the phone screens with the television flag off. It covers the first-run route from
 * MainActivity to MobileActivity, the Movies and TV Shows tabs with their See all grid, the header
 * search, the Premium gate on My List, and every settings row. When a screen only starts another,
 * the test pops the recorded intent from Robolectric and checks its component and extras instead
 * of launching it. Flows that load over the network wait with waitUntil before asserting.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The phone screens in phone form on the provider stand-in. */
class PhoneScreensTest : AppTest() {
    override val television = false

    /**
     * Pops the next intent Robolectric recorded for this activity, so each call consumes one. When
     * nothing was started it fails with "nothing started" instead of a later null dereference.
     */
    private fun started(activity: Activity): Intent = checkNotNull(shadowOf(activity).nextStartedActivity) { "nothing started" }

    @Test
    fun phoneHomeGuidesWithoutProvider() {
        // MainActivity leads to a setup screen, and continuing from there leads to a screen that
        // hands over to MobileActivity.
        val setup = next(launch(MainActivity::class.java))
        click(setup, "Continue for Free / Set Up Later")
        val main = next(setup)
        // The home routes a phone to its own home.
        assertTrue(main.isFinishing)
        // The recorded intent is kept so that MobileActivity can be built by hand with the same
        // extras.
        val intent = started(main)
        assertEquals(MobileActivity::class.java.name, intent.component!!.className)
        // The status line also carries sync messages, so every text it takes is kept.
        val said = mutableListOf<String>()
        // The controller is only created, not started, so the watcher on the status view is
        // attached before start and resume can change its text. The view is found by the text it
        // shows right after creation.
        val controller = org.robolectric.Robolectric.buildActivity(MobileActivity::class.java, intent).create()
        (find(controller.get(), "Opening your saved library…") as TextView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { said += s.toString() }
        })
        // Start, resume and visible run after the watcher is in place, so no status message is
        // missed.
        val home = controller.start().resume().visible().get()
        waitUntil("the no-provider guidance") { "Add a provider in Settings, sign in to restore your library, or connect to your TV." in said }
        // These home sections must appear even though no provider is configured.
        listOf("Your next great escape", "Explore your library", "Continue Watching", "Discover Movies", "Discover TV Shows")
            .forEach { assertTrue(it, shows(home, it)) }
    }

    @Test
    fun tabsShowProviderCategoriesAndSeeAllOpensTheGrid() {
        // A provider is connected first, so the tabs have provider categories to show.
        connect()
        val home = launch(MobileActivity::class.java)
        click(home, "Tab: Movies")
        val movies = next(home)
        assertEquals(MobileMoviesActivity::class.java, movies.javaClass)
        waitUntil("the provider's movie categories") { shows(movies, "Action") && shows(movies, "Comedy") }
        // The See all clicked belongs to the Action row, whose provider category id is 10. The
        // grid therefore gets kind movie, that title and a one-element id list.
        click(movies, "See all")
        val grid = started(movies)
        assertEquals(CategoryGridActivity::class.java.name, grid.component!!.className)
        assertEquals("movie", grid.getStringExtra("kind"))
        assertEquals("Action", grid.getStringExtra("category_title"))
        assertEquals(listOf("10"), grid.getStringArrayListExtra("category_ids"))

        // The tab bar is also on the movies screen, so TV Shows is reached from there.
        click(movies, "Tab: TV Shows")
        val shows = next(movies)
        assertEquals(MobileShowsActivity::class.java, shows.javaClass)
        waitUntil("the provider's series categories") { shows(shows, "Drama") && shows(shows, "Documentary") }
    }

    @Test
    fun headerSearchOpensTheLibraryOrTheCombinedLibrary() {
        connect()
        val movies = launch(MobileMoviesActivity::class.java)
        click(movies, "Search")
        val search = started(movies)
        assertEquals(MobileLibraryActivity::class.java.name, search.component!!.className)
        // The scope extra is the upper-case MOVIE, matching the screen the search came from.
        assertEquals("MOVIE", search.getStringExtra("scope"))
        // The recorded intent is launched for real so that its scope reaches the library screen.
        val library = launch(MobileLibraryActivity::class.java, search)
        assertTrue(shows(library, "Search · Movies"))
        // An empty query lists the library instead of searching.
        waitUntil("the empty query's answer") { shows(library, "No titles yet. Use Refresh to load your catalogue.") || shows(library, "titles ·") }
        // A name typed while the screen still connects is searched once it has connected.
        val typing = Robolectric.buildActivity(MobileLibraryActivity::class.java, search).create()
        // The text is typed after create but before start, so it is already in the field while the
        // screen is still connecting.
        type(typing.get(), 0, "Silent")
        typing.start().postCreate(null).resume().visible()
        // Either a no-match line or a matches count shows that the search for Silent ran.
        waitUntil("the typed name's answer") { shows(typing.get(), "No matches for “Silent”") || shows(typing.get(), "matches ·") }
        // The hand-built controller is taken through pause, stop and destroy, so its lifecycle
        // ends within this test.
        typing.pause().stop().destroy()

        // With the combined library option on, the same Search button routes to
        // CombinedLibraryActivity instead.
        ProviderLibraryOptions(app).combined = true
        click(movies, "Search")
        assertEquals(CombinedLibraryActivity::class.java.name, started(movies).component!!.className)
    }

    @Test
    fun myListNeedsPremiumThenListsSavedShows() {
        connect()
        val home = launch(MobileActivity::class.java)
        click(home, "Tab: More")
        choose("My List")
        // Without Premium, the More menu's My List opens the account screen, and the feature extra
        // names what was refused.
        val refused = started(home)
        assertEquals(AccountActivity::class.java.name, refused.component!!.className)
        assertEquals("My List", refused.getStringExtra("feature"))
        // Opened directly, the screen refuses too.
        val direct = launch(MobileLibraryActivity::class.java, Intent(app, MobileLibraryActivity::class.java).putExtra("scope", "SERIES").putExtra("my_list", true))
        assertTrue(direct.isFinishing)
        assertEquals(AccountActivity::class.java.name, started(direct).component!!.className)

        signIn(paid = true)
        // Membership is polled because the paid sign-in does not grant MY_LIST at once.
        waitUntil("Premium") { Membership.allows(app, PremiumFeature.MY_LIST) }
        // Show 301, Northern Lights, is opened directly with its id and name extras so that it can
        // be added to My List.
        val series = launch(MobileSeriesActivity::class.java, Intent(app, MobileSeriesActivity::class.java).putExtra("id", "301").putExtra("name", "Northern Lights"))
        waitUntil("the show's details") { shows(series, "Add to My List") }
        click(series, "Add to My List")
        // The button changes to its remove label right away, without a wait.
        assertTrue(shows(series, "Remove from My List"))

        // The first home screen is reused; with Premium, the same menu path now opens the list
        // itself.
        click(home, "Tab: More")
        choose("My List")
        val list = next(home)
        assertEquals(MobileLibraryActivity::class.java, list.javaClass)
        // After the single add, the count line must read one saved show.
        waitUntil("the saved show") { shows(list, "1 saved show") }
        click(list, "Northern Lights")
        val show = next(list)
        assertEquals(MobileSeriesActivity::class.java, show.javaClass)
        // The show screen loads its seasons and episodes from the provider: Season 1 with episodes
        // Arrival and Storm.
        waitUntil("seasons and episodes") { shows(show, "Season 1") && shows(show, "1. Arrival") && shows(show, "2. Storm") }
    }

    @Test
    fun settingsOpenEachScreen() {
        // No provider is connected here; the settings rows are reachable without one.
        val home = launch(MobileActivity::class.java)
        click(home, "Settings")
        val settings = next(home)
        assertEquals(MobileSettingsActivity::class.java, settings.javaClass)
        // Each row in this map must start the named screen. Because started() pops the intent,
        // each row reads only its own.
        mapOf(
            "Account & Premium" to AccountActivity::class.java,
            "Cloud Sync & Backups" to CloudSettingsActivity::class.java,
            "Local Backup & Restore" to LocalBackupActivity::class.java,
            "Profiles" to ProfilesActivity::class.java,
            "IPTV Providers" to ProviderManagerActivity::class.java,
            "Add Xtream or M3U Provider" to MobileProviderActivity::class.java,
            "Continue Watching" to ViewingHistoryActivity::class.java,
            "EPG Settings" to EpgSettingsActivity::class.java,
            "Subtitles" to SubtitleSettingsActivity::class.java,
            "Check for Updates" to UpdatesActivity::class.java,
        ).forEach { (row, screen) ->
            click(settings, row)
            // The row label is the assertion message, so a failure names the row.
            assertEquals(row, screen.name, started(settings).component!!.className)
        }
        // These rows open dialogs instead of screens. Each is matched by a piece of its text and
        // then dismissed, so the next click's dialog becomes the latest.
        mapOf(
            "Home & Genre Rows" to "Movie genre rows",
            "Playback Preferences" to "Playback",
            "Sleep Timer & Brightness" to "Bedtime",
            "Sports Preferences" to "Sports",
            "About & Legal" to "MineRix is a media player",
        ).forEach { (row, shown) ->
            click(settings, row)
            assertTrue(row, dialogTexts().any { shown in it })
            ShadowDialog.getLatestDialog().dismiss()
        }
        // The language and country rows are checked the same way, by their dialog titles.
        listOf("IPTV Language" to "IPTV language · provider labels", "Live TV Country" to "Live TV country").forEach { (row, title) ->
            click(settings, row)
            assertTrue(row, dialogTexts().any { title in it })
            ShadowDialog.getLatestDialog().dismiss()
        }
    }
}
