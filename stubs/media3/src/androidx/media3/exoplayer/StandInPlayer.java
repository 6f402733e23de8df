/*
 * Stand-in for androidx.media3's player (no registry reachable here serves it). It renders and decodes
 * nothing, but it is a working player state machine over the app's own data source chain:
 * - prepare() goes IDLE -> BUFFERING and starts a loader thread that opens the media item through the
 *   MediaSource's DataSource.Factory (the app's resolver, HTTP/file sources and BaseDataSource
 *   subclasses run), retrying failed loads as the LoadErrorHandlingPolicy says. HLS (by MIME type or
 *   .m3u8) is loaded as a real HLS client: playlist (a multivariant one picks its first variant), then
 *   the segments from the start position up to 30 s ahead of playback, refreshing live playlists every
 *   target duration; a segment that has left a live window gives ERROR_CODE_BEHIND_LIVE_WINDOW. Other
 *   media is probed (first bytes; MP4 and Matroska headers give the duration); a video/mp2t stream
 *   is read on as it arrives and counts as buffered 5 s beyond playback while bytes come.
 * - READY once the bytes at the playback position have arrived; BUFFERING when playback reaches the
 *   end of what has arrived; ENDED at the end of finite media; a final load error gives a
 *   PlaybackException with media3's error code, state IDLE, and onPlayerError.
 * - The position advances with SystemClock.elapsedRealtime() times the speed while playing.
 * - Listener callbacks run on the application looper, synchronously for the app's own calls
 *   (play/pause report PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, seeks DISCONTINUITY_REASON_SEEK),
 *   queued in media3's order when a callback calls back into the player, then onEvents per batch.
 * Timeline: one window; live HLS windows carry EXT-X-PROGRAM-DATE-TIME as windowStartTimeMs and the
 * default position 3 target durations from the live edge. Tracks stay empty (nothing is demuxed).
 */
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

final class StandInPlayer implements ExoPlayer {
    /**
     * HLS segments are fetched only until 30 s ahead of playback, below the 50 s that media3's
     * DefaultLoadControl buffers by default.
     */
    private static final long BUFFER_AHEAD_MS = 30_000, STREAM_AHEAD_MS = 5_000;

    private final Handler app;
    private final MediaSource.Factory sourceFactory;
    private final long seekBackMs, seekForwardMs;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private final Set<Integer> eventFlags = new HashSet<>();
    private final Runnable tick = this::tick;
    private boolean flushing, released;
    @Nullable private MediaItem item;
    @Nullable private MediaSource source;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    @Nullable private ExoPlaybackException error;
    private float volume = 1f;
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;
    // The window in stream time (ms from the start of the first window loaded for this item).
    private boolean placeholder = true, seekable, dynamic;
    private long windowStartMs, windowStartTimeMs = C.TIME_UNSET, durationMs = C.TIME_UNSET, defaultPositionMs;
    // Where playback starts while no window is known: the default position, or requestMs in the window.
    private boolean defaultStart = true;
    private long requestMs;
    // What the loader has made available, in stream time.
    private long loadedFromMs, loadedToMs;
    private boolean fullyLoaded;
    private int generation;
    @Nullable private Loader loader;
    private Map<Long, Long> segmentStartsUs = new HashMap<>();
    // The clock, also read by the loader: position at anchorMs, advancing while ticking.
    private volatile long positionMs, anchorMs;
    private volatile boolean ticking, waiting;
    private volatile float speed = 1f;

    StandInPlayer(ExoPlayer.Builder builder) {
        app = new Handler(builder.looper);
        sourceFactory = builder.mediaSourceFactory;
        seekBackMs = builder.seekBackIncrementMs;
        seekForwardMs = builder.seekForwardIncrementMs;
    }

    // Events

    private void queue(int flag, Consumer<Listener> event) {
        eventFlags.add(flag);
        events.add(() -> { for (Listener listener : listeners) event.accept(listener); });
    }

    /** Delivers queued events in order; events raised by a callback wait for the current ones. */
    private void flush() {
        if (flushing) return;
        flushing = true;
        try {
            while (!events.isEmpty() || !eventFlags.isEmpty()) {
                while (!events.isEmpty()) events.poll().run();
                if (eventFlags.isEmpty()) break;
                Events batch = new Events(eventFlags);
                eventFlags.clear();
                for (Listener listener : listeners) listener.onEvents(this, batch);
            }
        } finally {
            flushing = false;
        }
    }

    /** Queues the state, play-when-ready and is-playing changes since the snapshot, restarts the clock and flushes. */
    private void commit(int oldState, boolean oldPlayWhenReady, boolean oldPlaying, int reason) {
        if (state != oldState) { int value = state; queue(EVENT_PLAYBACK_STATE_CHANGED, l -> l.onPlaybackStateChanged(value)); }
        if (playWhenReady != oldPlayWhenReady) { boolean value = playWhenReady; queue(EVENT_PLAY_WHEN_READY_CHANGED, l -> l.onPlayWhenReadyChanged(value, reason)); }
        if (isPlaying() != oldPlaying) { boolean value = isPlaying(); queue(EVENT_IS_PLAYING_CHANGED, l -> l.onIsPlayingChanged(value)); }
        waiting = state == STATE_BUFFERING;
        ticking = isPlaying();
        app.removeCallbacks(tick);
        if (ticking && loadedToMs != Long.MAX_VALUE)
            app.postDelayed(tick, Math.max(0, (long) Math.ceil((loadedToMs - positionMs) / speed)));
        flush();
    }

    /** Moves the clock's anchor to now, so later changes apply from the current position. */
    private void syncClock() {
        positionMs = streamPosition();
        anchorMs = SystemClock.elapsedRealtime();
    }

    private long streamPosition() {
        long position = positionMs;
        if (ticking) position = Math.min(loadedToMs, position + (long) ((SystemClock.elapsedRealtime() - anchorMs) * speed));
        return position;
    }

    /** Playback reached the end of what has arrived: the end of the media, or a wait for more. */
    private void tick() {
        if (released) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        syncClock();
        if (state == STATE_READY && positionMs >= loadedToMs) state = fullyLoaded ? STATE_ENDED : STATE_BUFFERING;
        commit(oldState, playWhenReady, oldPlaying, 0);
    }

    // Player

    @Override public void addListener(Listener listener) { if (!released) listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void setMediaItem(MediaItem mediaItem) {
        if (released) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        syncClock();
        item = mediaItem;
        source = sourceFactory.createMediaSource(mediaItem);
        segmentStartsUs = new HashMap<>();
        placeholder = true; seekable = false; dynamic = true;
        windowStartMs = 0; windowStartTimeMs = C.TIME_UNSET; durationMs = C.TIME_UNSET; defaultPositionMs = 0;
        defaultStart = true; requestMs = 0;
        // Both events reach listeners only through onEvents: onTimelineChanged and
        // onMediaItemTransition are never called here, unlike media3, which calls them with their
        // reasons.
        queue(EVENT_TIMELINE_CHANGED, l -> {});
        queue(EVENT_MEDIA_ITEM_TRANSITION, l -> {});
        if (state != STATE_IDLE) { state = STATE_BUFFERING; startLoader(C.TIME_UNSET, false); }
        commit(oldState, playWhenReady, oldPlaying, 0);
    }

    @Nullable @Override public MediaItem getCurrentMediaItem() { return item; }

    @Override public void prepare() {
        if (released || state != STATE_IDLE) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        // Clearing the error only flags EVENT_PLAYER_ERROR for onEvents; media3 also calls
        // onPlayerErrorChanged(null) at this point.
        if (error != null) { error = null; queue(EVENT_PLAYER_ERROR, l -> {}); }
        if (item != null) {
            state = STATE_BUFFERING;
            startLoader(defaultStart ? C.TIME_UNSET : requestMs, false);
        } else state = STATE_ENDED;
        commit(oldState, playWhenReady, oldPlaying, 0);
    }

    @Override public int getPlaybackState() { return state; }

    @Nullable @Override public ExoPlaybackException getPlayerError() { return error; }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public void setPlayWhenReady(boolean value) {
        if (released || value == playWhenReady) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        syncClock();
        playWhenReady = value;
        commit(oldState, !value, oldPlaying, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
    }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void seekTo(long positionMs) { seek(positionMs, false); }

    @Override public void seekToDefaultPosition() { seek(0, true); }

    @Override public void seekBack() { seekTo(Math.max(0, getCurrentPosition() - seekBackMs)); }

    @Override public void seekForward() {
        long target = getCurrentPosition() + seekForwardMs;
        seekTo(durationMs == C.TIME_UNSET ? target : Math.min(target, durationMs));
    }

    private void seek(long ms, boolean toDefault) {
        if (released || item == null) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        syncClock();
        PositionInfo from = new PositionInfo(0, item, getCurrentPosition());
        ms = Math.max(0, durationMs == C.TIME_UNSET ? ms : Math.min(ms, durationMs));
        if (state == STATE_IDLE || placeholder) {
            defaultStart = toDefault;
            requestMs = ms;
            if (state != STATE_IDLE) { state = STATE_BUFFERING; startLoader(toDefault ? C.TIME_UNSET : ms, false); }
        } else {
            long target = windowStartMs + (toDefault ? defaultPositionMs : ms);
            positionMs = target;
            if (target >= loadedFromMs && (target < loadedToMs || fullyLoaded && target == loadedToMs)) {
                state = target >= loadedToMs ? STATE_ENDED : STATE_READY;
            } else {
                state = STATE_BUFFERING;
                startLoader(target, true);
            }
        }
        PositionInfo to = new PositionInfo(0, item, getCurrentPosition());
        queue(EVENT_POSITION_DISCONTINUITY, l -> l.onPositionDiscontinuity(from, to, DISCONTINUITY_REASON_SEEK));
        commit(oldState, playWhenReady, oldPlaying, 0);
    }

    @Override public void stop() {
        if (released || state == STATE_IDLE) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        toIdle();
        commit(oldState, playWhenReady, oldPlaying, 0);
    }

    /** Stops loading and keeps the position as the start of the next prepare. */
    private void toIdle() {
        syncClock();
        requestMs = getCurrentPosition();
        defaultStart = false;
        stopLoader();
        state = STATE_IDLE;
    }

    @Override public void release() {
        if (released) return;
        syncClock();
        stopLoader();
        released = true;
        state = STATE_IDLE;
        ticking = false;
        app.removeCallbacks(tick);
        listeners.clear();
        events.clear();
        eventFlags.clear();
    }

    @Override public long getCurrentPosition() {
        if (state == STATE_IDLE || placeholder) return defaultStart ? (placeholder ? 0 : defaultPositionMs) : requestMs;
        return Math.max(0, streamPosition() - windowStartMs);
    }

    @Override public long getBufferedPosition() {
        if (state == STATE_IDLE || placeholder) return getCurrentPosition();
        long end = loadedToMs != Long.MAX_VALUE ? loadedToMs : durationMs != C.TIME_UNSET ? windowStartMs + durationMs : streamPosition();
        return Math.max(0, end - windowStartMs);
    }

    @Override public long getDuration() { return durationMs; }

    @Override public boolean isCurrentMediaItemSeekable() { return item != null && !placeholder && seekable; }

    @Override public Timeline getCurrentTimeline() {
        if (item == null) return Timeline.EMPTY;
        MediaItem current = item;
        long startTimeMs = windowStartTimeMs, defaultUs = defaultPositionMs * 1000, durationUs = durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs * 1000;
        boolean isSeekable = seekable && !placeholder, isDynamic = dynamic, isPlaceholder = placeholder;
        return new Timeline() {
            @Override public int getWindowCount() { return 1; }
            @Override public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
                if (windowIndex != 0) throw new IndexOutOfBoundsException("Window " + windowIndex);
                return window.set(current, startTimeMs, isSeekable, isDynamic, isPlaceholder, defaultUs, durationUs);
            }
        };
    }

    @Override public int getCurrentMediaItemIndex() { return 0; }

    @Override public Tracks getCurrentTracks() { return Tracks.EMPTY; }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }

    @Override public void setTrackSelectionParameters(TrackSelectionParameters value) {
        // The parameters are compared by reference and applied to nothing, as no tracks exist;
        // media3 compares them with equals, so an equal new object raises no event there, and it
        // calls onTrackSelectionParametersChanged, which this never does.
        if (released || value == parameters) return;
        parameters = value;
        queue(EVENT_TRACK_SELECTION_PARAMETERS_CHANGED, l -> {});
        flush();
    }

    @Override public float getVolume() { return volume; }

    @Override public void setVolume(float value) {
        if (released) return;
        volume = Math.max(0f, Math.min(1f, value));
        // Only onEvents learns of the change: onVolumeChanged is never called, and setting the
        // same volume again still raises the event, where media3 skips an unchanged value and
        // calls onVolumeChanged otherwise.
        queue(EVENT_VOLUME_CHANGED, l -> {});
        flush();
    }

    @Override public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }

    @Override public void setPlaybackSpeed(float value) {
        // A speed of zero or below is silently ignored here, while media3's PlaybackParameters
        // rejects it with IllegalArgumentException.
        if (released || value <= 0 || value == speed) return;
        syncClock();
        speed = value;
        // Listeners see the new speed only through onEvents; onPlaybackParametersChanged is never
        // called.
        queue(EVENT_PLAYBACK_PARAMETERS_CHANGED, l -> {});
        commit(state, playWhenReady, isPlaying(), 0);
    }

    // Loading

    private void startLoader(long startMs, boolean streamTime) {
        stopLoader();
        placeholder = placeholder || !streamTime;
        loadedFromMs = loadedToMs = streamTime ? startMs : 0;
        fullyLoaded = false;
        loader = new Loader(++generation, source, startMs, streamTime, segmentStartsUs);
        loader.start();
    }

    private void stopLoader() {
        generation++;
        if (loader != null) loader.cancel();
        loader = null;
    }

    /** A window from the loader; the loader's first one also fixes where playback starts. */
    private void onWindow(int id, long startMs, long startTimeMs, long duration, long defaultPosition, boolean isSeekable,
                          boolean isDynamic, long playbackStartMs) {
        if (id != generation || released) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        syncClock();
        if (placeholder) positionMs = playbackStartMs;
        placeholder = false;
        windowStartMs = startMs; windowStartTimeMs = startTimeMs; durationMs = duration; defaultPositionMs = defaultPosition;
        seekable = isSeekable; dynamic = isDynamic;
        // As in setMediaItem, the new window reaches listeners only through onEvents, with no
        // onTimelineChanged call.
        queue(EVENT_TIMELINE_CHANGED, l -> {});
        commit(oldState, playWhenReady, oldPlaying, 0);
    }

    private void onLoaded(int id, long fromMs, long toMs, boolean finished) {
        if (id != generation || released) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        syncClock();
        loadedFromMs = fromMs; loadedToMs = toMs; fullyLoaded = finished;
        // BUFFERING turns READY as soon as anything past the position has arrived, where media3's
        // default load control first waits for 2.5 s of buffered media (5 s after a rebuffer).
        if (state == STATE_BUFFERING && (positionMs < toMs || finished)) state = positionMs >= toMs ? STATE_ENDED : STATE_READY;
        commit(oldState, playWhenReady, oldPlaying, 0);
    }

    private void onFailed(int id, Throwable cause) {
        if (id != generation || released) return;
        int oldState = state; boolean oldPlaying = isPlaying();
        ExoPlaybackException failure = cause instanceof ExoPlaybackException ? (ExoPlaybackException) cause
            : ExoPlaybackException.createForSource(cause, errorCode(cause));
        toIdle();
        error = failure;
        // Only onPlayerError is called for the failure; media3 calls onPlayerErrorChanged with the
        // same error as well.
        queue(EVENT_PLAYER_ERROR, l -> l.onPlayerError(failure));
        commit(oldState, playWhenReady, oldPlaying, 0);
    }

    /** media3's error code for a load failure: the first cause in the chain that tells. */
    private static int errorCode(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) return PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
            if (cause instanceof DataSourceException) return ((DataSourceException) cause).reason;
            if (cause instanceof ParserException) {
                ParserException parse = (ParserException) cause;
                boolean manifest = parse.dataType == C.DATA_TYPE_MANIFEST;
                return parse.contentIsMalformed
                    ? (manifest ? PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED : PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)
                    : (manifest ? PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED : PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
            }
            if (cause instanceof FileNotFoundException) return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
            if (cause instanceof SocketTimeoutException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        }
        return error instanceof IOException ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED : PlaybackException.ERROR_CODE_UNSPECIFIED;
    }

    private static final class BehindLiveWindowException extends IOException {
        BehindLiveWindowException() { super("The playback position has left the live window"); }
    }

    private static final class Cancelled extends RuntimeException {}

    private interface Load<T> { T run() throws IOException; }

    /** One loading run for one start position, on its own thread; it talks to the player only by posting. */
    private final class Loader extends Thread {
        private final int id;
        private final MediaSource media;
        private final Uri uri;
        @Nullable private final String mimeType;
        private final long startMs;
        private final boolean streamTime;
        private final Map<Long, Long> startsUs;
        private final LoadErrorHandlingPolicy policy;
        private volatile boolean canceled;
        @Nullable private volatile DataSource open;

        Loader(int id, MediaSource media, long startMs, boolean streamTime, Map<Long, Long> startsUs) {
            super("StandInPlayer:Loader");
            setDaemon(true);
            this.id = id;
            this.media = media;
            MediaItem.LocalConfiguration local = media.getMediaItem().localConfiguration;
            this.uri = local != null ? local.uri : Uri.EMPTY;
            this.mimeType = local != null ? local.mimeType : null;
            this.startMs = startMs;
            this.streamTime = streamTime;
            this.startsUs = startsUs;
            this.policy = media.getLoadErrorHandlingPolicy();
        }

        void cancel() {
            canceled = true;
            interrupt();
            DataSource current = open;
            if (current != null) try { current.close(); } catch (Exception ignored) { }
        }

        @Override public void run() {
            try {
                String path = String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT);
                if (MimeTypes.APPLICATION_M3U8.equals(mimeType) || mimeType == null && (path.endsWith(".m3u8") || path.endsWith(".m3u"))) hls();
                else progressive();
            } catch (Cancelled | InterruptedException ignored) {
            } catch (Throwable failure) {
                if (!canceled) app.post(() -> onFailed(id, failure));
            }
        }

        private void window(long startMs, long startTimeMs, long duration, long defaultPosition, boolean isSeekable, boolean isDynamic, long playbackStart) {
            app.post(() -> onWindow(id, startMs, startTimeMs, duration, defaultPosition, isSeekable, isDynamic, playbackStart));
        }

        private void loaded(long fromMs, long toMs, boolean finished) { app.post(() -> onLoaded(id, fromMs, toMs, finished)); }

        private void closeOpen() {
            DataSource current = open;
            open = null;
            if (current != null) try { current.close(); } catch (Exception ignored) { }
        }

        private long playback() { return positionMs + (ticking ? (long) ((SystemClock.elapsedRealtime() - anchorMs) * speed) : 0); }

        private void pause(long ms) throws InterruptedException {
            if (canceled) throw new Cancelled();
            Thread.sleep(ms);
        }

        /** Runs a load, retrying as the policy says while playback can wait; the final error is thrown. */
        private <T> T load(int dataType, boolean alwaysWaiting, Load<T> attempt) throws IOException, InterruptedException {
            for (int errors = 1; ; errors++) {
                if (canceled) throw new Cancelled();
                IOException failure;
                try {
                    return attempt.run();
                } catch (BehindLiveWindowException e) {
                    throw e;
                } catch (IOException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    if (canceled) throw new Cancelled();
                    throw new IOException("Unexpected " + e, e);
                } finally {
                    closeOpen();
                }
                if (canceled) throw new Cancelled();
                long delay = policy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(dataType, failure, errors));
                boolean tolerated = errors <= policy.getMinimumLoadableRetryCount(dataType);
                if (delay == C.TIME_UNSET || !tolerated && (alwaysWaiting || waiting)) throw failure;
                for (long end = SystemClock.elapsedRealtime() + delay; SystemClock.elapsedRealtime() < end; ) {
                    pause(Math.min(100, Math.max(1, end - SystemClock.elapsedRealtime())));
                    if (!tolerated && waiting) throw failure;
                }
            }
        }

        /** Opens a span through the app's data source chain and reads it, keeping at most keep bytes. */
        private byte[] read(DataSpec spec, int keep) throws IOException {
            DataSource source = media.getDataSourceFactory().createDataSource();
            open = source;
            if (canceled) throw new Cancelled();
            source.open(spec);
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                if (canceled) throw new Cancelled();
                if (kept.size() < keep) kept.write(buffer, 0, Math.min(count, keep - kept.size()));
            }
            return kept.toByteArray();
        }

        // HLS

        private HlsPlaylist playlist(Uri at) throws IOException, InterruptedException {
            return load(C.DATA_TYPE_MANIFEST, false, () ->
                new HlsPlaylistParser().parse(at, new ByteArrayInputStream(read(new DataSpec(at), 16 << 20))));
        }

        private void hls() throws IOException, InterruptedException {
            Uri at = uri;
            HlsPlaylist first = playlist(at);
            if (first instanceof HlsMultivariantPlaylist) {
                HlsMultivariantPlaylist multivariant = (HlsMultivariantPlaylist) first;
                if (multivariant.variants.isEmpty()) throw ParserException.createForMalformedManifest("No variants", null);
                at = multivariant.variants.get(0).url;
                first = playlist(at);
                if (!(first instanceof HlsMediaPlaylist)) throw ParserException.createForMalformedManifest("Expected a media playlist", null);
            }
            HlsMediaPlaylist playlist = (HlsMediaPlaylist) first;
            long[] starts = place(playlist);
            long windowStart = playlist.segments.isEmpty() ? 0 : starts[0] / 1000;
            long start = streamTime ? startMs : windowStart + (startMs == C.TIME_UNSET ? defaultPosition(playlist, starts) : startMs);
            postWindow(playlist, starts, start);
            long next = playlist.mediaSequence + segmentAt(playlist, starts, start * 1000);
            long loadedFrom = -1, loadedTo = start;
            @Nullable String initialization = null;
            long target = playlist.targetDurationUs == C.TIME_UNSET ? 6_000 : playlist.targetDurationUs / 1000;
            long refreshAt = SystemClock.elapsedRealtime() + target;
            while (true) {
                int index = (int) (next - playlist.mediaSequence);
                if (index < 0) throw new BehindLiveWindowException();
                // The next segment lies beyond the end of the refreshed playlist: its numbering went back.
                if (index > playlist.segments.size()) throw new IOException("The live playlist was reset");
                if (index < playlist.segments.size() && loadedTo - playback() < BUFFER_AHEAD_MS) {
                    HlsMediaPlaylist.Segment segment = playlist.segments.get(index);
                    Uri base = at;
                    if (!segment.hasGapTag) {
                        HlsMediaPlaylist.Segment init = segment.initializationSegment;
                        if (init != null && !(init.url + "@" + init.byteRangeOffset).equals(initialization)) {
                            load(C.DATA_TYPE_MEDIA_INITIALIZATION, false, () -> read(span(base, init), 0));
                            initialization = init.url + "@" + init.byteRangeOffset;
                        }
                        load(C.DATA_TYPE_MEDIA, false, () -> read(span(base, segment), 0));
                    }
                    long segmentStart = starts[index] / 1000;
                    if (loadedFrom < 0) loadedFrom = segmentStart;
                    loadedTo = segmentStart + segment.durationUs / 1000;
                    next++;
                    boolean finished = playlist.hasEndTag && index == playlist.segments.size() - 1;
                    loaded(loadedFrom, loadedTo, finished);
                    if (finished) return;
                    continue;
                }
                if (index >= playlist.segments.size() && playlist.hasEndTag) {
                    loaded(loadedFrom < 0 ? start : loadedFrom, loadedTo, true);
                    return;
                }
                if (playlist.hasEndTag || SystemClock.elapsedRealtime() < refreshAt) { pause(100); continue; }
                HlsPlaylist refreshed = playlist(at);
                if (!(refreshed instanceof HlsMediaPlaylist)) throw ParserException.createForMalformedManifest("Expected a media playlist", null);
                HlsMediaPlaylist update = (HlsMediaPlaylist) refreshed;
                boolean changed = update.mediaSequence != playlist.mediaSequence || update.segments.size() != playlist.segments.size()
                    || update.hasEndTag != playlist.hasEndTag;
                playlist = update;
                starts = place(playlist);
                postWindow(playlist, starts, start);
                target = playlist.targetDurationUs == C.TIME_UNSET ? 6_000 : playlist.targetDurationUs / 1000;
                refreshAt = SystemClock.elapsedRealtime() + (changed ? target : target / 2);
            }
        }

        private DataSpec span(Uri base, HlsMediaPlaylist.Segment segment) {
            return new DataSpec(UriUtil.resolveToUri(base.toString(), segment.url), segment.byteRangeOffset, segment.byteRangeLength);
        }

        /** Stream start times (us) of the playlist's segments, kept consistent across refreshes by media sequence. */
        private long[] place(HlsMediaPlaylist playlist) {
            synchronized (startsUs) {
                int count = playlist.segments.size();
                // Key -1 (no media sequence) keeps the end of everything placed so far.
                long base = Long.MIN_VALUE, end = startsUs.containsKey(-1L) ? startsUs.get(-1L) : 0;
                for (int i = 0; i < count && base == Long.MIN_VALUE; i++) {
                    Long known = startsUs.get(playlist.mediaSequence + i);
                    if (known != null) base = known - playlist.segments.get(i).relativeStartTimeUs;
                }
                if (base == Long.MIN_VALUE) base = end;
                long[] starts = new long[count];
                for (int i = 0; i < count; i++) {
                    starts[i] = base + playlist.segments.get(i).relativeStartTimeUs;
                    startsUs.put(playlist.mediaSequence + i, starts[i]);
                }
                startsUs.put(-1L, Math.max(end, base + playlist.durationUs));
                startsUs.keySet().removeIf(sequence -> sequence >= 0 && sequence < playlist.mediaSequence - 1000);
                return starts;
            }
        }

        /** media3's default: EXT-X-START, else the start for VOD, else the segment 3 target durations from the live edge. */
        private long defaultPosition(HlsMediaPlaylist playlist, long[] starts) {
            long duration = playlist.durationUs / 1000;
            long target = playlist.targetDurationUs == C.TIME_UNSET ? 6_000 : playlist.targetDurationUs / 1000;
            long position = playlist.startOffsetUs != C.TIME_UNSET
                ? Math.max(0, Math.min(duration, playlist.startOffsetUs >= 0 ? playlist.startOffsetUs / 1000 : duration + playlist.startOffsetUs / 1000))
                : playlist.hasEndTag ? 0 : Math.max(0, duration - 3 * target);
            if (playlist.segments.isEmpty() || playlist.hasEndTag) return position;
            int index = segmentAt(playlist, starts, starts[0] + position * 1000);
            return index < starts.length ? (starts[index] - starts[0]) / 1000 : position;
        }

        /** The index of the segment holding the stream time, or the segment count when it lies past the end. */
        private int segmentAt(HlsMediaPlaylist playlist, long[] starts, long timeUs) {
            for (int i = 0; i < starts.length; i++)
                if (timeUs < starts[i] + playlist.segments.get(i).durationUs) return i;
            return starts.length;
        }

        private void postWindow(HlsMediaPlaylist playlist, long[] starts, long playbackStart) {
            long windowStart = playlist.segments.isEmpty() ? playbackStart : starts[0] / 1000;
            window(windowStart, playlist.hasProgramDateTime ? playlist.startTimeUs / 1000 : C.TIME_UNSET, playlist.durationUs / 1000,
                playlist.segments.isEmpty() ? 0 : defaultPosition(playlist, starts),
                true, !playlist.hasEndTag, playbackStart);
        }

        // Progressive media

        private void progressive() throws IOException, InterruptedException {
            boolean stream = MimeTypes.VIDEO_MP2T.equals(mimeType);
            long start = Math.max(0, startMs);
            window(0, C.TIME_UNSET, C.TIME_UNSET, 0, false, stream, start);
            if (stream) { drain(start); return; }
            long[] length = {C.LENGTH_UNSET};
            byte[] head = load(C.DATA_TYPE_MEDIA, false, () -> {
                DataSource source = media.getDataSourceFactory().createDataSource();
                open = source;
                length[0] = source.open(new DataSpec(uri));
                ByteArrayOutputStream kept = new ByteArrayOutputStream();
                byte[] buffer = new byte[64 * 1024];
                for (int count; kept.size() < buffer.length && (count = source.read(buffer, 0, buffer.length - kept.size())) != C.RESULT_END_OF_INPUT; ) {
                    if (canceled) throw new Cancelled();
                    kept.write(buffer, 0, count);
                }
                if (kept.size() == 0) throw ParserException.createForMalformedContainer("The media is empty", null);
                return kept.toByteArray();
            });
            long durationUs;
            try {
                durationUs = ContainerDuration.of(head, length[0], (position, size) -> {
                    try { return read(new DataSpec(uri, position, size), size); } finally { closeOpen(); }
                });
            } catch (IOException | RuntimeException e) {
                if (canceled) throw new Cancelled();
                durationUs = C.TIME_UNSET;
            }
            boolean known = durationUs != C.TIME_UNSET;
            window(0, C.TIME_UNSET, known ? durationUs / 1000 : C.TIME_UNSET, 0, length[0] != C.LENGTH_UNSET, false, start);
            // Past the probed head the file is never read: it counts as buffered to its end, or
            // without bound when the duration is unknown, at once, whereas media3 downloads
            // progressive media as playback goes, up to its buffer limit.
            loaded(0, known ? durationUs / 1000 : Long.MAX_VALUE, known);
        }

        /** A live transport stream: read on as it arrives; playback may run 5 s beyond the last bytes. */
        private void drain(long start) throws IOException, InterruptedException {
            long[] reported = {0, start};
            load(C.DATA_TYPE_MEDIA, true, () -> {
                DataSource source = media.getDataSourceFactory().createDataSource();
                open = source;
                source.open(new DataSpec(uri));
                byte[] buffer = new byte[64 * 1024];
                while (source.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                    if (canceled) throw new Cancelled();
                    long now = SystemClock.elapsedRealtime();
                    if (now - reported[0] >= 500) {
                        reported[0] = now;
                        reported[1] = Math.max(reported[1], playback() + STREAM_AHEAD_MS);
                        loaded(0, reported[1], false);
                    }
                }
                return null;
            });
            loaded(0, reported[1], true);
        }
    }
}
