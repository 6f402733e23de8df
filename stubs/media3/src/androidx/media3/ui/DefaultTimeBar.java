/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a plain drawn time bar with
 * played, buffered and unplayed segments and a scrubber. Touch drags and D-pad left/right (a key
 * increment, or a twentieth of the duration) scrub it and report to the scrub listeners.
 */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import androidx.annotation.Nullable;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultTimeBar extends View implements TimeBar {
    /**
     * A list, so a listener added twice is told of each event twice, unlike media3, which keeps
     * its scrub listeners in a set.
     */
    private final CopyOnWriteArrayList<OnScrubListener> listeners = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopScrubbing = () -> stopScrubbing(false);
    private final float density;
    private int playedColor = 0xFFFFFFFF, bufferedColor = 0xCCFFFFFF, unplayedColor = 0x33FFFFFF, scrubberColor = 0xFFFFFFFF;
    private long duration, position, bufferedPosition, keyTimeIncrement;
    private long scrubPosition;
    private boolean scrubbing;

    public DefaultTimeBar(Context context) { this(context, null); }

    public DefaultTimeBar(Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }

    /**
     * The attributes go only to View, so bar height, colours and scrubber sizes from XML are
     * ignored, unlike media3, which reads them; only the setters change the colours.
     */
    public DefaultTimeBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    public void setPlayedColor(int color) { playedColor = color; invalidate(); }
    public void setBufferedColor(int color) { bufferedColor = color; invalidate(); }
    public void setUnplayedColor(int color) { unplayedColor = color; invalidate(); }
    public void setScrubberColor(int color) { scrubberColor = color; invalidate(); }

    @Override public void addListener(OnScrubListener listener) { listeners.add(listener); }
    @Override public void removeListener(OnScrubListener listener) { listeners.remove(listener); }
    @Override public void setKeyTimeIncrement(long time) { keyTimeIncrement = time; }
    @Override public void setDuration(long duration) { this.duration = duration; if (scrubbing && duration <= 0) stopScrubbing(true); invalidate(); }
    @Override public void setPosition(long position) { this.position = position; invalidate(); }
    @Override public void setBufferedPosition(long bufferedPosition) { this.bufferedPosition = bufferedPosition; invalidate(); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (26 * density);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) height = MeasureSpec.getSize(heightMeasureSpec);
        else if (mode == MeasureSpec.AT_MOST) height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + 6 * density, right = getWidth() - getPaddingRight() - 6 * density;
        float center = getHeight() / 2f, half = 2 * density;
        bar(canvas, left, right, center, half, unplayedColor);
        if (duration <= 0 || right <= left) return;
        bar(canvas, left, x(bufferedPosition, left, right), center, half, bufferedColor);
        float played = x(scrubbing ? scrubPosition : position, left, right);
        bar(canvas, left, played, center, half, playedColor);
        paint.setColor(scrubberColor);
        // The scrubber is drawn at a 6 dp radius even while the bar is disabled, unlike media3,
        // whose default disabled scrubber size is zero.
        canvas.drawCircle(played, center, (scrubbing || isFocused() ? 8 : 6) * density, paint);
    }

    private float x(long time, float left, float right) { return left + (right - left) * Math.max(0f, Math.min(1f, (float) time / duration)); }

    private void bar(Canvas canvas, float left, float right, float center, float half, int color) {
        if (right <= left) return;
        paint.setColor(color);
        canvas.drawRect(left, center - half, right, center + half, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || duration <= 0) return false;
        float left = getPaddingLeft() + 6 * density, right = getWidth() - getPaddingRight() - 6 * density;
        long time = right <= left ? 0 : (long) (duration * Math.max(0f, Math.min(1f, (event.getX() - left) / (right - left))));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: startScrubbing(time); return true;
            case MotionEvent.ACTION_MOVE: if (scrubbing) moveScrubbing(time); return scrubbing;
            case MotionEvent.ACTION_UP: if (scrubbing) { moveScrubbing(time); stopScrubbing(false); } return true;
            case MotionEvent.ACTION_CANCEL: if (scrubbing) stopScrubbing(true); return true;
            default: return false;
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled() && duration > 0) {
            long step = keyTimeIncrement > 0 ? keyTimeIncrement : Math.max(1, duration / 20);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                long from = scrubbing ? scrubPosition : position;
                long to = Math.max(0, Math.min(duration, from + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -step : step)));
                if (!scrubbing) startScrubbing(to); else moveScrubbing(to);
                handler.removeCallbacks(stopScrubbing);
                handler.postDelayed(stopScrubbing, 1000);
                return true;
            }
            if (scrubbing && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) { stopScrubbing(false); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onDetachedFromWindow() {
        if (scrubbing) stopScrubbing(true);
        super.onDetachedFromWindow();
    }

    private void startScrubbing(long time) {
        scrubbing = true;
        scrubPosition = time;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        for (OnScrubListener listener : listeners) listener.onScrubStart(this, time);
        invalidate();
    }

    private void moveScrubbing(long time) {
        scrubPosition = time;
        for (OnScrubListener listener : listeners) listener.onScrubMove(this, time);
        invalidate();
    }

    private void stopScrubbing(boolean canceled) {
        if (!scrubbing) return;
        handler.removeCallbacks(stopScrubbing);
        scrubbing = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        for (OnScrubListener listener : listeners) listener.onScrubStop(this, scrubPosition, canceled);
        invalidate();
    }
}
