/*
 * Runs the phone add-provider screen, opened with the add_provider extra, through one wrong and
 * one right password for the same Xtream login. The first attempt must show the rejection and
 * store nothing. The second must finish the screen, save the login with format ts, and make it the
 * pinned provider in the library options.
 */
package org.minerix.launcher

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Providers in phone form: adding an Xtream provider on MobileProviderActivity. */
class MobileProviderSetupTest : AppTest() {
    override val television = false

    @Test
    fun phoneAddsXtreamProviderAfterRefusingWrongPassword() {
        val phone = launch(MobileProviderActivity::class.java,
            Intent(app, MobileProviderActivity::class.java).putExtra("add_provider", true))
        assertTrue(shows(phone, "No provider is configured."))
        // Field 0 takes the server, field 1 the username and field 2 the password, as the saved
        // username checked below bears out.
        type(phone, 0, providerServer().address)
        type(phone, 1, "beta")
        type(phone, 2, "alpha-pass")
        click(phone, "Allow HTTP for this provider (unencrypted connection)")
        click(phone, "Test & Save Provider")
        waitUntil("the refusal") { shows(phone, "Login was rejected. Check your username and password.") }
        // A rejected login leaves CredentialStore empty.
        assertNull(CredentialStore(app).load())

        // Only the password is retyped; the server, username and HTTP option keep their values.
        type(phone, 2, "beta-pass")
        click(phone, "Test & Save Provider")
        // On success the screen finishes rather than starting another one.
        waitUntil("the saved provider") { phone.isFinishing }
        val saved = CredentialStore(app).load()!!
        assertEquals("beta" to "ts", saved.username to saved.format)
        assertEquals(SeriesHistory.identity(saved), ProviderLibraryOptions(app).pinned)
    }
}
