/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a real SubRip (.srt) parser.
 * It reads numbered blocks of "start --> end" and text lines (the number may be missing), accepts
 * ',' or '.' before the milliseconds and a missing hour, drops {\...} override tags and turns the
 * text's HTML (<i>, <b>, <font> ...) into styled text. Blocks it cannot read are skipped.
 */
package androidx.media3.extractor.text.subrip;

import android.text.Html;
import android.text.Spanned;
import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every {\...} override tag is dropped here, including the {\an1} to {\an9} alignment tags, so
 * each cue keeps the default position, unlike media3, which turns those tags into the cue's line
 * and position anchors.
 */
public final class SubripParser implements SubtitleParser {
    private static final String TIME = "(?:(\\d+):)?(\\d+):(\\d+)(?:[,.](\\d+))?";
    private static final Pattern TIMING = Pattern.compile("\\s*" + TIME + "\\s*-->\\s*" + TIME + "\\s*");

    @Override public List<CuesWithTiming> parse(byte[] data, int offset, int length) {
        String[] lines = decode(data, offset, length).split("\r\n|\n|\r", -1);
        List<CuesWithTiming> result = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            Matcher timing = TIMING.matcher(lines[i]);
            if (!timing.matches()) {
                if (!lines[i].trim().matches("\\d+") || i + 1 >= lines.length || !(timing = TIMING.matcher(lines[i + 1])).matches()) continue;
                i++;
            }
            long start = timeUs(timing, 1), end = timeUs(timing, 5);
            StringBuilder text = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                if (text.length() > 0) text.append("<br>");
                text.append(lines[++i].trim());
            }
            if (end < start) continue;
            CharSequence styled = trim(Html.fromHtml(text.toString().replaceAll("\\{\\\\[^}]*\\}", ""), Html.FROM_HTML_MODE_LEGACY));
            result.add(new CuesWithTiming(Collections.singletonList(new Cue.Builder().setText(styled).build()), start, end - start));
        }
        return result;
    }

    private static long timeUs(Matcher m, int group) {
        long hours = m.group(group) == null ? 0 : Long.parseLong(m.group(group));
        String fraction = m.group(group + 3) == null ? "0" : (m.group(group + 3) + "00").substring(0, 3);
        return ((hours * 3600 + Long.parseLong(m.group(group + 1)) * 60 + Long.parseLong(m.group(group + 2))) * 1000
            + Long.parseLong(fraction)) * 1000;
    }

    static String decode(byte[] data, int offset, int length) {
        Charset charset = StandardCharsets.UTF_8;
        int skip = 0;
        if (length >= 3 && (data[offset] & 0xff) == 0xEF && (data[offset + 1] & 0xff) == 0xBB && (data[offset + 2] & 0xff) == 0xBF) skip = 3;
        else if (length >= 2 && (data[offset] & 0xff) == 0xFE && (data[offset + 1] & 0xff) == 0xFF) { charset = StandardCharsets.UTF_16BE; skip = 2; }
        else if (length >= 2 && (data[offset] & 0xff) == 0xFF && (data[offset + 1] & 0xff) == 0xFE) { charset = StandardCharsets.UTF_16LE; skip = 2; }
        return new String(data, offset + skip, length - skip, charset);
    }

    private static CharSequence trim(Spanned text) {
        int start = 0, end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }
}
