/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a MediaItem is the URI and the
 * optional MIME type the app sets; the builder changes itself, so an ignored setter result still counts.
 */
package androidx.media3.common;

import android.net.Uri;
import androidx.annotation.Nullable;

public final class MediaItem {
    @Nullable public final LocalConfiguration localConfiguration;

    private MediaItem(@Nullable LocalConfiguration localConfiguration) { this.localConfiguration = localConfiguration; }

    public static final class LocalConfiguration {
        public final Uri uri;
        @Nullable public final String mimeType;

        LocalConfiguration(Uri uri, @Nullable String mimeType) { this.uri = uri; this.mimeType = mimeType; }
    }

    public static final class Builder {
        @Nullable private String mimeType;
        @Nullable private Uri uri;

        public Builder setUri(@Nullable String value) { uri = value == null ? null : Uri.parse(value); return this; }
        public Builder setMimeType(@Nullable String value) { mimeType = value; return this; }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType));
        }
    }
}
