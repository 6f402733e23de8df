/*
 * Checks the television home: a first start finishes at once and hands on to setup, and setup's
 * free option returns to a home with empty featured slots. With a provider connected, the test
 * uses the Home bar, the settings sidebar and a return from another screen, and checks that
 * CombinedFeaturedRules spreads featured titles across providers. The second test keeps the
 * activity controller so a later intent reaches the same home instance, as on a device.
 */
package org.minerix.launcher

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The TV home (MainActivity): first-run setup, the Home bar and the settings sidebar. */
class TvHomeTest : AppTest() {
    @Test
    fun firstRunLeadsToSetupAndContinueForFreeReturnsHome() {
        val start = launch(MainActivity::class.java)
        // With setup not yet done, the home finishes and hands on to setup.
        assertTrue(start.isFinishing)
        val setup = next(start)
        assertEquals(SetupActivity::class.java, setup.javaClass)
        click(setup, "Continue for Free / Set Up Later")
        assertTrue(setup.isFinishing)
        val home = next(setup)
        assertEquals(MainActivity::class.java, home.javaClass)
        assertFalse(home.isFinishing)
        waitUntil("the no-provider guidance") { shows(home, "No provider yet") }
        // Without a provider, the home shows four empty featured slots.
        assertEquals(4, views(home).count { it.contentDescription == "Empty featured slot" })
        // Setup is done: the next start goes straight to the home.
        assertFalse(launch(MainActivity::class.java).isFinishing)
    }

    @Test
    fun homeBarAndSettingsSidebarOpenFromHome() {
        connect()
        // The controller is kept so newIntent() can deliver an intent to this same home later on.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get()
        idle()
        assertFalse(home.isFinishing)
        click(home, "Movies")
        // nextStartedActivity removes the intent it returns, so the next read sees the following
        // start.
        val movies = shadowOf(home).nextStartedActivity
        assertEquals(CatalogActivity::class.java.name, movies.component!!.className)
        assertEquals("movie", movies.getStringExtra("kind"))
        assertFalse(home.isFinishing)
        click(home, "TV Shows")
        assertEquals(SeriesActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        click(home, "Settings")
        assertTrue(dialogTexts().containsAll(listOf("Settings", "IPTV Providers", "Startup")))
        // The sidebar is dismissed so that the later dialogTexts() reads the sidebar opened by the
        // new intent.
        ShadowDialog.getLatestDialog().dismiss()

        // The Home bar of another screen comes back to this home (CLEAR_TOP | SINGLE_TOP); with the
        // "settings" extra the home opens the sidebar.
        val catalog = launch(CatalogActivity::class.java, Intent(app, CatalogActivity::class.java).putExtra("kind", "movie"))
        click(catalog, "Home")
        val back = shadowOf(catalog).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        val reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(reuse, back.flags and reuse)
        assertTrue(catalog.isFinishing)
        // This delivers the Home bar's intent, plus the settings extra, to the existing home and
        // not to a new activity.
        controller.newIntent(Intent(back).putExtra("settings", true))
        idle()
        assertTrue(dialogTexts().containsAll(listOf("Settings", "IPTV Providers")))
    }

    @Test
    fun featuredRulesPickTwoMoviesThenTwoSeriesAcrossProviders() {
        // Two provider keys of 64 characters each; pick() builds a choice from the key, its first
        // character and a catalog item.
        val a = "a".repeat(64); val b = "b".repeat(64)
        fun pick(key: String, id: String, name: String, kind: String) = CombinedFeatureChoice(key, key.take(1), CatalogItem(id, name, kind))
        val harborA = pick(a, "1", "The Silent Harbor (2019)", "movie")
        val harborB = pick(b, "9", "The Silent Harbor (2019)", "movie")
        val run = pick(a, "2", "Midnight Express Run (2021)", "movie")
        val laugh = pick(b, "3", "Laughing Matters (2018)", "movie")
        val lights = pick(b, "301", "Northern Lights", "series")
        val rows = mapOf(a to listOf(harborA, run), b to listOf(harborB, laugh, lights))
        // Trace: a gives Harbor (merged with b's Harbor), then Run; b's Laughing is left out once
        // two movies are in; Northern Lights takes the first series slot; with no second series,
        // the last slot is null.
        val slots = CombinedFeaturedRules.choose(listOf(a, b), rows, emptyMap())
        // Providers take turns in the given (sorted) key order; the same title from both is one slot with both copies.
        assertEquals(listOf(harborA, run, lights, null).map { it?.item }, slots.map { it?.item })
        // The merged slot lists one copy for each provider, in key order.
        assertEquals(listOf(harborA, harborB).map { it.providerKey }, slots[0]!!.options.map { it.providerKey })
        // A title that only one provider has carries an empty list of options.
        assertEquals(emptyList<CombinedFeatureChoice>(), slots[1]!!.options)
    }
}
