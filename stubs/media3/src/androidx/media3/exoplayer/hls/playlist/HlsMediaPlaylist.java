/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): an HLS media playlist as
 * HlsPlaylistParser reads it: sequence numbers, target duration, segments with their raw URLs, byte
 * ranges, keys, gaps and discontinuities, the end tag and program date-time.
 */
package androidx.media3.exoplayer.hls.playlist;

import androidx.annotation.Nullable;
import androidx.media3.common.DrmInitData;
import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {
    public static final int PLAYLIST_TYPE_UNKNOWN = 0;
    public static final int PLAYLIST_TYPE_VOD = 1;
    public static final int PLAYLIST_TYPE_EVENT = 2;

    public final int playlistType;
    /** EXT-X-START's offset (negative: from the end), or C.TIME_UNSET. */
    public final long startOffsetUs;
    /** Wall-clock start of the first segment from EXT-X-PROGRAM-DATE-TIME, valid when hasProgramDateTime. */
    public final long startTimeUs;
    public final boolean hasDiscontinuitySequence;
    public final int discontinuitySequence;
    public final long mediaSequence;
    public final int version;
    /** EXT-X-TARGETDURATION, or C.TIME_UNSET when the tag is absent. */
    public final long targetDurationUs;
    public final boolean hasEndTag;
    public final boolean hasProgramDateTime;
    @Nullable public final DrmInitData protectionSchemes;
    public final List<Segment> segments;
    public final long durationUs;

    public HlsMediaPlaylist(int playlistType, String baseUri, List<String> tags, long startOffsetUs, long startTimeUs,
                            boolean hasDiscontinuitySequence, int discontinuitySequence, long mediaSequence, int version,
                            long targetDurationUs, boolean hasIndependentSegments, boolean hasEndTag, boolean hasProgramDateTime,
                            @Nullable DrmInitData protectionSchemes, List<Segment> segments) {
        super(baseUri, tags, hasIndependentSegments);
        this.playlistType = playlistType; this.startOffsetUs = startOffsetUs; this.startTimeUs = startTimeUs;
        this.hasDiscontinuitySequence = hasDiscontinuitySequence; this.discontinuitySequence = discontinuitySequence;
        this.mediaSequence = mediaSequence; this.version = version; this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag; this.hasProgramDateTime = hasProgramDateTime; this.protectionSchemes = protectionSchemes;
        this.segments = Collections.unmodifiableList(segments);
        Segment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        this.durationUs = last == null ? 0 : last.relativeStartTimeUs + last.durationUs;
    }

    public static final class Segment {
        /** The URI as written in the playlist (not resolved). */
        public final String url;
        @Nullable public final Segment initializationSegment;
        public final long durationUs;
        public final String title;
        public final int relativeDiscontinuitySequence;
        public final long relativeStartTimeUs;
        @Nullable public final DrmInitData drmInitData;
        /** The AES-128 key URI as written, or null when the segment is not AES-128 encrypted. */
        @Nullable public final String fullSegmentEncryptionKeyUri;
        @Nullable public final String encryptionIV;
        public final long byteRangeOffset;
        /** C.LENGTH_UNSET when the segment has no byte range. */
        public final long byteRangeLength;
        public final boolean hasGapTag;

        public Segment(String url, @Nullable Segment initializationSegment, String title, long durationUs,
                       int relativeDiscontinuitySequence, long relativeStartTimeUs, @Nullable DrmInitData drmInitData,
                       @Nullable String fullSegmentEncryptionKeyUri, @Nullable String encryptionIV, long byteRangeOffset,
                       long byteRangeLength, boolean hasGapTag) {
            this.url = url; this.initializationSegment = initializationSegment; this.title = title; this.durationUs = durationUs;
            this.relativeDiscontinuitySequence = relativeDiscontinuitySequence; this.relativeStartTimeUs = relativeStartTimeUs;
            this.drmInitData = drmInitData; this.fullSegmentEncryptionKeyUri = fullSegmentEncryptionKeyUri;
            this.encryptionIV = encryptionIV; this.byteRangeOffset = byteRangeOffset; this.byteRangeLength = byteRangeLength;
            this.hasGapTag = hasGapTag;
        }
    }
}
