/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): one caption, text or bitmap,
 * with media3's layout fields and their unset defaults (DIMEN_UNSET, TYPE_UNSET), and a builder that
 * copies every field.
 */
package androidx.media3.common.text;

import android.graphics.Bitmap;
import android.text.Layout;
import androidx.annotation.Nullable;

/**
 * One caption with media3's constants and defaults, but without its window color, multi-row
 * alignment, vertical type and shear fields and their setters.
 */
public final class Cue {
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;
    public static final int ANCHOR_TYPE_START = 0;
    public static final int ANCHOR_TYPE_MIDDLE = 1;
    public static final int ANCHOR_TYPE_END = 2;
    public static final int LINE_TYPE_FRACTION = 0;
    public static final int LINE_TYPE_NUMBER = 1;
    public static final int TEXT_SIZE_TYPE_FRACTIONAL = 0;
    public static final int TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING = 1;
    public static final int TEXT_SIZE_TYPE_ABSOLUTE = 2;

    @Nullable public final CharSequence text;
    @Nullable public final Layout.Alignment textAlignment;
    @Nullable public final Bitmap bitmap;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    public final float size;
    public final float bitmapHeight;
    public final int textSizeType;
    public final float textSize;

    /**
     * No check here that exactly one of text and bitmap is set, where media3's Cue throws on
     * neither or both. The text is also kept as given rather than copied to a String or
     * SpannedString.
     */
    private Cue(Builder b) {
        text = b.text; textAlignment = b.textAlignment; bitmap = b.bitmap; line = b.line; lineType = b.lineType;
        lineAnchor = b.lineAnchor; position = b.position; positionAnchor = b.positionAnchor; size = b.size;
        bitmapHeight = b.bitmapHeight; textSizeType = b.textSizeType; textSize = b.textSize;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        @Nullable private CharSequence text;
        @Nullable private Layout.Alignment textAlignment;
        @Nullable private Bitmap bitmap;
        private float line = DIMEN_UNSET, position = DIMEN_UNSET, size = DIMEN_UNSET, bitmapHeight = DIMEN_UNSET, textSize = DIMEN_UNSET;
        private int lineType = TYPE_UNSET, lineAnchor = TYPE_UNSET, positionAnchor = TYPE_UNSET, textSizeType = TYPE_UNSET;

        public Builder() {}

        private Builder(Cue cue) {
            text = cue.text; textAlignment = cue.textAlignment; bitmap = cue.bitmap; line = cue.line; lineType = cue.lineType;
            lineAnchor = cue.lineAnchor; position = cue.position; positionAnchor = cue.positionAnchor; size = cue.size;
            bitmapHeight = cue.bitmapHeight; textSizeType = cue.textSizeType; textSize = cue.textSize;
        }

        public Builder setText(@Nullable CharSequence value) { text = value; return this; }
        public Builder setTextAlignment(@Nullable Layout.Alignment value) { textAlignment = value; return this; }
        public Builder setBitmap(@Nullable Bitmap value) { bitmap = value; return this; }
        public Builder setLine(float value, int type) { line = value; lineType = type; return this; }
        public Builder setLineAnchor(int value) { lineAnchor = value; return this; }
        public Builder setPosition(float value) { position = value; return this; }
        public Builder setPositionAnchor(int value) { positionAnchor = value; return this; }
        public Builder setSize(float value) { size = value; return this; }
        public Builder setBitmapHeight(float value) { bitmapHeight = value; return this; }
        public Builder setTextSize(float value, int type) { textSize = value; textSizeType = type; return this; }
        public Cue build() { return new Cue(this); }
    }
}
