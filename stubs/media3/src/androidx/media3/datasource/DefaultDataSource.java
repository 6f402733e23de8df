/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): opens file:// (and plain path),
 * asset:/// and content:// URIs itself, for real, and hands every other scheme to the upstream
 * factory's source (the app's checked HTTP chain).
 */
package androidx.media3.datasource;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    /**
     * This factory takes no transfer listener, unlike media3's, and the source it makes has no
     * addTransferListener, so no bytes are metered.
     */
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory upstream;

        public Factory(Context context) { this(context, new DefaultHttpDataSource.Factory()); }

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.upstream = upstreamFactory;
        }

        @Override public DefaultDataSource createDataSource() { return new DefaultDataSource(context, upstream.createDataSource()); }
    }

    private final Context context;
    private final DataSource upstream;
    @Nullable private DataSource active;
    @Nullable private InputStream input;
    @Nullable private Uri uri;
    private long left;

    private DefaultDataSource(Context context, DataSource upstream) { this.context = context; this.upstream = upstream; }

    @Override public long open(DataSpec spec) throws IOException {
        String scheme = spec.uri.getScheme();
        // Any scheme other than file, asset and content goes upstream here. A missing scheme
        // counts as a file path. This includes data:, rawresource:, android.resource: and udp:,
        // which media3's DefaultDataSource opens with its own dedicated sources instead of the
        // upstream factory.
        if (scheme != null && !scheme.equals("file") && !scheme.equals("asset") && !scheme.equals("content")) {
            active = upstream;
            return upstream.open(spec);
        }
        uri = spec.uri;
        long size;
        try {
            if ("content".equals(scheme)) {
                AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(spec.uri, "r");
                if (descriptor == null) throw new FileNotFoundException("No content at " + spec.uri);
                input = descriptor.createInputStream();
                size = descriptor.getLength();
            } else if ("asset".equals(scheme) || String.valueOf(spec.uri.getPath()).startsWith("/android_asset/")) {
                String path = String.valueOf(spec.uri.getPath()).replaceFirst("^/(android_asset/)?", "");
                input = context.getAssets().open(path);
                size = C.LENGTH_UNSET;
            } else {
                FileInputStream file = new FileInputStream(String.valueOf(spec.uri.getPath()));
                input = file;
                size = file.getChannel().size();
            }
        } catch (FileNotFoundException e) {
            throw new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        } catch (SecurityException e) {
            throw new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
        }
        if (size != C.LENGTH_UNSET && spec.position > size)
            throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
        for (long skip = spec.position, skipped; skip > 0; skip -= skipped)
            if ((skipped = input.skip(skip)) <= 0) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
        left = spec.length != C.LENGTH_UNSET ? spec.length : size == C.LENGTH_UNSET ? C.LENGTH_UNSET : size - spec.position;
        return left;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (active != null) return active.read(buffer, offset, length);
        if (length == 0) return 0;
        if (left == 0 || input == null) return C.RESULT_END_OF_INPUT;
        int count = input.read(buffer, offset, left == C.LENGTH_UNSET ? length : (int) Math.min(length, left));
        if (count < 0) return C.RESULT_END_OF_INPUT;
        if (left != C.LENGTH_UNSET) left -= count;
        return count;
    }

    @Nullable @Override public Uri getUri() { return active != null ? active.getUri() : uri; }

    @Override public void close() throws IOException {
        DataSource source = active;
        InputStream stream = input;
        active = null; input = null; uri = null;
        try {
            if (stream != null) stream.close();
        } finally {
            if (source != null) source.close();
        }
    }
}
