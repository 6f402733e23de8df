/* Stand-in for androidx.media3 (no registry reachable here serves it): a byte span of a URI to open. */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET); }

    public DataSpec(Uri uri, long position, long length) {
        if (position < 0 || (length < 0 && length != C.LENGTH_UNSET)) throw new IllegalArgumentException("Bad span");
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
