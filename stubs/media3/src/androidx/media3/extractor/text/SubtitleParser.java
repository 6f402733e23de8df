/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a subtitle format parser.
 * parse returns the cues in document order (media3 streams them to a consumer with output options);
 * parseToLegacySubtitle turns them into a Subtitle of event times, as media3 does.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import java.util.List;

public interface SubtitleParser {
    List<CuesWithTiming> parse(byte[] data, int offset, int length);

    default Subtitle parseToLegacySubtitle(byte[] data, int offset, int length) {
        return new CuesWithTimingSubtitle(parse(data, offset, length));
    }

    interface Factory {
        boolean supportsFormat(Format format);

        /** Throws IllegalArgumentException for a format it does not support. */
        SubtitleParser create(Format format);
    }
}
