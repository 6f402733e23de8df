/*
 * Runs the Sports Hub tests with the default time zone moved so local time is near noon and a paid
 * sign-in whose first cloud sync has finished. SportsCase changes the zone in @Before and puts it
 * back in @After, so every test of a subclass runs between the two. A test that needs feed data
 * calls premium() with the feed hosts before it launches a screen. SportsTest then drives the
 * television hub through the Premium gate, demonstration mode, an event's tabs and standings, a
 * reminder across a boot, a kept channel choice and guide matching.
 */
package org.minerix.launcher

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.sun.net.httpserver.HttpHandler
import org.minerix.standin.SportsFeeds
import org.robolectric.Shadows.shadowOf

/**
 * The Sports Hub's tests: local time near noon, so the fixtures the sports feed stand-in (stubs/servers/sports)
 * lays out around now fall on today at any hour, and Premium with the first cloud sync pass done (a first pass
 * recreates the screen on top).
 */
abstract class SportsCase : AppTest() {
    /**
     * Read when JUnit builds the test instance, before noon() runs, so restoreZone() brings back
     * the zone the run started with.
     */
    private val zone = TimeZone.getDefault()

    /**
     * The offset is 12 minus the current UTC hour, so local time reads 12:xx. At 17:xx UTC the
     * offset is -5, and at 03:xx UTC it is +9. The range, -11 to +12, stays inside what
     * ZoneOffset.ofHours accepts.
     */
    @Before
    fun noon() = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).hour)))

    /**
     * Without this, later tests in the same JVM would keep the shifted zone.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * The extra handlers are passed on to signIn so the feed hosts serve during the test. The
     * method waits for one finished sync pass, because a first pass recreates the screen on top,
     * and a screen launched before then could be replaced under the test.
     */
    fun premium(vararg more: Pair<String, HttpHandler>) {
        signIn(paid = true, more = *more)
        CloudSync.refresh(app)
        // lastSync stays 0 until a pass has completed.
        waitUntil("the first cloud sync pass") { CloudSync.state.lastSync > 0 }
    }
}

/** The Sports Hub on a television: the Premium gate, the day's events, an event's tabs and standings, reminders, channels. */
class SportsTest : SportsCase() {
    /**
     * Returns only once a fixture from the feed is on screen, so callers can click an event right
     * away.
     */
    private fun hub(): SportsActivity = launch(SportsActivity::class.java).also { hub ->
        waitUntil("today's football") { shows(hub, "Northside vs Harbour Town") }
    }

    @Test
    fun sportOpensTheHubWithPremiumOnly() {
        // Before premium() the account is not paid, so Sport leads to the account screen and not
        // to the hub.
        val recordings = launch(RecordingsActivity::class.java)
        click(recordings, "Sport")
        val account = next(recordings)
        assertTrue(account is AccountActivity && shows(account, "Sports Hub needs Premium"))

        // A new recordings screen is launched because the first one already handed off to the
        // account screen.
        premium(*SportsFeeds.hosts())
        val again = launch(RecordingsActivity::class.java)
        click(again, "Sport")
        val hub = next(again) as SportsActivity
        waitUntil("today's football from the feed") { shows(hub, "Northside vs Harbour Town") }
        // The day holds a finished, a live and a coming fixture, and all three show on the same
        // list.
        assertTrue(shows(hub, "Finished · 3 – 1"))
        assertTrue(shows(hub, "● LIVE 40' · Westbrook vs Millford"))
        assertTrue(shows(hub, "Riverton vs Eastgate"))
    }

    @Test
    fun demoModeNeedsNoFeed() {
        // No feed hosts are registered, so the first load fails and the hub shows its failure
        // text.
        premium()
        val hub = launch(SportsActivity::class.java)
        waitUntil("the feed's failure") { shows(hub, "temporarily unavailable") }
        // Demonstration mode is turned on through the settings entries Sports, Advanced and
        // Demonstration mode.
        click(hub, "Settings")
        setting("Sports")
        setting("Advanced")
        setting("Demonstration mode")
        // The failed list stays until Refresh loads again with demonstration mode on.
        click(hub, "Refresh")
        waitUntil("demonstration events") { shows(hub, "Sample Football event") }
        assertTrue(shows(hub, "DEMONSTRATION • not live data"))
        click(hub, "Demo City vs Sample United")
        waitUntil("the demonstration timeline") { shows(hub, "12′ Demo scorer") }
    }

    @Test
    fun anEventShowsItsTabsAndTheCompetitionItsStandings() {
        premium(*SportsFeeds.hosts())
        val hub = hub()
        // Opening an event shows its timeline first; each tab click then replaces the content that
        // shows() checks.
        click(hub, "Northside vs Harbour Town")
        waitUntil("the timeline") { shows(hub, "12′ Goal J. Ellis") }
        assertTrue(shows(hub, "88′ Goal T. Price"))
        click(hub, "Line-ups")
        assertTrue(shows(hub, "9. J. Ellis") && shows(hub, "Harbour Town  ·  Forward"))
        click(hub, "Statistics")
        assertTrue(shows(hub, "58%  ·  42%"))
        click(hub, "Results")
        assertTrue(shows(hub, "1. Northside") && shows(hub, "Won  ·  3 – 1"))
        click(hub, "TV channels")
        assertTrue(shows(hub, "Sport One"))

        // Back leaves the event, and Standings asks for a competition in a dialog before the table
        // loads.
        click(hub, "Back")
        click(hub, "Standings")
        waitUntil("the competitions") { dialogTitle() == "Football standings" }
        answer("Premier Football")
        waitUntil("the table") { shows(hub, "1. Northside") }
        assertTrue(shows(hub, "2. Riverton") && shows(hub, "Pts 31"))
    }

    @Test
    fun aReminderNotifiesAndSurvivesARestart() {
        // Posting a notification needs this runtime permission on newer Android releases, so it is
        // granted before the reminder fires.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        premium(*SportsFeeds.hosts())
        val hub = hub()
        click(hub, "Riverton vs Eastgate")
        click(hub, "Remind me")
        assertTrue(shows(hub, "Reminder on ✓"))

        val alarms = app.getSystemService(AlarmManager::class.java)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // single() throws unless there is exactly one alarm and, after firing, exactly one
        // notification, so a duplicate reminder fails the test.
        fun fire(): Notification {
            val alarm = shadowOf(alarms).scheduledAlarms.single()
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
            shadowOf(alarms).fireAlarm(alarm)
            idle()
            return shadowOf(notifications).allNotifications.single()
        }
        val first = fire()
        assertEquals("Sport starts soon", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Riverton vs Eastgate", first.extras.getString(Notification.EXTRA_TEXT))

        // Clearing the alarms and notifications stands for what a restart loses. The boot
        // broadcast must then schedule the reminder again from what the app stored.
        alarms.cancelAll()
        notifications.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("the reminder restored") { shadowOf(alarms).scheduledAlarms.isNotEmpty() }
        val again = fire()
        // The notification's content intent is launched as a tap would send it, and it must open
        // the same event with its reminder still on.
        val opened = launch(SportsActivity::class.java, shadowOf(again.contentIntent).savedIntent)
        waitUntil("the event from the notification") { shows(opened, "Reminder on ✓") }
        assertTrue(shows(opened, "Riverton vs Eastgate"))
    }

    @Test
    fun aChannelChosenForAnEventIsKept() {
        // The channel choice is stored for this provider's identity before the hub opens, so Watch
        // can use it without asking.
        val provider = connect("alpha")
        premium(*SportsFeeds.hosts())
        // What the search screen stores when the viewer picks a channel for the event ("Choose channel").
        SportsStore(app).map(SeriesHistory.identity(provider), "7103", LogicalChannel("US: Fun Channel", listOf(ChannelVariant("104", "HD", "3"))))
        val hub = hub()
        click(hub, "Riverton vs Eastgate")
        click(hub, "Watch")
        // Starting playback is asynchronous, so the test waits for the started intent before
        // reading it.
        waitUntil("the chosen channel") { shadowOf(hub).peekNextStartedActivity() != null }
        val play = shadowOf(hub).nextStartedActivity
        assertEquals("US: Fun Channel", play.getStringExtra("name"))
        // Only the stored variant's id is passed on to playback.
        assertEquals(listOf("104"), play.getStringArrayListExtra("variants"))
    }

    @Test
    fun onlyTheGuideProgrammeOfTheFixtureShowsIt() {
        val provider = connect("alpha")
        // Only the feed hosts are registered: the API and guide are called directly, with no hub
        // screen and no Premium.
        services(*SportsFeeds.hosts())
        val local = ZoneId.systemDefault()
        // Loads one day of Football for today in the system zone and keeps the Riverton fixture;
        // single() throws if the feed has none or several.
        val fixture = SportsApi(File(app.cacheDir, "sports-hub"), "cloud").events("Football", LocalDate.now(local), 1, local).value.single { it.home == "Riverton" }
        // Loads the channel's guide through EpgService, with the Xtream client as the source, and
        // keeps only the programmes SportsMatchRules accepts for the fixture, as start and title
        // pairs.
        fun showing(id: String, name: String, country: String) = EpgService(app).programmes(provider, id, name) { XtreamClient(provider, true).epg(id) }
            .filter { SportsMatchRules.supports(fixture, name, it, country, System.currentTimeMillis()) }.map { it.start to it.title }
        // On the UK channel for a UK viewer, exactly one programme matches, and it starts at the
        // fixture's start.
        assertEquals(listOf(fixture.start to "Premier Football: Riverton v Eastgate"), showing("103", "UK: Sport One HD", "United Kingdom"))
        // Unlisted for the viewer's country, the programme still names both sides.
        assertEquals(listOf(fixture.start to "Premier Football: Riverton v Eastgate"), showing("103", "UK: Sport One HD", "United States"))
        // The US channel's guide has no programme that passes for this fixture.
        assertEquals(emptyList<Pair<Long, String>>(), showing("104", "US: Fun Channel", "United Kingdom"))
    }
}
