/*
 * Part of the androidx.media3 stand-in (no registry reachable here serves it): reads the duration a
 * progressive file states in its container header, so the stand-in player knows where the media
 * ends: MP4 (the movie header 'mvhd' in 'moov', fetched by a ranged read when 'moov' follows the
 * media data) and Matroska/WebM (Segment > Info > Duration and TimecodeScale). Other containers give
 * C.TIME_UNSET.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class ContainerDuration {
    interface RangeReader { byte[] read(long position, int size) throws IOException, InterruptedException; }

    static long of(byte[] head, long length, RangeReader reader) throws IOException, InterruptedException {
        if (head.length >= 8 && type(head, 4).matches("ftyp|moov|free|skip|wide|mdat|pdin|styp")) return mp4(head, length, reader);
        if (head.length >= 4 && (int) uint(head, 0, 4) == 0x1A45DFA3) return matroska(head);
        return C.TIME_UNSET;
    }

    private static long mp4(byte[] head, long length, RangeReader reader) throws IOException, InterruptedException {
        long offset = 0;
        for (int boxes = 0; boxes < 64; boxes++) {
            byte[] header = offset + 16 <= head.length ? slice(head, (int) offset, 16)
                : length != C.LENGTH_UNSET && offset + 8 > length ? new byte[0] : reader.read(offset, 16);
            if (header.length < 8) return C.TIME_UNSET;
            long size = uint(header, 0, 4);
            int headerSize = 8;
            if (size == 1 && header.length >= 16) { size = uint(header, 8, 8); headerSize = 16; }
            if (type(header, 4).equals("moov")) {
                int body = (int) Math.min(size == 0 ? 4 << 20 : size - headerSize, 4 << 20);
                long at = offset + headerSize;
                byte[] moov = at + body <= head.length ? slice(head, (int) at, body) : reader.read(at, body);
                for (int child = 0; child + 8 <= moov.length; ) {
                    long childSize = uint(moov, child, 4);
                    if (type(moov, child + 4).equals("mvhd")) {
                        int version = moov[child + 8] & 0xff, fields = child + 12 + (version == 1 ? 16 : 8);
                        if (fields + (version == 1 ? 12 : 8) > moov.length) return C.TIME_UNSET;
                        long timescale = uint(moov, fields, 4), duration = uint(moov, fields + 4, version == 1 ? 8 : 4);
                        boolean unknown = version == 1 ? duration == -1 : duration == 0xFFFFFFFFL;
                        return timescale <= 0 || unknown || duration <= 0 ? C.TIME_UNSET : duration * 1_000_000 / timescale;
                    }
                    if (childSize < 8) return C.TIME_UNSET;
                    child += (int) childSize;
                }
                return C.TIME_UNSET;
            }
            if (size < headerSize) return C.TIME_UNSET;
            offset += size;
        }
        return C.TIME_UNSET;
    }

    private static long matroska(byte[] data) {
        long scale = 1_000_000;
        double duration = -1;
        int position = 0, end = data.length;
        while (position < end) {
            int idLength = vintLength(data, position);
            if (idLength == 0 || position + idLength >= data.length) break;
            long id = uint(data, position, idLength);
            int sizeLength = vintLength(data, position + idLength);
            if (sizeLength == 0 || position + idLength + sizeLength > data.length) break;
            long size = uint(data, position + idLength, sizeLength) & ~(1L << (7 * sizeLength));
            boolean unknown = size == (1L << (7 * sizeLength)) - 1;
            int body = position + idLength + sizeLength;
            if (id == 0x18538067 || id == 0x1549A966) { // Segment, Info: look inside
                if (id == 0x1549A966 && !unknown) end = (int) Math.min(end, body + size);
                position = body;
                continue;
            }
            if (id == 0x1F43B675) break; // first Cluster: the header is over
            if (id == 0x2AD7B1 && size <= 8 && body + size <= data.length) scale = uint(data, body, (int) size);
            if (id == 0x4489 && body + size <= data.length) {
                if (size == 4) duration = Float.intBitsToFloat((int) uint(data, body, 4));
                else if (size == 8) duration = Double.longBitsToDouble(uint(data, body, 8));
            }
            if (unknown) break;
            position = (int) Math.min(Integer.MAX_VALUE, body + size);
        }
        return duration > 0 ? (long) (duration * scale / 1000) : C.TIME_UNSET;
    }

    /** The length of the EBML variable-size integer at position, from its leading zero bits (0 when invalid). */
    private static int vintLength(byte[] data, int position) {
        int first = data[position] & 0xff;
        for (int length = 1; length <= 8; length++) if ((first & (0x80 >> (length - 1))) != 0) return length;
        return 0;
    }

    private static long uint(byte[] data, int position, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) value = (value << 8) | (data[position + i] & 0xff);
        return value;
    }

    private static String type(byte[] data, int position) { return new String(data, position, 4, StandardCharsets.ISO_8859_1); }

    private static byte[] slice(byte[] data, int position, int length) {
        byte[] part = new byte[Math.max(0, Math.min(length, data.length - position))];
        System.arraycopy(data, position, part, 0, part.length);
        return part;
    }
}
