/*
 * Drives the phone movies screen through the genre-row dialog twice, with the television flag off.
 * Deselecting Comedy must drop that row from the open screen and from a freshly launched one.
 * Deselecting Action afterwards must leave no genre row at all.
 */
package org.minerix.launcher

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone library: the library's genre rows follow the viewer's choice. */
class MobileLibraryTest : AppTest() {
    override val television = false

    @Test
    fun genreRowsFollowTheViewersChoice() {
        connect()
        val movies = launch(MobileMoviesActivity::class.java)
        waitUntil("the genre rows") { shows(movies, "Action") && shows(movies, "Comedy") }
        click(movies, "Choose genre rows")
        // The item position comes from MovieGenres.names, so the click toggles Comedy whatever
        // order that list has.
        dialog().listView.performItemClick(dialog().listView, MovieGenres.names.indexOf("Comedy"), 0)
        press("Save")
        assertTrue(shows(movies, "Action"))
        assertFalse(texts(movies).contains("Comedy"))
        // A second launch shows that the choice outlives the screen it was made on.
        assertFalse(texts(launch(MobileMoviesActivity::class.java).also { waitUntil("the rows again") { shows(it, "Action") } }).contains("Comedy"))

        // Removing the last row empties the rows at once.
        click(movies, "Choose genre rows")
        dialog().listView.performItemClick(dialog().listView, MovieGenres.names.indexOf("Action"), 0)
        press("Save")
        assertFalse(texts(movies).contains("Action"))
    }
}
