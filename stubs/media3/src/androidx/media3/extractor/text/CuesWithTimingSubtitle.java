/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the event-list Subtitle over
 * parsed cues. Event times are the distinct cue starts and ends, sorted; the cues of an event are all
 * cues running at its time, so overlapping cues show together and a cue starting where another ends
 * takes over that event.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

final class CuesWithTimingSubtitle implements Subtitle {
    private final long[] eventTimesUs;
    private final List<List<Cue>> eventCues = new ArrayList<>();

    CuesWithTimingSubtitle(List<CuesWithTiming> all) {
        TreeSet<Long> times = new TreeSet<>();
        for (CuesWithTiming item : all) {
            times.add(item.startTimeUs);
            if (item.durationUs != C.TIME_UNSET) times.add(item.endTimeUs);
        }
        eventTimesUs = new long[times.size()];
        int index = 0;
        for (long time : times) {
            eventTimesUs[index++] = time;
            List<Cue> shown = new ArrayList<>();
            for (CuesWithTiming item : all)
                if (item.startTimeUs <= time && (item.durationUs == C.TIME_UNSET || time < item.endTimeUs)) shown.addAll(item.cues);
            eventCues.add(Collections.unmodifiableList(shown));
        }
    }

    @Override public int getNextEventTimeIndex(long timeUs) {
        int index = Arrays.binarySearch(eventTimesUs, timeUs);
        index = index >= 0 ? index + 1 : -index - 1;
        return index < eventTimesUs.length ? index : C.INDEX_UNSET;
    }

    @Override public int getEventTimeCount() { return eventTimesUs.length; }

    @Override public long getEventTime(int index) { return eventTimesUs[index]; }

    @Override public List<Cue> getCues(long timeUs) {
        int index = Arrays.binarySearch(eventTimesUs, timeUs);
        index = index >= 0 ? index : -index - 2;
        return index < 0 ? Collections.emptyList() : eventCues.get(index);
    }
}
