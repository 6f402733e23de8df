/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a media item bound to the data
 * source chain and load-error policy it is loaded with. media3's media sources do the loading; here
 * the stand-in player does it, reading these two members (they are the stand-in's, not media3's).
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public interface MediaSource {
    MediaItem getMediaItem();

    DataSource.Factory getDataSourceFactory();

    LoadErrorHandlingPolicy getLoadErrorHandlingPolicy();

    interface Factory {
        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);

        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
