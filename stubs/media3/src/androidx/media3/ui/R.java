/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the view ids of the player
 * views the stand-in's PlayerView and PlayerControlView build in code. Values sit above the range
 * View.generateViewId() hands out and apart from android.R.
 */
package androidx.media3.ui;

public final class R {
    public static final class id {
        public static final int exo_content_frame = 0x7f0b0001;
        public static final int exo_shutter = 0x7f0b0002;
        public static final int exo_subtitles = 0x7f0b0003;
        public static final int exo_buffering = 0x7f0b0004;
        public static final int exo_controller = 0x7f0b0005;
        public static final int exo_bottom_bar = 0x7f0b0006;
        public static final int exo_progress = 0x7f0b0007;
        public static final int exo_time = 0x7f0b0008;
        public static final int exo_position = 0x7f0b0009;
        public static final int exo_duration = 0x7f0b000a;
        public static final int exo_prev = 0x7f0b000b;
        public static final int exo_rew = 0x7f0b000c;
        public static final int exo_play_pause = 0x7f0b000d;
        public static final int exo_ffwd = 0x7f0b000e;
        public static final int exo_next = 0x7f0b000f;
        public static final int exo_subtitle = 0x7f0b0010;

        private id() {}
    }

    private R() {}
}
