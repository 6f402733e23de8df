/*
 * Covers provider setup in TV form and the checks behind it. The TvActivity login form rejects a
 * wrong Xtream password and then accepts the right one. The M3U form refuses an address that
 * serves a web page, and the automatic form reports either the Xtream or the playlist refusal
 * depending on its fields. It also checks encrypted storage in CredentialStore, Provider.validate
 * and AutomaticProvider.resolve on raw addresses, and the provider manager's rename, remove,
 * restore and library-mode actions. Failed checks are followed by asserting that CredentialStore
 * holds nothing.
 */
package org.minerix.launcher

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Providers in TV form: adding Xtream, M3U and automatically detected providers, and managing them. */
class ProviderSetupTest : AppTest() {
    @Test
    fun tvAddsXtreamProviderAfterRefusingWrongPassword() {
        val tv = launch(TvActivity::class.java)
        waitUntil("the login form") { shows(tv, "Connect & save") }
        // The fields are server, username and password in that order, as the saved login checked
        // below confirms.
        type(tv, 0, providerServer().address)
        type(tv, 1, "alpha")
        type(tv, 2, "not-the-password")
        // Without this option, validate refuses an http address, as
        // serverAddressesAreCheckedBeforeAnyRequest shows.
        click(tv, "Allow HTTP (unencrypted connection)")
        click(tv, "Connect & save")
        waitUntil("the refusal") { shows(tv, "Login was rejected. Check your username and password.") }
        assertNull(CredentialStore(app).load())

        type(tv, 2, "alpha-pass")
        click(tv, "Connect & save")
        // Success starts the guide rather than finishing. The test only peeks at the pending
        // intent so that the next line can still pop it.
        waitUntil("the guide") { shadowOf(tv).peekNextStartedActivity() != null }
        assertEquals(GuideActivity::class.java.name, shadowOf(tv).nextStartedActivity.component!!.className)
        val saved = CredentialStore(app).load()!!
        assertEquals(providerServer().address to "alpha", saved.server to saved.username)
        // A login saved through the TV form gets format m3u8.
        assertEquals("m3u8", saved.format)
    }


    @Test
    fun playlistSetupRefusesWebPage() {
        val setup = launch(M3USetupActivity::class.java)
        type(setup, 0, "Home playlist")
        // The server root with a trailing slash answers with a web page, which the playlist check
        // must reject.
        type(setup, 1, providerServer().address + "/")
        click(setup, "Allow HTTP for this playlist")
        click(setup, "Check & Save Playlist")
        waitUntil("the refusal") { shows(setup, "This address returned a web page, not an M3U playlist.") }
        // After the refusal the screen stays open for another attempt.
        assertTrue(!setup.isFinishing)
        assertNull(CredentialStore(app).load())
    }

    @Test
    fun automaticSetupDetectsXtreamLoginAndPlaylistAddress() {
        // The automatic extra gives the form four fields: name, server, username and password.
        val setup = launch(M3USetupActivity::class.java, Intent(app, M3USetupActivity::class.java).putExtra("automatic", true))
        type(setup, 0, "Detected")
        type(setup, 1, providerServer().address)
        type(setup, 2, "alpha")
        type(setup, 3, "wrong-pass")
        click(setup, "Allow HTTP for this playlist")
        click(setup, "Check & Save Provider")
        waitUntil("the Xtream refusal") { shows(setup, "Login was rejected. Check your username and password.") }

        // Adding the slash and clearing both login fields makes the same form treat the address as
        // a playlist.
        type(setup, 1, providerServer().address + "/")
        type(setup, 2, "")
        type(setup, 3, "")
        click(setup, "Check & Save Provider")
        waitUntil("the playlist refusal") { shows(setup, "This address returned a web page, not an M3U playlist.") }
        assertNull(CredentialStore(app).load())
    }

    @Test
    fun savedLoginIsEncryptedAtRestAndCleared() {
        connect("alpha")
        // All values in the provider_secure preferences are joined, so no entry may hold the
        // username in plain text.
        val stored = app.getSharedPreferences("provider_secure", 0).all.values.joinToString()
        assertTrue(stored.isNotEmpty() && "alpha" !in stored)
        // Reading back through CredentialStore still yields the original password.
        assertEquals("alpha-pass", CredentialStore(app).load()!!.password)
        CredentialStore(app).clear()
        assertNull(CredentialStore(app).load())
    }

    @Test
    fun serverAddressesAreCheckedBeforeAnyRequest() {
        // Returns the thrown message, or null when the block completes.
        fun refusal(block: () -> Any) = runCatching(block).exceptionOrNull()?.message
        assertEquals("This server uses HTTP. Enable the HTTP option to continue, or use HTTPS.",
            refusal { Provider.validate("http://tv.example:8080", "u", "p", false) })
        assertEquals("Enter the server address only, without login details or playlist parameters.",
            refusal { Provider.validate("https://tv.example/get.php?username=u", "u", "p", false) })
        assertEquals("https://tv.example:8443/panel", Provider.validate("https://tv.example:8443/panel/player_api.php", " u ", "p", false).server)
        // A player_api.php address resolves as Xtream, with the server cut to the host. A .m3u
        // address with an empty login resolves as a playlist.
        val xtream = AutomaticProvider.resolve("https://tv.example/player_api.php", "u", "p", false)
        assertEquals("https://tv.example" to false, xtream.server to xtream.isM3u)
        assertTrue(AutomaticProvider.resolve("https://tv.example/list.m3u", "", "", false).isM3u)
    }

    /**
     * Depth-first search for the first EditText in a view tree. It reaches the rename dialog's
     * input without knowing its position.
     */
    private fun field(view: View): EditText? =
        view as? EditText ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { field(group.getChildAt(it)) } }


    /**
     * Presses the dialog's positive button and idles, so the dialog's work has run before the next
     * step.
     */
    private fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    @Test
    fun managerRenamesRemovesRestoresAndCombinesProviders() {
        connect("alpha")
        connect("beta")
        val manager = launch(ProviderManagerActivity::class.java)
        // Both rows must show their subscription text before the health lines are counted.
        waitUntil("both providers with health and subscription") { texts(manager).count { "30 days remaining" in it } == 2 }
        assertEquals(2, texts(manager).count { it.startsWith("Online · login accepted") })
        click(manager, "Rename a Provider")
        choose(0)
        field(dialog().window!!.decorView)!!.setText("Harbour TV")
        confirm()
        waitUntil("the new name") { shows(manager, "Remove Harbour TV from This Device") }

        click(manager, "Remove Harbour TV from This Device")
        confirm()
        // The count line drops to one provider after the confirmed removal.
        waitUntil("one provider left") { shows(manager, "1 saved providers") }
        assertTrue(!shows(manager, "Harbour TV"))
        click(manager, "Restore Removed Provider")
        choose(0)
        // The restored provider comes back under its new name, Harbour TV.
        waitUntil("both providers again") { shows(manager, "2 saved providers") && shows(manager, "Check Harbour TV") }

        click(manager, "Library Mode: Separate")
        choose(1)
        // Combined mode takes the extra confirm step; switching back to separate with item 0 below
        // needs none.
        confirm()
        assertTrue(shows(manager, "2 selected providers · 2 saved. Browse their content together."))
        assertTrue(ProviderLibraryOptions(app).combined)
        click(manager, "Library Mode: Combined")
        choose(0)
        assertTrue(shows(manager, "Separate providers") && !ProviderLibraryOptions(app).combined)
    }
}
