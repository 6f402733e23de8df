/*
 * Turns a downloaded payload into checked subtitle documents. unpack accepts at most 4 MB. A
 * payload starting with "PK" is read as a zip, and each .srt or .vtt entry goes through document.
 * Any other payload is treated as a single subtitle file. document decodes the bytes and rejects
 * HTML or binary content. It also requires 1 to 10,000 cue timing lines, plus either a WEBVTT
 * header or an .srt name. Every rejection is raised as a SubtitleFailure with a readable message.
 */
package org.minerix.launcher

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.zip.ZipInputStream

object SubtitleFiles {
    const val MAX_DOWNLOAD = 4 * 1024 * 1024
    const val MAX_FILE = 2 * 1024 * 1024
    /**
     * Matches a cue timing line such as "00:01:02,500 --> 00:01:04.000". The hours part is
     * optional, and a comma or a dot may come before the milliseconds. (?m) anchors the match at
     * each line start.
     */
    private val timing = Regex("""(?m)^\s*(?:[0-9]{1,3}:)?[0-5][0-9]:[0-5][0-9][,.][0-9]{3}\s+-->\s+(?:[0-9]{1,3}:)?[0-5][0-9]:[0-5][0-9][,.][0-9]{3}""")
    fun document(name: String, bytes: ByteArray): SubtitleDocument {
        if (bytes.isEmpty() || bytes.size > MAX_FILE) throw SubtitleFailure("The subtitle file is empty or exceeds the 2 MB file limit.")
        // UTF-16 by byte order mark, otherwise strict UTF-8 with a windows-1252 fallback.
        val text = when {
            bytes.size >= 2 && bytes[0] == 0xff.toByte() && bytes[1] == 0xfe.toByte() -> String(bytes, Charsets.UTF_16LE)
            bytes.size >= 2 && bytes[0] == 0xfe.toByte() && bytes[1] == 0xff.toByte() -> String(bytes, Charsets.UTF_16BE)
            else -> runCatching {
                val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                decoder.decode(ByteBuffer.wrap(bytes)).toString()
            }.getOrElse {
                String(bytes, Charset.forName("windows-1252"))
            }
        }.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        // NUL characters point to binary data, and HTML markers point to an error page served
        // instead of a subtitle.
        if (text.length > 500_000 || text.any { it == '\u0000' } || text.contains("<html", true) ||
                text.contains("<!doctype", true) || text.contains("<script", true)) {
            throw SubtitleFailure("This download is not a supported subtitle file.")
        }
        val vtt = text.startsWith("WEBVTT")
        // take(10_001) stops counting one past the limit, so the range check below fails without
        // scanning every match.
        val cues = timing.findAll(text).take(10_001).count()
        // A file without a WEBVTT header is accepted only when its name ends in .srt.
        if (cues !in 1..10_000 || (!vtt && !name.endsWith(".srt", true))) {
            throw SubtitleFailure("Only valid SRT and WebVTT subtitles are supported.")
        }
        val decoded = text.toByteArray(Charsets.UTF_8)
        if (decoded.size > MAX_FILE) throw SubtitleFailure("The decoded subtitle exceeds the file limit.")
        return SubtitleDocument(name.take(240), text, if (vtt) "vtt" else "srt")
    }
    fun unpack(bytes: ByteArray): List<SubtitleDocument> {
        if (bytes.size > MAX_DOWNLOAD) throw SubtitleFailure("The subtitle download exceeds the 4 MB limit.")
        if (bytes.size >= 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            val result = mutableListOf<SubtitleDocument>()
            val names = HashSet<String>()
            // Counts the uncompressed bytes of all entries together. The total is capped at 8 MB,
            // and each entry is also capped at MAX_FILE.
            var total = 0L
            try {
                ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                    var entryCount = 0
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // Directory entries count toward the 64-entry limit too.
                        if (++entryCount > 64) throw SubtitleFailure("This archive contains too many files.")
                        val name = entry.name.replace('\\', '/')
                        // Backslashes are turned into slashes first, so Windows-style paths are
                        // checked too. A name is rejected if it is absolute, contains a drive
                        // colon, has a ".." segment, or repeats an earlier name when case is
                        // ignored.
                        if (name.length > 240 || name.startsWith('/') || name.contains(':') ||
                                name.split('/').any { it == ".." } || !names.add(name.lowercase(Locale.ROOT))) {
                            throw SubtitleFailure("This subtitle archive has unsafe file paths.")
                        }
                        if (!entry.isDirectory) {
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8 * 1024)
                            while (true) {
                                val count = zip.read(buffer)
                                if (count < 0) break
                                total += count
                                // This check runs before the write, so no entry buffer ever grows
                                // past MAX_FILE.
                                if (total > MAX_DOWNLOAD * 2L || output.size() + count > MAX_FILE) {
                                    throw SubtitleFailure("This subtitle archive exceeds the extraction limit.")
                                }
                                output.write(buffer, 0, count)
                            }
                            // Other entries are still read and counted toward the total, but they
                            // are then dropped.
                            if (name.endsWith(".srt", true) || name.endsWith(".vtt", true)) {
                                result += document(name.substringAfterLast('/'), output.toByteArray())
                            }
                            zip.closeEntry()
                        }
                    }
                }
            } catch (error: SubtitleFailure) {
                // Rethrown here so the specific message is not replaced by the generic one below.
                throw error
            } catch (_: Exception) {
                // Any other error while reading the zip is reported as a damaged archive.
                throw SubtitleFailure("The subtitle archive is damaged or unsupported.")
            }
            return result.ifEmpty { throw SubtitleFailure("This download contains no SRT or WebVTT files.") }
        }
        // Only the name is picked from this header. A UTF-16 VTT file is named "Subtitle.srt"
        // here, yet document still detects WEBVTT after it decodes the text.
        val header = String(bytes.take(12).toByteArray(), Charsets.UTF_8).removePrefix("\uFEFF")
        return listOf(document(if (header.startsWith("WEBVTT")) "Subtitle.vtt" else "Subtitle.srt", bytes))
    }
}
