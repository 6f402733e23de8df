package org.minerix.launcher

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** XMLTV guides set in EpgSettingsActivity and imported by "Update EPG Now", as the guide then shows them. */
class EpgTest : AppTest() {
    private fun settings(): EpgSettingsActivity {
        connect()
        val settings = launch(EpgSettingsActivity::class.java)
        waitUntil("the saved provider") { shows(settings, "Update EPG Now") }
        return settings
    }

    private fun update(settings: EpgSettingsActivity) {
        click(settings, "Update EPG Now")
        waitUntil("the EPG update") { shows(settings, "Update EPG Now") }
    }

    private fun field(): EditText {
        fun walk(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { walk(group.getChildAt(it)) } }
        return checkNotNull(walk(dialog().window!!.decorView))
    }

    /** The guide's details line for the first channel of [category]. */
    private fun guide(category: String, channel: String): String {
        val guide = launch(GuideActivity::class.java)
        waitUntil("the guide") { shows(guide, "UK | News") }
        item(category, guide)
        waitUntil("$channel's programmes") { texts(guide).any { it.startsWith(channel) && "Loading" !in it } }
        return texts(guide).first { it.startsWith(channel) }.also { guide.finish() }
    }

    @Test
    fun providerXmltvIsImportedAndShownInTheGuide() {
        val settings = settings()
        click(settings, "Choose EPG Source")
        item("Provider XMLTV")
        assertTrue(shows(settings, "Uses this provider's authenticated XMLTV endpoint."))
        update(settings)
        assertEquals("EPG updated.", ShadowToast.getTextOfLatestToast())
        // The four channels of the provider's feed, eighteen half-hour programmes each.
        assertTrue(shows(settings, "· 4 channels · 72 programmes"))
        assertTrue(guide("UK | News", "News 24").endsWith("\nGuide entry"))
    }

    @Test
    fun customXmltvNeedsAllowHttpAndFallsBackToTheProviderGuide() {
        val server = providerServer().address
        val settings = settings()
        click(settings, "Choose EPG Source")
        item("Custom XMLTV URL")
        // Another account's feed: it lists News 24 but not Sport One.
        field().setText("$server/xmltv.php?username=beta&password=beta-pass")
        press("Save")
        assertEquals("Enable Allow HTTP for this EPG source, or use HTTPS.", field().error.toString())
        press("Cancel")
        click(settings, "Allow HTTP for Custom EPG: Off")
        press("Allow HTTP")
        click(settings, "Edit Custom XMLTV URL")
        field().setText("$server/xmltv.php?username=beta&password=beta-pass")
        press("Save")
        assertTrue(shows(settings, "XMLTV host: 127.0.0.1 · URL kept encrypted"))
        update(settings)
        assertEquals("EPG updated.", ShadowToast.getTextOfLatestToast())
        assertTrue(guide("UK | News", "News 24").endsWith("\nGuide entry"))
        // No custom match: the provider's own guide fills in, unless the fallback is turned off.
        assertTrue(guide("UK | Sports", "Sport One").contains("\nAbout "))
        click(settings, "Use Provider Guide if No Custom Match: On")
        assertTrue(guide("UK | Sports", "Sport One").endsWith("Programme information unavailable from this provider."))

        // A feed the host refuses keeps the last guide and says so.
        click(settings, "Edit Custom XMLTV URL")
        field().setText("$server/xmltv.php?username=beta&password=wrong")
        press("Save")
        update(settings)
        assertEquals("EPG update failed. Previous guide retained; verify URL, HTTPS and provider access.", ShadowToast.getTextOfLatestToast())
    }
}
