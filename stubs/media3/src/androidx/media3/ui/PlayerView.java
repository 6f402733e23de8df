/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a plain player view built in
 * code. It holds the content frame exo_content_frame (an AspectRatioFrameLayout with the SurfaceView),
 * the subtitle view, a buffering spinner and the controller exo_controller (PlayerControlView). It
 * shows the controller as media3 does: indefinitely while idle, ended or paused, else until the show
 * timeout; D-pad keys show it, media keys act on the player, a touch toggles it. Nothing is drawn on
 * the surface: the stand-in player decodes no video.
 */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private final ProgressBar buffering;
    private final PlayerControlView controller;
    /**
     * Unlike media3's listener, which hands each cue update from the player to the subtitle view,
     * this one takes no cues, so the subtitle view stays empty after setPlayer clears it unless a
     * caller sets cues on it directly.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int playbackState) { updateBuffering(); maybeShowController(false); }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { updateBuffering(); maybeShowController(false); }
    };
    @Nullable private Player player;
    @Nullable private ControllerVisibilityListener controllerVisibilityListener;
    private int controllerShowTimeoutMs = 5_000;
    private int showBuffering = SHOW_BUFFERING_NEVER;

    public PlayerView(Context context) { this(context, null); }

    public PlayerView(Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }

    public PlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        // Unlike media3, whose content frame also holds a shutter view covering the surface until
        // the first frame, this stub adds only the surface view.
        contentFrame = new AspectRatioFrameLayout(context);
        contentFrame.setId(R.id.exo_content_frame);
        surfaceView = new SurfaceView(context);
        contentFrame.addView(surfaceView, new LayoutParams(-1, -1));
        addView(contentFrame, new LayoutParams(-1, -1, Gravity.CENTER));
        subtitleView = new SubtitleView(context);
        subtitleView.setId(R.id.exo_subtitles);
        addView(subtitleView, new LayoutParams(-1, -1));
        buffering = new ProgressBar(context);
        buffering.setId(R.id.exo_buffering);
        buffering.setVisibility(GONE);
        addView(buffering, new LayoutParams(-2, -2, Gravity.CENTER));
        controller = new PlayerControlView(context);
        controller.setShowTimeoutMs(controllerShowTimeoutMs);
        controller.visibilityListener = visibility -> {
            if (controllerVisibilityListener != null) controllerVisibilityListener.onVisibilityChanged(visibility);
        };
        addView(controller, new LayoutParams(-1, -1));
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Media3 throws unless this is called on the main thread with a player whose application
     * looper is the main looper; this stub checks neither the thread nor the looper.
     */
    public void setPlayer(@Nullable Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.removeListener(listener);
        this.player = player;
        if (player != null) player.addListener(listener);
        controller.setPlayer(player);
        subtitleView.setCues(null);
        updateBuffering();
        if (player != null) maybeShowController(false); else hideController();
    }

    @Nullable public Player getPlayer() { return player; }

    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; updateBuffering(); }
    public void setShowNextButton(boolean show) { controller.setShowNextButton(show); }
    public void setShowPreviousButton(boolean show) { controller.setShowPreviousButton(show); }
    public void setShowFastForwardButton(boolean show) { controller.setShowFastForwardButton(show); }
    public void setShowRewindButton(boolean show) { controller.setShowRewindButton(show); }
    public void setShowSubtitleButton(boolean show) { controller.setShowSubtitleButton(show); }

    public int getControllerShowTimeoutMs() { return controllerShowTimeoutMs; }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
        if (controller.isFullyVisible()) showController();
    }

    public void setControllerVisibilityListener(@Nullable ControllerVisibilityListener listener) {
        controllerVisibilityListener = listener;
    }

    public void showController() { showController(shouldShowControllerIndefinitely()); }

    public void hideController() { controller.hide(); }

    public boolean isControllerFullyVisible() { return controller.isFullyVisible(); }

    @Nullable public View getVideoSurfaceView() { return surfaceView; }

    @Nullable public SubtitleView getSubtitleView() { return subtitleView; }

    public void setResizeMode(int resizeMode) { contentFrame.setResizeMode(resizeMode); }

    /** Called with the video's aspect ratio; the stand-in player reports none, so only subclasses call it. */
    protected void onContentAspectRatioChanged(@Nullable AspectRatioFrameLayout contentFrame, float aspectRatio) {
        if (contentFrame != null) contentFrame.setAspectRatio(aspectRatio);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean dpad = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT
            || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_DPAD_UP_LEFT
            || key == KeyEvent.KEYCODE_DPAD_UP_RIGHT || key == KeyEvent.KEYCODE_DPAD_DOWN_LEFT || key == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT;
        if (dpad && player != null && !controller.isFullyVisible()) {
            maybeShowController(true);
            return true;
        }
        if ((player != null && controller.dispatchMediaKeyEvent(event)) || super.dispatchKeyEvent(event)) {
            maybeShowController(true);
            return true;
        }
        if (dpad && player != null) maybeShowController(true);
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (player == null || event.getActionMasked() != MotionEvent.ACTION_UP) return player != null;
        if (controller.isFullyVisible()) hideController(); else maybeShowController(true);
        return performClick();
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    private void maybeShowController(boolean forced) {
        if (player == null) return;
        boolean wasIndefinite = controller.isFullyVisible() && controller.getShowTimeoutMs() <= 0;
        boolean indefinite = shouldShowControllerIndefinitely();
        if (forced || wasIndefinite || indefinite) showController(indefinite);
    }

    private boolean shouldShowControllerIndefinitely() {
        if (player == null) return true;
        int state = player.getPlaybackState();
        return controllerShowTimeoutMs <= 0 || state == Player.STATE_IDLE || state == Player.STATE_ENDED || !player.getPlayWhenReady();
    }

    private void showController(boolean indefinitely) {
        controller.setShowTimeoutMs(indefinitely ? 0 : controllerShowTimeoutMs);
        controller.show();
    }

    private void updateBuffering() {
        boolean show = player != null && player.getPlaybackState() == Player.STATE_BUFFERING
            && (showBuffering == SHOW_BUFFERING_ALWAYS || (showBuffering == SHOW_BUFFERING_WHEN_PLAYING && player.getPlayWhenReady()));
        buffering.setVisibility(show ? VISIBLE : GONE);
    }
}
