/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a real WebVTT parser. It checks
 * the WEBVTT header, skips the header block and NOTE, STYLE and REGION blocks, reads each cue's
 * optional identifier, "start --> end" timing (hours optional) and payload, keeps <b>, <i> and <u> as
 * styles and drops the other tags (voice, class, language, ruby, timestamps); entities are decoded.
 * Cue settings (line, position, size, align) are ignored. A file without the header is refused with
 * IllegalArgumentException, as in media3.
 */
package androidx.media3.extractor.text.webvtt;

import android.text.Html;
import androidx.media3.common.ParserException;
import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebvttParser implements SubtitleParser {
    private static final Pattern TIMING = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+).*$");
    private static final Pattern TIME = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+)\\.(\\d{1,3})");

    @Override public List<CuesWithTiming> parse(byte[] data, int offset, int length) {
        String[] lines = new String(data, offset, length, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\r\n|\n|\r", -1);
        if (!lines[0].startsWith("WEBVTT") || (lines[0].length() > 6 && " \t".indexOf(lines[0].charAt(6)) < 0))
            throw new IllegalArgumentException(ParserException.createForMalformedContainer("Expected WEBVTT. Got " + lines[0], null));
        List<CuesWithTiming> result = new ArrayList<>();
        int i = 0;
        while (i < lines.length && !lines[i].trim().isEmpty()) i++;
        while (i < lines.length) {
            if (lines[i].trim().isEmpty()) { i++; continue; }
            String first = lines[i];
            if (first.startsWith("NOTE") || first.startsWith("STYLE") || first.startsWith("REGION") || !first.contains("-->")
                && (i + 1 >= lines.length || !lines[i + 1].contains("-->"))) {
                while (i < lines.length && !lines[i].trim().isEmpty()) i++;
                continue;
            }
            if (!first.contains("-->")) i++;
            Matcher timing = TIMING.matcher(lines[i].trim());
            StringBuilder payload = new StringBuilder();
            while (++i < lines.length && !lines[i].trim().isEmpty()) {
                if (payload.length() > 0) payload.append("<br>");
                payload.append(lines[i]);
            }
            long start, end;
            if (!timing.matches() || (start = timeUs(timing.group(1))) < 0 || (end = timeUs(timing.group(2))) < start) continue;
            String text = payload.toString().replaceAll("<(?!/?[biu]>|br>)[^>]*>", "");
            CharSequence styled = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            result.add(new CuesWithTiming(Collections.singletonList(new Cue.Builder().setText(styled).build()), start, end - start));
        }
        return result;
    }

    /** The timestamp in microseconds, or -1 when it is not one. */
    private static long timeUs(String value) {
        Matcher m = TIME.matcher(value);
        if (!m.matches()) return -1;
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        long ms = Long.parseLong((m.group(4) + "00").substring(0, 3));
        return ((hours * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 1000 + ms) * 1000;
    }
}
