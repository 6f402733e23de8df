/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): the renderer configuration the
 * player is built with. The stand-in player renders nothing, so this is a marker type.
 */
package androidx.media3.exoplayer;

public interface RenderersFactory {}
