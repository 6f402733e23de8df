/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a FrameLayout that measures
 * itself to a content aspect ratio by resize mode (fit, fixed width/height, fill, zoom), for real.
 */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.annotation.Nullable;

public final class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    private float aspectRatio;
    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context) { this(context, null); }

    /**
     * The attributes go only to FrameLayout, so the resize_mode XML attribute is not read and the
     * mode stays fit until setResizeMode is called, unlike media3, which takes it from the
     * attributes.
     */
    public AspectRatioFrameLayout(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    public void setAspectRatio(float widthHeightRatio) {
        if (aspectRatio != widthHeightRatio) { aspectRatio = widthHeightRatio; requestLayout(); }
    }

    public void setResizeMode(int mode) {
        if (resizeMode != mode) { resizeMode = mode; requestLayout(); }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        if (resizeMode == RESIZE_MODE_FILL || aspectRatio <= 0 || width <= 0 || height <= 0) return;
        float difference = aspectRatio / ((float) width / height) - 1;
        if (Math.abs(difference) <= 0.01f) return;
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH: height = (int) (width / aspectRatio); break;
            case RESIZE_MODE_FIXED_HEIGHT: width = (int) (height * aspectRatio); break;
            case RESIZE_MODE_ZOOM: if (difference > 0) width = (int) (height * aspectRatio); else height = (int) (width / aspectRatio); break;
            default: if (difference > 0) height = (int) (width / aspectRatio); else width = (int) (height * aspectRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
