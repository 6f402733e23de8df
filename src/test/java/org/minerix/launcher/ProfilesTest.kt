/*
 * Drives ProfilesActivity with dialog answers and checks ProfileStore behind it. It covers
 * creating, renaming, archiving and switching profiles, the blank-name toast, and the cap that
 * hides Add Profile once six profiles are active. The first test reaches the screen from the
 * profile row on the local backup screen. The second seeds ProfileStore directly before launching.
 */
package org.minerix.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Who's watching? (ProfilesActivity, ProfileStore): create, rename, archive and switch profiles. */
class ProfilesTest : AppTest() {
    @Test
    fun profilesAreCreatedRenamedArchivedAndSwitched() {
        connect()
        val backups = launch(LocalBackupActivity::class.java)
        click(backups, "Profile: Main")
        val screen = next(backups)
        click(screen, "Add Profile")
        answer("Save", "Kids")
        assertTrue(shows(screen, "Kids"))
        click(screen, "Edit Profiles")
        answer("Kids")
        answer("Save", "Children")
        // The rename replaces the old name instead of adding a second entry.
        assertTrue(shows(screen, "Children") && !shows(screen, "Kids"))
        click(screen, "Add Profile")
        answer("Save", "Guest")

        click(screen, "Edit Profiles")
        answer("Guest")
        // Archive is answered in two successive dialogs before the profile leaves the list.
        answer("Archive")
        answer("Archive")
        assertFalse(shows(screen, "Guest"))
        assertTrue(shows(screen, "Restore Archived Profile"))
        // Archived profiles stay in ProfileStore.all() with archived set; they only leave the
        // on-screen list.
        assertTrue(ProfileStore(app).all().any { it.name == "Guest" && it.archived })

        click(screen, "Profile: Children")
        // Switching finishes the profiles screen and hands over to MainActivity.
        waitUntil("the switch") { screen.isFinishing }
        assertTrue(next(screen) is MainActivity)
        assertEquals("Children", ProfileStore(app).active().name)
        // A fresh ProfilesActivity marks the active profile with a trailing check mark.
        assertEquals("Children ✓", texts(launch(ProfilesActivity::class.java)).first { it.startsWith("Children") })
    }

    @Test
    fun sixProfilesShowAtMostAndNamesAreNeeded() {
        val store = ProfileStore(app)
        // Main plus Viewer 0 to 3 makes five profiles, so the Sixth added through the screen
        // reaches the cap of six.
        repeat(4) { store.create("Viewer $it", it) }
        val screen = launch(ProfilesActivity::class.java)
        click(screen, "Add Profile")
        // A name made only of spaces and a tab counts as blank and is refused with a toast.
        answer("Save", "  \t ")
        assertEquals("Enter a profile name.", ShadowToast.getTextOfLatestToast())
        click(screen, "Add Profile")
        answer("Save", "Sixth")
        assertFalse(shows(screen, "Add Profile"))
        // The store keeps the same cap itself: create throws with this message, so hiding the
        // button is not the only guard.
        assertEquals("Archive a profile before adding another.", runCatching { store.create("Seventh", 0) }.exceptionOrNull()?.message)
        // The main profile cannot be archived, the others can, which frees a place.
        click(screen, "Edit Profiles")
        answer("Main")
        // Main's dialog has no visible neutral button.
        assertTrue(dialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).visibility != android.view.View.VISIBLE)
        answer("Cancel")
        click(screen, "Edit Profiles")
        answer("Viewer 0")
        answer("Archive")
        answer("Archive")
        // Archiving Viewer 0 brings the active count back to five, so Add Profile returns.
        assertTrue(shows(screen, "Add Profile"))
    }
}
