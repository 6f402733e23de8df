/* Stand-in for androidx.media3 (no registry reachable here serves it): HTTP data source types and their errors. */
package androidx.media3.datasource;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        @Override HttpDataSource createDataSource();
    }

    class HttpDataSourceException extends DataSourceException {
        public static final int TYPE_OPEN = 1;
        /**
         * Only the open and read types exist here; media3 also defines TYPE_CLOSE (3) for failures
         * in close().
         */
        public static final int TYPE_READ = 2;

        public final DataSpec dataSpec;
        public final int type;

        public HttpDataSourceException(@Nullable String message, @Nullable IOException cause, DataSpec dataSpec, int errorCode, int type) {
            super(message, cause, errorCode);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        /** TIMEOUT for a timed-out socket, CLEARTEXT_NOT_PERMITTED for a refused plain request, else CONNECTION_FAILED on open. */
        public static HttpDataSourceException createForIOException(IOException cause, DataSpec dataSpec, int type) {
            String message = cause.getMessage();
            int code = cause instanceof java.net.SocketTimeoutException ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                : message != null && message.toLowerCase(java.util.Locale.ROOT).contains("cleartext") ? PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED
                : type == TYPE_OPEN ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED : PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
            return new HttpDataSourceException(message, cause, dataSpec, code, type);
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        @Nullable public final String responseMessage;
        /**
         * media3's version also holds the error response body as a byte array; this one keeps no
         * body.
         */
        public final Map<String, List<String>> headerFields;

        public InvalidResponseCodeException(int responseCode, @Nullable String responseMessage, Map<String, List<String>> headerFields, DataSpec dataSpec) {
            super("Response code: " + responseCode, null, dataSpec, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, TYPE_OPEN);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headerFields = headerFields == null ? Collections.emptyMap() : headerFields;
        }
    }
}
