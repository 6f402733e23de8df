/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the player's error, with the
 * source/renderer type and the renderer format (always null here: nothing is decoded).
 */
package androidx.media3.exoplayer;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

public final class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;

    public final int type;
    @Nullable public final Format rendererFormat;

    public ExoPlaybackException(@Nullable String message, @Nullable Throwable cause, int errorCode, int type, @Nullable Format rendererFormat) {
        super(message, cause, errorCode);
        this.type = type;
        this.rendererFormat = rendererFormat;
    }

    public static ExoPlaybackException createForSource(Throwable cause, int errorCode) {
        return new ExoPlaybackException("Source error", cause, errorCode, TYPE_SOURCE, null);
    }
}
