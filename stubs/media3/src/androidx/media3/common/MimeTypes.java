/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the MIME type constants the app
 * passes to MediaItem and the subtitle factory, with media3's values, and the track type of a MIME type.
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String TEXT_VTT = "text/vtt";
    public static final String VIDEO_MP2T = "video/mp2t";
    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_MATROSKA = "video/x-matroska";

    /** TRACK_TYPE_VIDEO, _AUDIO or _TEXT by the MIME type's top-level type, else TRACK_TYPE_UNKNOWN. */
    public static int getTrackType(@Nullable String mimeType) {
        if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (mimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (mimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        if (mimeType.startsWith("text/") || mimeType.equals(APPLICATION_SUBRIP)) return C.TRACK_TYPE_TEXT;
        return C.TRACK_TYPE_UNKNOWN;
    }

    private MimeTypes() {}
}
