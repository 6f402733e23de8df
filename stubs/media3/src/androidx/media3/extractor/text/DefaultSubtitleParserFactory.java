/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): picks the SubRip or WebVTT
 * parser by the format's sample MIME type; any other type is refused, as in media3.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.extractor.text.subrip.SubripParser;
import androidx.media3.extractor.text.webvtt.WebvttParser;

public final class DefaultSubtitleParserFactory implements SubtitleParser.Factory {
    public DefaultSubtitleParserFactory() {}

    @Override public boolean supportsFormat(Format format) {
        return MimeTypes.TEXT_VTT.equals(format.sampleMimeType) || MimeTypes.APPLICATION_SUBRIP.equals(format.sampleMimeType);
    }

    @Override public SubtitleParser create(Format format) {
        if (MimeTypes.TEXT_VTT.equals(format.sampleMimeType)) return new WebvttParser();
        if (MimeTypes.APPLICATION_SUBRIP.equals(format.sampleMimeType)) return new SubripParser();
        throw new IllegalArgumentException("Attempted to create parser for unsupported MIME type: " + format.sampleMimeType);
    }
}
