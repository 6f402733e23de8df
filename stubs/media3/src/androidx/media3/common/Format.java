/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a Format holds the few track
 * properties the app reads (label, language, MIME type, codecs, size, bitrate) as plain fields.
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class Format {
    public static final int NO_VALUE = -1;

    @Nullable public final String label;
    @Nullable public final String language;
    @Nullable public final String sampleMimeType;
    @Nullable public final String codecs;
    public final int width;
    public final int height;
    public final int averageBitrate;
    public final int peakBitrate;
    /** The peak bitrate when known, else the average one, else NO_VALUE. */
    public final int bitrate;

    private Format(Builder b) {
        label = b.label; language = b.language; sampleMimeType = b.sampleMimeType; codecs = b.codecs;
        width = b.width; height = b.height; averageBitrate = b.averageBitrate; peakBitrate = b.peakBitrate;
        bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
    }

    public static final class Builder {
        @Nullable private String label, language, sampleMimeType, codecs;
        private int width = NO_VALUE, height = NO_VALUE, averageBitrate = NO_VALUE, peakBitrate = NO_VALUE;

        public Builder setLabel(@Nullable String value) { label = value; return this; }
        public Builder setLanguage(@Nullable String value) { language = value; return this; }
        public Builder setSampleMimeType(@Nullable String value) { sampleMimeType = value; return this; }
        public Builder setCodecs(@Nullable String value) { codecs = value; return this; }
        public Builder setWidth(int value) { width = value; return this; }
        public Builder setHeight(int value) { height = value; return this; }
        public Builder setAverageBitrate(int value) { averageBitrate = value; return this; }
        public Builder setPeakBitrate(int value) { peakBitrate = value; return this; }
        public Format build() { return new Format(this); }
    }
}
