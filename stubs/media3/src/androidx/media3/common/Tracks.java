/* Stand-in for androidx.media3 (no registry reachable here serves it): the track groups of the current item. */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = Collections.unmodifiableList(groups); }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final int[] trackSupport;
        private final boolean[] trackSelected;

        /**
         * adaptiveSupported is ignored and never stored, so this Group has no isAdaptiveSupported,
         * unlike media3's.
         */
        public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
            if (trackSupport.length != mediaTrackGroup.length || trackSelected.length != mediaTrackGroup.length)
                throw new IllegalArgumentException("One support and selection value per track");
            this.length = mediaTrackGroup.length;
            this.mediaTrackGroup = mediaTrackGroup;
            this.trackSupport = trackSupport.clone();
            this.trackSelected = trackSelected.clone();
        }

        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public int getType() { return mediaTrackGroup.type; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }
        public boolean isTrackSupported(int trackIndex) { return trackSupport[trackIndex] == C.FORMAT_HANDLED; }
        public boolean isTrackSelected(int trackIndex) { return trackSelected[trackIndex]; }
    }
}
