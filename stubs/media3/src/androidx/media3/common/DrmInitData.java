/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the DRM scheme data the HLS
 * parser finds in Widevine or PlayReady keys; the app only tests it for presence.
 */
package androidx.media3.common;

import androidx.annotation.Nullable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class DrmInitData {
    @Nullable public final String schemeType;
    public final List<SchemeData> schemeDatas;

    public DrmInitData(@Nullable String schemeType, SchemeData... schemeDatas) {
        this.schemeType = schemeType;
        this.schemeDatas = Collections.unmodifiableList(Arrays.asList(schemeDatas.clone()));
    }

    public static final class SchemeData {
        public final UUID uuid;
        public final String mimeType;
        @Nullable public final byte[] data;

        public SchemeData(UUID uuid, String mimeType, @Nullable byte[] data) {
            this.uuid = uuid; this.mimeType = mimeType; this.data = data;
        }
    }
}
