/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the Player interface with the
 * members, constants (media3's values) and listener callbacks the app uses. Listener methods are
 * default no-ops, so the app overrides only the ones it needs.
 */
package androidx.media3.common;

import androidx.annotation.Nullable;
import java.util.HashSet;
import java.util.Set;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    int DISCONTINUITY_REASON_SEEK_ADJUSTMENT = 2;
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int EVENT_TIMELINE_CHANGED = 0;
    int EVENT_MEDIA_ITEM_TRANSITION = 1;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_POSITION_DISCONTINUITY = 11;
    int EVENT_PLAYBACK_PARAMETERS_CHANGED = 12;
    int EVENT_TRACK_SELECTION_PARAMETERS_CHANGED = 19;
    int EVENT_VOLUME_CHANGED = 22;

    /** Where playback was or is after a discontinuity. */
    final class PositionInfo {
        public final int mediaItemIndex;
        @Nullable public final MediaItem mediaItem;
        public final long positionMs;
        public final long contentPositionMs;

        /**
         * Unlike media3, contentPositionMs always equals positionMs here, and the position carries
         * no period, window or ad fields; in media3 the two positions differ while an ad plays.
         */
        public PositionInfo(int mediaItemIndex, @Nullable MediaItem mediaItem, long positionMs) {
            this.mediaItemIndex = mediaItemIndex; this.mediaItem = mediaItem;
            this.positionMs = positionMs; this.contentPositionMs = positionMs;
        }
    }

    /** The set of EVENT_* constants that changed in one batch. */
    final class Events {
        private final Set<Integer> events;

        /**
         * Takes and copies a plain Set where media3's Events wraps a FlagSet, and it has no
         * containsAny or get(index).
         */
        public Events(Set<Integer> events) { this.events = new HashSet<>(events); }

        public boolean contains(int event) { return events.contains(event); }

        public int size() { return events.size(); }
    }

    /**
     * Only six of media3's listener callbacks exist here, so overriding any other one fails to
     * compile against this stub.
     */
    interface Listener {
        default void onEvents(Player player, Events events) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setMediaItem(MediaItem mediaItem);
    @Nullable MediaItem getCurrentMediaItem();
    void prepare();
    int getPlaybackState();
    @Nullable PlaybackException getPlayerError();
    boolean getPlayWhenReady();
    void setPlayWhenReady(boolean playWhenReady);
    boolean isPlaying();
    void play();
    void pause();
    void seekTo(long positionMs);
    void seekToDefaultPosition();
    void seekBack();
    void seekForward();
    void stop();
    void release();
    long getCurrentPosition();
    long getBufferedPosition();
    long getDuration();
    boolean isCurrentMediaItemSeekable();
    Timeline getCurrentTimeline();
    int getCurrentMediaItemIndex();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    float getVolume();
    void setVolume(float volume);
    PlaybackParameters getPlaybackParameters();
    void setPlaybackSpeed(float speed);
}
