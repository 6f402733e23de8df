/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): keeps the decoder settings the
 * app makes (fallback, codec selector). The stand-in player decodes nothing, so none are consulted.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public class DefaultRenderersFactory implements RenderersFactory {
    private boolean enableDecoderFallback;
    private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        this.enableDecoderFallback = enableDecoderFallback;
        return this;
    }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
        this.mediaCodecSelector = mediaCodecSelector;
        return this;
    }
}
