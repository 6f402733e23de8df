/* Stand-in for androidx.media3 (no registry reachable here serves it): cues with the time span they are shown in. */
package androidx.media3.extractor.text;

import androidx.media3.common.text.Cue;
import java.util.Collections;
import java.util.List;

public final class CuesWithTiming {
    public final List<Cue> cues;
    public final long startTimeUs;
    public final long durationUs;
    public final long endTimeUs;

    public CuesWithTiming(List<Cue> cues, long startTimeUs, long durationUs) {
        this.cues = Collections.unmodifiableList(cues);
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.endTimeUs = startTimeUs + durationUs;
    }
}
