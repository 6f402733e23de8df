/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): shows the text of the current
 * cues, centred near the bottom in white with a shadow, sized to 5.33% of the view's height as
 * media3's default. Bitmap cues and cue positions are not drawn.
 */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.media3.common.text.Cue;
import java.util.List;

public final class SubtitleView extends FrameLayout {
    private final TextView text;

    public SubtitleView(Context context) { this(context, null); }

    public SubtitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setShadowLayer(4f, 0f, 2f, Color.BLACK);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setCues(@Nullable List<Cue> cues) {
        SpannableStringBuilder shown = new SpannableStringBuilder();
        if (cues != null) for (Cue cue : cues) {
            if (cue.text == null || cue.text.length() == 0) continue;
            if (shown.length() > 0) shown.append('\n');
            shown.append(cue.text);
        }
        text.setText(shown);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, height * 0.0533f));
        int margin = (int) (height * 0.08f);
        text.setPadding(margin, 0, margin, margin);
    }
}
