/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): lists the platform's decoders
 * for a MIME type for real, from android.media.MediaCodecList, in the platform's order.
 */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) { super("Failed to query underlying media codecs", cause); }
    }

    /**
     * Each call queries MediaCodecList again and builds a new list; media3 caches decoder lists
     * per MIME type and flag combination.
     */
    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling) throws DecoderQueryException {
        List<MediaCodecInfo> result = new ArrayList<>();
        try {
            for (android.media.MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (codec.isEncoder()) continue;
                for (String type : codec.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) continue;
                    android.media.MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(type);
                    boolean secureCodec = capabilities.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
                    boolean tunneled = capabilities.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
                    if ((secure && !secureCodec) || (tunneling && !tunneled)) continue;
                    // Before API 29 the platform does not say; platform-supplied software codecs carry these prefixes.
                    String name = codec.getName().toLowerCase(java.util.Locale.ROOT);
                    boolean platform = name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.startsWith("c2.google.");
                    boolean modern = android.os.Build.VERSION.SDK_INT >= 29;
                    boolean softwareOnly = modern ? codec.isSoftwareOnly() : platform;
                    result.add(MediaCodecInfo.newInstance(codec.getName(), mimeType, type, capabilities,
                        modern ? codec.isHardwareAccelerated() : !softwareOnly, softwareOnly, modern ? codec.isVendor() : !platform, false, secure));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return result;
    }

    private MediaCodecUtil() {}
}
