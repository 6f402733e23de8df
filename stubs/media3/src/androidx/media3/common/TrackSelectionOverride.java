/* Stand-in for androidx.media3 (no registry reachable here serves it): the chosen tracks of one track group. */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= mediaTrackGroup.length) throw new IndexOutOfBoundsException("Track " + trackIndex);
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndices = Collections.singletonList(trackIndex);
    }

    public int getType() { return mediaTrackGroup.type; }
}
