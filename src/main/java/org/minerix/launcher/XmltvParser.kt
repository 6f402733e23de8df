/*
 * Reads an XMLTV stream token by token with one pull parser, keeping the open channel's or
 * programme's fields in local variables and handing each finished one to its callback at the end
 * tag. Text is gathered only inside display-name, title and desc, and a breached limit fails with
 * IllegalArgumentException.
 */
package org.minerix.launcher

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream

/**
 * Streams XMLTV <channel>/<programme> events to the callbacks. Internal DTD subsets and unknown
 * entities are rejected, and nesting depth, element counts and text lengths are bounded.
 */
object XmltvParser {
    @Throws(IOException::class, InterruptedException::class, XmlPullParserException::class)
    fun read(
        input: InputStream,
        now: Long,
        channel: (String, List<String>) -> Unit,
        programme: (String, Programme) -> Unit,
    ) {
        val parser = Xml.newPullParser()
        // Doctype declarations come back as DOCDECL tokens instead of being processed, so the
        // check below can inspect them.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
        parser.setInput(input, null)
        var rootSeen = false
        var entriesRead = 0
        var channels = 0
        var channelId = ""
        var programmeChannel = ""
        var starts: Long? = null
        var stops: Long? = null
        var title = ""
        var description = ""
        var names = mutableListOf<String>()
        var field = ""
        val text = StringBuilder()
        // Interruption is checked once per token, and leaving the loop this way reaches the
        // InterruptedException at the end.
        while (!Thread.currentThread().isInterrupted) {
            val event = parser.nextToken()
            require(parser.depth <= 32) { "XMLTV nesting exceeds the safety limit." }
            when (event) {
                XmlPullParser.END_DOCUMENT -> {
                    require(rootSeen && entriesRead > 0) { "The source did not contain XMLTV programmes." }
                    return
                }
                XmlPullParser.START_TAG -> {
                    when (parser.name) { "tv" -> rootSeen = true
                        "channel" -> { channelId = parser.getAttributeValue(null, "id").orEmpty().take(200)
                            // A fresh list for each channel keeps its names out of the list
                            // already passed for the previous channel.
                            names = mutableListOf(); channels += 1; require(channels <= 50000) }
                        "display-name", "title", "desc" -> { field = parser.name; text.setLength(0) }
                        "programme" -> { entriesRead += 1; require(entriesRead <= 500000)
                            programmeChannel = parser.getAttributeValue(null, "channel").orEmpty().take(200)
                            // If starts ends up null, the programme is dropped at its end tag.
                            // Title and description are cleared so a programme never inherits the
                            // previous one's.
                            starts = EpgRules.time(parser.getAttributeValue(null, "start").orEmpty()); stops = EpgRules.time(parser.getAttributeValue(null, "stop").orEmpty()); title = ""; description = "" }
                    }
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> {
                    // Only the five predefined entities and numeric character references are
                    // accepted.
                    if (event == XmlPullParser.ENTITY_REF) require(parser.name in setOf("amp", "lt", "gt", "quot", "apos") || parser.name.orEmpty().startsWith("#"))
                    // Text is capped at 3000 characters. With 2990 already held, a 50-character
                    // chunk adds only its first 10, and later chunks are skipped.
                    if (field.isNotEmpty() && text.length < 3000) text.append((parser.text.orEmpty().take(3000 - text.length)))
                }
                // A '[' marks an internal subset, where custom entities would be declared.
                XmlPullParser.DOCDECL -> require(!parser.text.orEmpty().contains('[')) { "XMLTV internal entities are not supported." }
                // Only a programme's first title and desc are kept, along with at most 10
                // non-blank display names per channel. A channel without an id is not reported.
                XmlPullParser.END_TAG -> when (parser.name) {
                    "display-name" -> { if (names.size < 10 && !text.isBlank()) names.add(text.toString().trim().take(200)); field = "" }
                    "title" -> { if (title.isEmpty()) title = text.toString().trim().take(300); field = "" }
                    "desc" -> { if (description.isEmpty()) description = text.toString().trim(); field = "" }
                    "channel" -> { if (channelId.isNotEmpty()) channel(channelId, names); channelId = "" }
                    "programme" -> { val start = starts; val stop = stops
                        // Programmes must start within a week either side of now.
                        val valid = programmeChannel.isNotEmpty() && title.isNotEmpty() && start != null &&
                            start in (now - 604800000L)..(now + 604800000L) && (stop == null || stop > start)
                        // The window is 604800000 ms, or seven days, so with now at
                        // 1,000,000,000,000 a start of 999,000,000,000 is dropped. A missing stop
                        // is passed as 0, and a stop equal to start rejects the programme.
                        if (valid) programme(programmeChannel, Programme(title, description, start!!, stop ?: 0L)); programmeChannel = "" }
                }
            }
        }
        throw InterruptedException()
    }
}
