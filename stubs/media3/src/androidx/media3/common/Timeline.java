/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the timeline of windows a
 * player exposes. Plain values; the stand-in player fills one window from its media.
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

public abstract class Timeline {
    public static final Timeline EMPTY = new Timeline() {
        @Override public int getWindowCount() { return 0; }
        @Override public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            throw new IndexOutOfBoundsException("Empty timeline");
        }
    };

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs);

    public final Window getWindow(int windowIndex, Window window) { return getWindow(windowIndex, window, 0); }

    public final boolean isEmpty() { return getWindowCount() == 0; }

    public static final class Window {
        @Nullable public MediaItem mediaItem;
        /** Wall-clock start of the window (ms since the epoch), or TIME_UNSET. */
        public long windowStartTimeMs = C.TIME_UNSET;
        public boolean isSeekable;
        public boolean isDynamic;
        public boolean isPlaceholder;
        public long defaultPositionUs;
        public long durationUs = C.TIME_UNSET;

        public Window() {}

        public Window set(@Nullable MediaItem mediaItem, long windowStartTimeMs, boolean isSeekable, boolean isDynamic,
                          boolean isPlaceholder, long defaultPositionUs, long durationUs) {
            this.mediaItem = mediaItem; this.windowStartTimeMs = windowStartTimeMs; this.isSeekable = isSeekable;
            this.isDynamic = isDynamic; this.isPlaceholder = isPlaceholder; this.defaultPositionUs = defaultPositionUs;
            this.durationUs = durationUs;
            return this;
        }

        public long getDefaultPositionMs() { return defaultPositionUs / 1000; }
    }
}
