package org.minerix.launcher

import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The live guide on the provider stand-in: categories, channels, programmes, now, favourites, order. */
class GuideTest : AppTest() {
    private val clock = SimpleDateFormat("HH:mm", Locale.getDefault())

    private fun guide(): GuideActivity {
        connect()
        val guide = launch(GuideActivity::class.java)
        waitUntil("the guide's programmes") { shows(guide, "About ") }
        return guide
    }

    private fun rows(guide: GuideActivity) = (find(guide, "Guide channels") as ListView).let { list ->
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list).contentDescription.toString() }
    }

    private fun key(view: View, code: Int) {
        view.requestFocus()
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle(100)
    }

    @Test
    fun guideShowsCategoriesChannelsAndTwoHoursOfProgrammes() {
        val guide = guide()
        val halfHour = System.currentTimeMillis() / 1_800_000 * 1_800_000
        assertTrue(texts(guide).containsAll(listOf("UK | News", "UK | Sports", "US | Entertainment")))
        // Four half-hour columns from the current half hour, and the current programme of the short EPG.
        assertTrue(texts(guide).containsAll((0..3).map { clock.format(Date(halfHour + it * 1_800_000L)) }))
        val details = find(guide, "stream options").let { (it as android.widget.TextView).text.toString() }
        assertTrue(details, details.startsWith("News 24"))
        assertTrue(details, Regex("${clock.format(Date(halfHour))}–${clock.format(Date(halfHour + 1_800_000))}  (.+)\\nAbout \\1\\.").containsMatchIn(details))
        assertTrue(rows(guide).single().startsWith("News 24, "))

        // Moving right past the window shifts it; Now brings it back to the current programme.
        val channels = find(guide, "Guide channels")
        repeat(4) { key(channels, KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertTrue(texts(guide).contains(SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(Date(halfHour + 7_200_000))))
        assertTrue(shows(guide, "${clock.format(Date(halfHour + 7_200_000))}–"))
        click(guide, "Now")
        assertTrue(texts(guide).contains(SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(Date(halfHour))))
        assertTrue(shows(guide, "${clock.format(Date(halfHour))}–"))

        // Another category brings its own channels and their programmes.
        item("UK | Sports", guide)
        waitUntil("the sports channels' programmes") { rows(guide).any { it.startsWith("Sport One, ") && "Premier Football" in it } }
    }

    @Test
    fun favouriteChannelPlaysFromTheFavouritesList() {
        val guide = guide()
        item("News 24", guide, long = true)
        item("Add Favourite")
        item("UK | Sports", guide)
        waitUntil("the sports channels") { rows(guide).any { it.startsWith("Sport One") } }
        click(guide, "Favourites")
        item("News 24")
        val started = shadowOf(guide).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, started.component!!.className)
        assertEquals("News 24", started.getStringExtra("name"))
        assertEquals(listOf("101"), started.getStringArrayListExtra("variants"))
    }

    @Test
    fun reorderedCategoriesKeepTheirNewOrder() {
        val guide = guide()
        click(guide, "Categories ↕")
        item("US | Entertainment")
        repeat(2) { key(dialog().listView, KeyEvent.KEYCODE_DPAD_UP) }
        press("Save layout")
        val categories = views(guide).filterIsInstance<ListView>().first { it.contentDescription == "Guide categories" }
        assertEquals(listOf("US | Entertainment", "UK | News", "UK | Sports"), (0 until categories.adapter.count).map { categories.adapter.getItem(it).toString() })
        // A guide opened later shows the same order.
        val again = launch(GuideActivity::class.java)
        waitUntil("the guide's categories") { shows(again, "UK | News") }
        assertEquals(0, (views(again).filterIsInstance<ListView>().first { it.contentDescription == "Guide categories" }).adapter.getItem(0).toString().indexOf("US"))
    }
}
