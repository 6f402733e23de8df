/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): binds each media item to the
 * app's data source factory and load-error policy (media3's default policy unless the app sets one).
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;
    private LoadErrorHandlingPolicy policy = new DefaultLoadErrorHandlingPolicy();

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    @Override public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        policy = loadErrorHandlingPolicy;
        return this;
    }

    @Override public MediaSource createMediaSource(MediaItem mediaItem) {
        LoadErrorHandlingPolicy boundPolicy = policy;
        return new MediaSource() {
            @Override public MediaItem getMediaItem() { return mediaItem; }
            @Override public DataSource.Factory getDataSourceFactory() { return dataSourceFactory; }
            @Override public LoadErrorHandlingPolicy getLoadErrorHandlingPolicy() { return boundPolicy; }
        };
    }
}
