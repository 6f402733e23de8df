/* Stand-in for androidx.media3 (no registry reachable here serves it): one decoder as the platform lists it. */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import androidx.annotation.Nullable;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final String codecMimeType;
    @Nullable public final CodecCapabilities capabilities;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;
    public final boolean vendor;
    public final boolean secure;

    private MediaCodecInfo(String name, String mimeType, String codecMimeType, @Nullable CodecCapabilities capabilities,
                           boolean hardwareAccelerated, boolean softwareOnly, boolean vendor, boolean secure) {
        this.name = name; this.mimeType = mimeType; this.codecMimeType = codecMimeType; this.capabilities = capabilities;
        this.hardwareAccelerated = hardwareAccelerated; this.softwareOnly = softwareOnly; this.vendor = vendor; this.secure = secure;
    }

    /**
     * forceDisableAdaptive is ignored here because this stub keeps no adaptive flag; media3 uses
     * it when computing MediaCodecInfo.adaptive.
     */
    public static MediaCodecInfo newInstance(String name, String mimeType, String codecMimeType, @Nullable CodecCapabilities capabilities,
                                             boolean hardwareAccelerated, boolean softwareOnly, boolean vendor,
                                             boolean forceDisableAdaptive, boolean forceSecure) {
        boolean secure = forceSecure || capabilities != null
            && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback);
        return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, hardwareAccelerated, softwareOnly, vendor, secure);
    }

    @Override public String toString() { return name; }
}
