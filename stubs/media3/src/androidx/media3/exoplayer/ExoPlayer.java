/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the ExoPlayer type and its
 * builder. build() makes the stand-in player (StandInPlayer), which loads media through the
 * configured sources but renders nothing.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {
    @Nullable @Override ExoPlaybackException getPlayerError();

    final class Builder {
        final Context context;
        final RenderersFactory renderersFactory;
        MediaSource.Factory mediaSourceFactory;
        long seekBackIncrementMs = 5_000, seekForwardIncrementMs = 15_000;
        final Looper looper;
        private boolean built;

        public Builder(Context context) { this(context, new DefaultRenderersFactory(context)); }

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
            this.mediaSourceFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context));
            Looper current = Looper.myLooper();
            this.looper = current != null ? current : Looper.getMainLooper();
        }

        /**
         * No setter here checks built, so a call after build() is accepted but changes nothing in
         * the player already made; media3's builder setters throw IllegalStateException once
         * build() has run.
         */
        public Builder setMediaSourceFactory(MediaSource.Factory factory) { mediaSourceFactory = factory; return this; }

        public Builder setSeekBackIncrementMs(long value) {
            if (value <= 0) throw new IllegalArgumentException("Seek increment must be positive");
            seekBackIncrementMs = value;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long value) {
            if (value <= 0) throw new IllegalArgumentException("Seek increment must be positive");
            seekForwardIncrementMs = value;
            return this;
        }

        public ExoPlayer build() {
            if (built) throw new IllegalStateException("build() was already called");
            built = true;
            return new StandInPlayer(this);
        }
    }
}
