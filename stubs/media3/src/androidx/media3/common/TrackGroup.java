/* Stand-in for androidx.media3 (no registry reachable here serves it): a group of track formats of one type. */
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        if (formats.length == 0) throw new IllegalArgumentException("A track group needs a format");
        this.formats = formats.clone();
        this.length = formats.length;
        this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
    }

    public Format getFormat(int index) { return formats[index]; }
}
