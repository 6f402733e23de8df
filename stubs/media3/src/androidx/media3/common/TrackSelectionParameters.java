/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the track selection settings
 * the app rewrites (disabled track types and per-group overrides). It records them for real; the
 * stand-in player has no tracks to apply them to.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT_WITHOUT_CONTEXT = new Builder().build();

    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    protected TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        overrides = Collections.unmodifiableMap(new LinkedHashMap<>(builder.overrides));
    }

    public Builder buildUpon() { return new Builder(this); }

    public static class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();

        public Builder() {}

        protected Builder(TrackSelectionParameters from) {
            disabledTrackTypes.addAll(from.disabledTrackTypes);
            overrides.putAll(from.overrides);
        }

        public Builder clearOverridesOfType(int trackType) {
            for (Iterator<TrackSelectionOverride> it = overrides.values().iterator(); it.hasNext(); )
                if (it.next().getType() == trackType) it.remove();
            return this;
        }

        /** Replaces any override of the same track type with this one. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
