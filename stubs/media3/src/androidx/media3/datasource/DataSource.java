/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the data source contract the
 * app's own sources implement and the stand-in player reads media through.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.annotation.Nullable;
import java.io.IOException;

public interface DataSource {
    /** Opens the span of spec and returns its length, or C.LENGTH_UNSET when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes, or returns C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    @Nullable Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
