/*
 * Tests the rules under the live features directly, without screens: EpgDatabase imports,
 * Catchup's replay window and address, and GuideEpgOrder's handling of the guide's fetch queue.
 * feed builds a one-channel XMLTV document with a single one-hour programme starting at the given
 * time, plus optional text before <tv>. This lets each bad case change only the programme's date
 * or the header.
 */
package org.minerix.launcher

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the live jobs rest on: XMLTV imports, the archive window, the guide's EPG queue. */
class LiveRulesTest : AppTest() {
    /**
     * XMLTV stamps carry a numeric offset. Formatting in UTC makes each one end in +0000.
     */
    private val stamp = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun feed(start: Long, head: String = "") = ("<?xml version=\"1.0\"?>$head<tv><channel id=\"a\"><display-name>A</display-name></channel>" +
        "<programme channel=\"a\" start=\"${stamp.format(Date(start))}\" stop=\"${stamp.format(Date(start + 3_600_000))}\"><title>Show</title></programme></tv>").byteInputStream()

    @Test
    fun anUnusableFeedKeepsThePreviousGuide() {
        val now = System.currentTimeMillis()
        EpgDatabase(app, "rules.db").use { database ->
            database.replace("source", feed(now))
            // The second value of the status pair is expected to be 1 after importing one
            // programme. The whole pair is compared again after the failed imports.
            val kept = database.status("source")
            assertEquals(1, kept.second)
            // Programmes outside the week around now, and a document type with its own entities, are refused.
            for (bad in listOf(feed(now - 10 * 86_400_000L), feed(now, "<!DOCTYPE tv [<!ENTITY x \"y\">]>")))
                // Each bad import has to throw, and runCatching turns that into a failure result.
                assertTrue(runCatching { database.replace("source", bad) }.isFailure)
            assertEquals(kept, database.status("source"))
            // A query from one minute before now to one minute after still finds the programme
            // from the first import.
            assertEquals(listOf("Show"), database.window("source", "1", "A", now - 60_000, now + 60_000).map { it.title })
        }
    }

    @Test
    fun archiveReplaysOnlyEndedProgrammesInsideItsDays() {
        val now = System.currentTimeMillis()
        // Three days of archive, with Asia/Tokyo as the provider's zone.
        val archive = Catchup(3, "xc", zone = "Asia/Tokyo")
        // Ended one second ago after running one hour and 500 ms.
        val ended = Programme("News", "", now - 3_601_500, now - 1_000)
        assertTrue(archive.available(ended, now))
        assertFalse(archive.available(Programme("Now", "", now - 60_000, now + 60_000), now))
        // Four days back lies outside the three-day window.
        assertFalse(archive.available(Programme("Old", "", now - 4 * 86_400_000L, now - 4 * 86_400_000L + 60_000), now))
        // An unknown zone id makes even the ended programme unavailable.
        assertFalse(Catchup(3, "xc", zone = "Mars/Base").available(ended, now))
        // The start is written in the provider's zone; a part minute counts as a whole one.
        val tokyo = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }.format(Date(ended.start))
        val provider = Provider("http://127.0.0.1:9", "u", "p", true, "ts")
        // 3,600,500 ms is 60 minutes and half a second, so the duration in the path reads 61.
        assertEquals("http://127.0.0.1:9/timeshift/u/p/61/$tokyo/7.ts", archive.address(provider, "7", provider.stream("7"), ended, now))
        // With false as the provider's fourth argument, address throws ProviderFailure rather than
        // building a URL.
        assertTrue(runCatching { archive.address(Provider("http://127.0.0.1:9", "u", "p", false, "ts"), "7", "", ended, now) }.exceptionOrNull() is ProviderFailure)
    }

    @Test
    fun guideQueueDropsStaleFetchesAndFreesTheirChannels() {
        val queue = LinkedBlockingQueue<Runnable>()
        val other = Runnable {}
        // Two GuideEpgTask entries sit around a plain Runnable. discardQueued removes only the
        // tasks and drops their ids from pending, while "running", which has no queued task,
        // stays.
        queue.add(GuideEpgTask("a") {}); queue.add(other); queue.add(GuideEpgTask("b") {})
        val pending = linkedSetOf("a", "b", "running")
        GuideEpgOrder.discardQueued(queue, pending)
        assertEquals(listOf(other), queue.toList())
        assertEquals(setOf("running"), pending)
        // The selected row first, then the visible page, never past the list, at most thirty.
        val order = GuideEpgOrder.indices(40, 35, 99)
        assertEquals(40, order.first())
        assertTrue(order.containsAll((35 until 47).toList()))
        assertEquals(30, order.size)
        assertEquals(listOf(0, 1, 2), GuideEpgOrder.indices(0, 0, 2))
    }
}
