/*
 * Tests recording live TV through LiveDvr and RecordingPlans, with a local HTTP server serving a
 * small XMLTV guide. A helper connects and plays News 24. Record now either sends a non-paying
 * viewer to the account screen or writes segments that later play from RecordingsActivity.
 * Scheduled recordings are made from the guide's actions for the programme after the current one.
 * They are then fired through Robolectric's AlarmManager shadow, rearmed by a boot broadcast
 * together with a sports reminder, and cancelled from the list.
 */
package org.minerix.launcher

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

/** Recording live TV: record now (Premium), scheduled recordings (restored after a restart with the sports reminders), the recordings list and playing a recording. */
class RecordingTest : AppTest() {
    /**
     * Set by nearFeed and null in tests that never build a guide, which is why stopFeed uses a
     * safe call.
     */
    private var feed: HttpServer? = null

    /**
     * stop(0) closes the server without waiting for open exchanges.
     */
    @After
    fun stopFeed() { feed?.stop(0) }



    /**
     * Returns only once the live player reports that it is playing.
     */
    private fun watchNews(): PlaybackActivity {
        connect()
        val playback = launch(PlaybackActivity::class.java, PlaybackActivity.liveIntent(app, LogicalChannel("News 24", listOf(ChannelVariant("101", "Primary HD", "1")))))
        waitUntil("the channel to play") { player(playback)?.isPlaying == true }
        return playback
    }

    /**
     * Robolectric's shadow of the app's AlarmManager, read fresh on each use to list and fire
     * scheduled alarms.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun recordNowIsRefusedWithoutPremium() {
        signIn(paid = false)
        val playback = watchNews()
        options(playback, "Record this channel")
        item("15 minutes")
        // The only effect of the refusal is the account screen naming the feature: no recording id
        // is set and no service is started.
        val account = shadowOf(playback).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, account.component!!.className)
        assertEquals("New recordings", account.getStringExtra("feature"))
        assertEquals(null, LiveDvr.recordingId())
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun recordNowWritesARecordingThatPlaysFromTheList() {
        signIn(paid = true)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val playback = watchNews()
        options(playback, "Record this channel")
        item("15 minutes")
        service()
        val id = checkNotNull(LiveDvr.recordingId())
        // The recording must hold at least 4.0 seconds of segments before it is stopped.
        waitUntil("recorded segments") { LiveDvr.store(app).read(id)!!.seconds >= 4.0 }
        options(playback, "Stop recording")
        // Stopping is confirmed through a dialog button with the same label.
        press("Stop recording")
        assertEquals(null, LiveDvr.recordingId())
        playback.finish()

        val list = launch(RecordingsActivity::class.java)
        waitUntil("the recording in the list") { shows(list, "• completed") }
        assertTrue(shows(list, "1 recordings"))
        click(list, "News 24")
        item("Play from start")
        val recording = next(list) as PlaybackActivity
        waitUntil("the recording to play") { player(recording)?.isPlaying == true }
        // The recording plays from its own playlist, under a directory named by its id.
        assertTrue(player(recording)!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/$id/recording.m3u8"))
    }

    /** An XMLTV feed for News 24 with a programme that started and one that starts in 90 seconds. */
    private fun nearFeed(): String {
        val now = System.currentTimeMillis()
        // XMLTV times are written as yyyyMMddHHmmss followed by the offset, in UTC, so the offset
        // is always +0000.
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun programme(title: String, start: Long, stop: Long) =
            "<programme channel=\"news24.uk\" start=\"${format.format(Date(start))}\" stop=\"${format.format(Date(stop))}\"><title>$title</title></programme>"
        // Headlines runs from 30 minutes ago to 90 seconds ahead. Late Bulletin follows from 90 to
        // 240 seconds ahead, which makes it 150 seconds long.
        val xml = "<?xml version=\"1.0\"?><tv><channel id=\"news24.uk\"><display-name>News 24</display-name></channel>" +
            programme("Headlines", now - 1_800_000, now + 90_000) + programme("Late Bulletin", now + 90_000, now + 240_000) + "</tv>"
        // Port 0 lets the system choose a free port, which is read back for the returned address.
        feed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 4).apply {
            createContext("/guide.xml") { x -> x.sendResponseHeaders(200, xml.length.toLong()); x.responseBody.use { it.write(xml.toByteArray()) } }
            start()
        }
        return "http://127.0.0.1:${feed!!.address.port}/guide.xml"
    }

    /** Schedules the programme after the current one on News 24 (from [nearFeed]) in the guide, as the viewer does. */
    private fun scheduleNext(): GuideActivity {
        val provider = connect()
        // The guide configuration for this provider points at the local feed, allows HTTP and
        // turns fallback on; the refresh then loads it.
        GuideConfiguration(app).save(SeriesHistory.identity(provider), JSONObject().put("mode", "custom").put("url", nearFeed()).put("http", true).put("fallback", true))
        EpgService(app).refresh(provider)
        // The first cloud sync pass with this provider reloads the screen on top, so it ends before the guide opens.
        val synced = CloudSync.state.lastSync
        CloudSync.refresh(app)
        // Any lastSync newer than the one read before the refresh counts as a finished pass.
        waitUntil("a cloud sync pass") { CloudSync.state.lastSync > synced }
        idle()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val guide = launch(GuideActivity::class.java)
        // A channel row shows a programme time after its first line break once programmes have
        // loaded, so a colon there means the guide is filled.
        waitUntil("the guide's programmes") { texts(guide).any { it.startsWith("News 24") && ":" in it.substringAfter('\n', "") } }
        val channels = find(guide, "Guide channels")
        channels.requestFocus()
        // D-pad right moves focus from the channel to its next programme, Late Bulletin, which the
        // schedule call then targets.
        channels.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        idle()
        schedule(guide)
        waitUntil("the plan") { RecordingPlans(app).all().isNotEmpty() }
        return guide
    }

    private fun schedule(guide: GuideActivity) {
        item("News 24", guide)
        press("Actions")
        item("Schedule Recording")
        // With 2 minutes of padding before a start 90 seconds away, the padded start lies 30
        // seconds in the past.
        item("Schedule with 2 min before / 5 min after")
        press("Schedule")
    }

    @Test
    fun scheduledRecordingRunsFromItsAlarm() {
        signIn(paid = true)
        scheduleNext()
        val plan = RecordingPlans(app).all().single()
        assertEquals("Late Bulletin", plan.title)
        assertEquals("scheduled", plan.state)

        // The alarm fires (its padding has begun, so at once), the receiver starts the service, and the capture records.
        val alarm = alarms.scheduledAlarms.single()
        alarms.fireAlarm(alarm)
        idle()
        waitUntil("the service start") { shadowOf(app).peekNextStartedService() != null }
        service()
        waitUntil("the recording") { RecordingPlans(app).all().single().state == "recording" }
        val recording = RecordingPlans(app).all().single().recording
        // The programme and its end padding pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(plan.until - System.currentTimeMillis() + 1_000))
        waitUntil("the end of the recording") { RecordingPlans(app).all().single().state == "completed" }

        val list = launch(RecordingsActivity::class.java)
        waitUntil("the recording in the list") { shows(list, "• completed") }
        assertTrue(shows(list, "Late Bulletin · completed"))
        // The DVR store's own status agrees with the plan's state.
        assertEquals("completed", LiveDvr.store(app).read(recording)!!.status)
    }

    @Test
    fun schedulesAndRemindersAreRestoredAfterARestartAndCancelledFromTheList() {
        signIn(paid = true)
        val guide = scheduleNext()
        val plan = RecordingPlans(app).all().single()
        // Although the padded start was 30 seconds ago, the trigger lands near the scheduling
        // time, within -5 to +1 seconds of now.
        val alarm = alarms.scheduledAlarms.single()
        // Its start padding has begun, so the alarm is due at once.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in -5_000..1_000)
        // One channel at a time: the same programme again is refused.
        schedule(guide)
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Another recording overlaps this programme, including padding. This device records one channel at a time." }
        assertEquals(1, RecordingPlans(app).all().size)

        // A sports reminder waits too. A restart loses both alarms; the restore receiver arms them again.
        val kickOff = System.currentTimeMillis() + 7_200_000
        SportsReminders.set(app, SportEvent("e1", "Soccer", "Riverton v Eastgate", start = kickOff), true)
        // Cancelling each alarm by its operation clears them as a reboot would before the boot
        // broadcast.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("the alarms again") { alarms.scheduledAlarms.size == 2 }
        // Sorted by trigger time, the recording alarm due now comes before the reminder almost two
        // hours out.
        val (recordingAlarm, reminderAlarm) = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
        assertTrue(recordingAlarm.triggerAtTime - System.currentTimeMillis() in -5_000..1_000)
        assertEquals(kickOff - 300_000, reminderAlarm.triggerAtTime)
        assertEquals("scheduled", RecordingPlans(app).all().single().state)

        val list = launch(RecordingsActivity::class.java)
        waitUntil("the plan in the list") { shows(list, "${plan.title} · scheduled") }
        click(list, "${plan.title} · scheduled")
        press("Cancel recording")
        waitUntil("the cancelled plan") { shows(list, "${plan.title} · cancelled") }
        // After the cancel, only the reminder alarm is left.
        assertEquals(listOf(reminderAlarm.triggerAtTime), alarms.scheduledAlarms.map { it.triggerAtTime })
    }
}
