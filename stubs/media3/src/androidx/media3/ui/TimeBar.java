/* Stand-in for androidx.media3 (no registry reachable here serves it): a seek bar the user scrubs. */
package androidx.media3.ui;

public interface TimeBar {
    void addListener(OnScrubListener listener);
    void removeListener(OnScrubListener listener);
    void setKeyTimeIncrement(long time);
    void setDuration(long duration);
    void setPosition(long position);
    void setBufferedPosition(long bufferedPosition);
    void setEnabled(boolean enabled);

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);
        void onScrubMove(TimeBar timeBar, long position);
        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }
}
