/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a multivariant ("master") HLS
 * playlist as HlsPlaylistParser reads it: variants with absolute URLs and their formats, renditions,
 * session keys.
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the media3 class, this stub has no muxed audio format, no muxed caption formats and no
 * variable definitions, so a parse that needs them cannot be mirrored here.
 */
public final class HlsMultivariantPlaylist extends HlsPlaylist {
    public final List<Uri> mediaPlaylistUrls;
    public final List<Variant> variants;
    public final List<Rendition> videos;
    public final List<Rendition> audios;
    public final List<Rendition> subtitles;
    public final List<Rendition> closedCaptions;
    public final List<DrmInitData> sessionKeyDrmInitData;

    public HlsMultivariantPlaylist(String baseUri, List<String> tags, List<Variant> variants, List<Rendition> videos,
                                   List<Rendition> audios, List<Rendition> subtitles, List<Rendition> closedCaptions,
                                   boolean hasIndependentSegments, List<DrmInitData> sessionKeyDrmInitData) {
        super(baseUri, tags, hasIndependentSegments);
        this.variants = Collections.unmodifiableList(variants);
        this.videos = Collections.unmodifiableList(videos);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
        this.closedCaptions = Collections.unmodifiableList(closedCaptions);
        this.sessionKeyDrmInitData = Collections.unmodifiableList(sessionKeyDrmInitData);
        List<Uri> urls = new ArrayList<>();
        for (Variant variant : variants) if (!urls.contains(variant.url)) urls.add(variant.url);
        for (List<Rendition> group : java.util.Arrays.asList(videos, audios, subtitles))
            for (Rendition rendition : group) if (rendition.url != null && !urls.contains(rendition.url)) urls.add(rendition.url);
        this.mediaPlaylistUrls = Collections.unmodifiableList(urls);
    }

    public static final class Variant {
        public final Uri url;
        public final Format format;
        @Nullable public final String videoGroupId, audioGroupId, subtitleGroupId, captionGroupId;

        public Variant(Uri url, Format format, @Nullable String videoGroupId, @Nullable String audioGroupId,
                       @Nullable String subtitleGroupId, @Nullable String captionGroupId) {
            this.url = url; this.format = format; this.videoGroupId = videoGroupId; this.audioGroupId = audioGroupId;
            this.subtitleGroupId = subtitleGroupId; this.captionGroupId = captionGroupId;
        }
    }

    public static final class Rendition {
        @Nullable public final Uri url;
        public final Format format;
        public final String groupId;
        public final String name;

        public Rendition(@Nullable Uri url, Format format, String groupId, String name) {
            this.url = url; this.format = format; this.groupId = groupId; this.name = name;
        }
    }
}
