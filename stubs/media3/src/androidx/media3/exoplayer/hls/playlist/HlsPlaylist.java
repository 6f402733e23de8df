/* Stand-in for androidx.media3 (no registry reachable here serves it): what both HLS playlist kinds share. */
package androidx.media3.exoplayer.hls.playlist;

import java.util.Collections;
import java.util.List;

public abstract class HlsPlaylist {
    /** The playlist's own URI, the base for the URIs it names. */
    public final String baseUri;
    /** Every tag line of the playlist, in order. */
    public final List<String> tags;
    public final boolean hasIndependentSegments;

    protected HlsPlaylist(String baseUri, List<String> tags, boolean hasIndependentSegments) {
        this.baseUri = baseUri;
        this.tags = Collections.unmodifiableList(tags);
        this.hasIndependentSegments = hasIndependentSegments;
    }
}
