/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): plain playback controls built
 * in code: a bottom bar with the time bar (exo_progress), previous/rewind/play-pause/fast-forward/next
 * buttons, the time row exo_time (a LinearLayout of exo_position, a separator and exo_duration) and
 * the subtitle button exo_subtitle (shown only after setShowSubtitleButton(true)). The buttons and
 * time bar act on the player; position and duration refresh every half second while shown. show()
 * and hide() switch between VISIBLE and GONE, with auto-hide after the show timeout.
 */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import java.util.Locale;

public class PlayerControlView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideAction = this::hide;
    private final Runnable updateProgress = this::updateProgress;
    private final ImageButton previous, rewind, playPause, fastForward, next;
    private final TextView position, duration, subtitle;
    private final DefaultTimeBar timeBar;
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onEvents(Player player, Player.Events events) { updateAll(); }
    };
    @Nullable private Player player;
    @Nullable PlayerView.ControllerVisibilityListener visibilityListener;
    private int showTimeoutMs = 5_000;
    private boolean scrubbing;

    public PlayerControlView(Context context) { this(context, null, 0); }

    public PlayerControlView(Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }

    /**
     * XML attributes such as the show timeout are ignored here; only the setters change them,
     * unlike media3, which reads them from the layout.
     */
    public PlayerControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setId(R.id.exo_controller);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(context);
        bar.setId(R.id.exo_bottom_bar);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(0x99000000);
        timeBar = new DefaultTimeBar(context);
        timeBar.setId(R.id.exo_progress);
        bar.addView(timeBar, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Previous and next get no click listener, so tapping them does nothing, unlike media3,
        // which seeks to the previous or next item.
        previous = button(row, R.id.exo_prev, android.R.drawable.ic_media_previous, "Previous");
        rewind = button(row, R.id.exo_rew, android.R.drawable.ic_media_rew, "Rewind");
        playPause = button(row, R.id.exo_play_pause, android.R.drawable.ic_media_play, "Play");
        fastForward = button(row, R.id.exo_ffwd, android.R.drawable.ic_media_ff, "Fast forward");
        next = button(row, R.id.exo_next, android.R.drawable.ic_media_next, "Next");
        LinearLayout time = new LinearLayout(context);
        time.setId(R.id.exo_time);
        time.setGravity(Gravity.CENTER_VERTICAL);
        position = text(time, R.id.exo_position, "00:00");
        text(time, View.NO_ID, " / ");
        duration = text(time, R.id.exo_duration, "00:00");
        time.setPadding((int) (12 * density), 0, 0, 0);
        row.addView(time, new LinearLayout.LayoutParams(0, -2, 1f));
        // The subtitle button gets no click action here, unlike media3, which opens a text track
        // selection from it.
        subtitle = text(row, R.id.exo_subtitle, "CC");
        subtitle.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
        subtitle.setFocusable(true);
        subtitle.setClickable(true);
        subtitle.setVisibility(GONE);
        bar.addView(row, new LinearLayout.LayoutParams(-1, -2));
        addView(bar, new LayoutParams(-1, -2, Gravity.BOTTOM));
        playPause.setOnClickListener(v -> togglePlayPause());
        rewind.setOnClickListener(v -> { if (player != null) player.seekBack(); });
        fastForward.setOnClickListener(v -> { if (player != null) player.seekForward(); });
        // Both start hidden, unlike media3, which shows previous and next by default.
        previous.setVisibility(GONE);
        next.setVisibility(GONE);
        timeBar.addListener(new TimeBar.OnScrubListener() {
            @Override public void onScrubStart(TimeBar bar, long at) { scrubbing = true; position.setText(format(at)); }
            @Override public void onScrubMove(TimeBar bar, long at) { position.setText(format(at)); }
            @Override public void onScrubStop(TimeBar bar, long at, boolean canceled) {
                scrubbing = false;
                if (!canceled && player != null && player.isCurrentMediaItemSeekable()) player.seekTo(at);
                updateProgress();
            }
        });
        setVisibility(GONE);
    }

    private ImageButton button(LinearLayout row, int id, int icon, String description) {
        ImageButton button = new ImageButton(getContext());
        button.setId(id);
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        row.addView(button);
        return button;
    }

    private TextView text(LinearLayout row, int id, String value) {
        TextView text = new TextView(getContext());
        text.setId(id);
        text.setText(value);
        text.setTextColor(Color.WHITE);
        row.addView(text);
        return text;
    }

    public void setPlayer(@Nullable Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.removeListener(listener);
        this.player = player;
        if (player != null) player.addListener(listener);
        updateAll();
    }

    /** The stand-in shows and hides without animation, so there is nothing to switch. */
    public void setAnimationEnabled(boolean animationEnabled) {}
    public void setShowTimeoutMs(int showTimeoutMs) { this.showTimeoutMs = showTimeoutMs; if (isFullyVisible()) hideAfterTimeout(); }
    public int getShowTimeoutMs() { return showTimeoutMs; }
    public void setShowPreviousButton(boolean show) { previous.setVisibility(show ? VISIBLE : GONE); }
    public void setShowNextButton(boolean show) { next.setVisibility(show ? VISIBLE : GONE); }
    public void setShowRewindButton(boolean show) { rewind.setVisibility(show ? VISIBLE : GONE); }
    public void setShowFastForwardButton(boolean show) { fastForward.setVisibility(show ? VISIBLE : GONE); }
    public void setShowSubtitleButton(boolean show) { subtitle.setVisibility(show ? VISIBLE : GONE); }

    public boolean isFullyVisible() { return getVisibility() == VISIBLE; }

    public void show() {
        if (!isFullyVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) visibilityListener.onVisibilityChanged(VISIBLE);
            updateAll();
            playPause.requestFocus();
        }
        hideAfterTimeout();
    }

    public void hide() {
        handler.removeCallbacks(hideAction);
        handler.removeCallbacks(updateProgress);
        if (isFullyVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) visibilityListener.onVisibilityChanged(GONE);
        }
    }

    private void hideAfterTimeout() {
        handler.removeCallbacks(hideAction);
        if (showTimeoutMs > 0 && isFullyVisible()) handler.postDelayed(hideAction, showTimeoutMs);
    }

    /** Acts on a media key as media3 does; true when the key is one of them. */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Media next and previous keys are not in this set, so they return false and pass on,
        // unlike media3, which handles them too.
        boolean media = key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_HEADSETHOOK || key == KeyEvent.KEYCODE_MEDIA_PLAY
            || key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND;
        if (player == null || !media) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { if (player.getPlaybackState() != Player.STATE_ENDED) player.seekForward(); }
            else if (key == KeyEvent.KEYCODE_MEDIA_REWIND) player.seekBack();
            else if (event.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY) play();
                else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) player.pause();
                else togglePlayPause();
            }
        }
        return true;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (isFullyVisible()) hideAfterTimeout();
        return dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    private boolean showPlay() {
        return player == null || player.getPlaybackState() == Player.STATE_IDLE || player.getPlaybackState() == Player.STATE_ENDED
            || !player.getPlayWhenReady();
    }

    private void togglePlayPause() {
        if (player == null) return;
        if (showPlay()) play(); else player.pause();
    }

    private void play() {
        if (player == null) return;
        if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
        else if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
        player.play();
    }

    private void updateAll() {
        boolean play = showPlay();
        playPause.setImageResource(play ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        playPause.setContentDescription(play ? "Play" : "Pause");
        boolean seekable = player != null && player.isCurrentMediaItemSeekable();
        timeBar.setEnabled(seekable);
        rewind.setEnabled(seekable);
        fastForward.setEnabled(seekable);
        updateProgress();
    }

    private void updateProgress() {
        handler.removeCallbacks(updateProgress);
        if (!isFullyVisible() || player == null) return;
        long length = player.getDuration();
        timeBar.setDuration(length == C.TIME_UNSET ? 0 : length);
        timeBar.setPosition(player.getCurrentPosition());
        timeBar.setBufferedPosition(player.getBufferedPosition());
        if (!scrubbing) position.setText(format(player.getCurrentPosition()));
        duration.setText(length == C.TIME_UNSET ? "--:--" : format(length));
        // Refreshes on a fixed half-second, unlike media3, which times its updates to the time
        // bar's width and the next whole second.
        if (player.isPlaying() || player.getPlaybackState() == Player.STATE_BUFFERING) handler.postDelayed(updateProgress, 500);
    }

    private static String format(long ms) {
        // Negative times show as zero here, while media3 formats them with a leading minus sign.
        long seconds = Math.max(0, ms) / 1000;
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override public void onDetachedFromWindow() {
        handler.removeCallbacks(hideAction);
        handler.removeCallbacks(updateProgress);
        super.onDetachedFromWindow();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isFullyVisible()) { hideAfterTimeout(); updateProgress(); }
    }
}
