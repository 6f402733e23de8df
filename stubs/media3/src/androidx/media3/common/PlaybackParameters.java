/* Stand-in for androidx.media3 (no registry reachable here serves it): the playback speed, a plain value. */
package androidx.media3.common;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) { this.speed = speed; }
}
