/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a parsed subtitle as a sorted
 * list of event times (cue starts and ends, in microseconds) with the cues shown from each.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.text.Cue;
import java.util.List;

public interface Subtitle {
    /** The index of the first event time after timeUs, or C.INDEX_UNSET when there is none. */
    int getNextEventTimeIndex(long timeUs);

    int getEventTimeCount();

    long getEventTime(int index);

    /** The cues shown at timeUs (those of the last event at or before it), or an empty list. */
    List<Cue> getCues(long timeUs);
}
