/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): passes every DataSpec through
 * the app's resolver before the upstream source opens it, so the resolver's checks really run.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.annotation.Nullable;
import java.io.IOException;

/**
 * Unlike media3's ResolvingDataSource, this stub does not pass transfer listeners or response
 * headers through to the upstream source; it only resolves specs, forwards reads and resolves the
 * reported URI.
 */
public final class ResolvingDataSource implements DataSource {
    public interface Resolver {
        DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;

        default Uri resolveReportedUri(Uri uri) { return uri; }
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;
        private final Resolver resolver;

        public Factory(DataSource.Factory upstreamFactory, Resolver resolver) { this.upstream = upstreamFactory; this.resolver = resolver; }

        @Override public ResolvingDataSource createDataSource() { return new ResolvingDataSource(upstream.createDataSource(), resolver); }
    }

    private final DataSource upstream;
    private final Resolver resolver;
    private boolean upstreamOpened;

    public ResolvingDataSource(DataSource upstream, Resolver resolver) { this.upstream = upstream; this.resolver = resolver; }

    @Override public long open(DataSpec dataSpec) throws IOException {
        DataSpec resolved = resolver.resolveDataSpec(dataSpec);
        upstreamOpened = true;
        return upstream.open(resolved);
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException { return upstream.read(buffer, offset, length); }

    @Nullable @Override public Uri getUri() {
        Uri uri = upstream.getUri();
        return uri == null ? null : resolver.resolveReportedUri(uri);
    }

    @Override public void close() throws IOException {
        if (upstreamOpened) {
            upstreamOpened = false;
            upstream.close();
        }
    }
}
