/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a real HTTP(S) data source on
 * HttpURLConnection. It sends the user agent and a Range header for partial spans, follows up to 20
 * redirects (a change between http and https only when allowed), turns a non-2xx answer into
 * InvalidResponseCodeException and connection failures into HttpDataSourceException with media3's
 * error codes, and never reads past the span.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8_000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8_000;

    public static final class Factory implements HttpDataSource.Factory {
        @Nullable private String userAgent;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS, readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private boolean allowCrossProtocolRedirects;

        public Factory setUserAgent(@Nullable String value) { userAgent = value; return this; }
        public Factory setConnectTimeoutMs(int value) { connectTimeoutMs = value; return this; }
        public Factory setReadTimeoutMs(int value) { readTimeoutMs = value; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean value) { allowCrossProtocolRedirects = value; return this; }

        @Override public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects);
        }
    }

    @Nullable private final String userAgent;
    private final int connectTimeoutMs, readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    @Nullable private HttpURLConnection connection;
    @Nullable private InputStream input;
    @Nullable private DataSpec spec;
    private long left;

    private DefaultHttpDataSource(@Nullable String userAgent, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        spec = dataSpec;
        HttpURLConnection http;
        try {
            http = connect(dataSpec);
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        connection = http;
        int code = http.getResponseCode();
        // Every status outside 200 to 299 fails here, 416 included; media3 instead treats a 416
        // whose Content-Range size equals the requested position as an open at the end of the
        // resource, returning the span's length or 0.
        if (code < 200 || code > 299) {
            java.util.Map<String, java.util.List<String>> headers = http.getHeaderFields();
            String message = http.getResponseMessage();
            closeConnection();
            throw new InvalidResponseCodeException(code, message, headers, dataSpec);
        }
        try {
            input = http.getInputStream();
            // A server that ignores the Range header sends the whole resource: skip to the position.
            long skip = code == 200 ? dataSpec.position : 0;
            for (long skipped; skip > 0; skip -= skipped)
                if ((skipped = input.skip(skip)) <= 0) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
            long contentLength = http.getContentLengthLong();
            long available = contentLength < 0 ? C.LENGTH_UNSET : code == 200 ? contentLength - dataSpec.position : contentLength;
            left = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : available;
            return left;
        } catch (DataSourceException e) {
            closeConnection();
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
    }

    private HttpURLConnection connect(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; redirects <= 20; redirects++) {
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(connectTimeoutMs);
            http.setReadTimeout(readTimeoutMs);
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            if (userAgent != null) http.setRequestProperty("User-Agent", userAgent);
            http.setRequestProperty("Accept-Encoding", "identity");
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET)
                http.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
            int code = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (code < 300 || code > 308 || code == 304 || code == 305 || location == null) return http;
            http.disconnect();
            URL next = new URL(url, location);
            if (!next.getProtocol().equals("http") && !next.getProtocol().equals("https"))
                throw new HttpDataSourceException("Unsupported protocol redirect: " + next.getProtocol(), null, dataSpec,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN);
            if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol()))
                throw new HttpDataSourceException("Disallowed cross-protocol redirect (" + url.getProtocol() + " to " + next.getProtocol() + ")",
                    null, dataSpec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN);
            url = next;
        }
        throw new HttpDataSourceException("Too many redirects", null, dataSpec,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN);
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (left == 0 || input == null) return C.RESULT_END_OF_INPUT;
        try {
            int count = input.read(buffer, offset, left == C.LENGTH_UNSET ? length : (int) Math.min(length, left));
            if (count < 0) return C.RESULT_END_OF_INPUT;
            if (left != C.LENGTH_UNSET) left -= count;
            return count;
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, spec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Nullable @Override public Uri getUri() {
        HttpURLConnection http = connection;
        return http != null ? Uri.parse(http.getURL().toString()) : spec != null ? spec.uri : null;
    }

    /**
     * Errors from closing the response stream are swallowed by closeConnection here, whereas
     * media3's close() rethrows them as an HttpDataSourceException of type TYPE_CLOSE.
     */
    @Override public void close() { closeConnection(); spec = null; }

    private void closeConnection() {
        InputStream stream = input;
        input = null;
        if (stream != null) try { stream.close(); } catch (IOException ignored) { }
        if (connection != null) connection.disconnect();
        connection = null;
    }
}
