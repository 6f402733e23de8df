/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): a real HLS playlist parser for
 * the tags the app's live buffer and recordings rely on. It tells a multivariant playlist
 * (EXT-X-STREAM-INF) from a media playlist by the first tag that decides, and reads:
 * - multivariant: variants (BANDWIDTH as peak bitrate, AVERAGE-BANDWIDTH, CODECS, RESOLUTION; URLs
 *   resolved, duplicates dropped), EXT-X-MEDIA renditions with a URI, Widevine/PlayReady session keys;
 * - media: TARGETDURATION, MEDIA-SEQUENCE, DISCONTINUITY(-SEQUENCE), EXTINF, BYTERANGE, KEY (AES-128
 *   key URI; Widevine/PlayReady as DRM data; SAMPLE-AES with the identity format ignored, as media3
 *   does), MAP, GAP, PROGRAM-DATE-TIME, START, PLAYLIST-TYPE, ENDLIST.
 * Left out: EXT-X-DEFINE variables, low-latency parts and skips, interstitials, I-frame playlists.
 * Malformed input throws ParserException.
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.UriUtil;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser {
    private static final String[] MEDIA_TAGS = {"#EXT-X-TARGETDURATION", "#EXT-X-MEDIA-SEQUENCE", "#EXTINF", "#EXT-X-KEY",
        "#EXT-X-BYTERANGE", "#EXT-X-DISCONTINUITY", "#EXT-X-DISCONTINUITY-SEQUENCE", "#EXT-X-ENDLIST"};
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern DATE_TIME = Pattern.compile(
        "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)[Tt ](\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?([Zz]|[+-]\\d\\d:?\\d\\d)?");
    private static final String KEYFORMAT_WIDEVINE = "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
    private static final String KEYFORMAT_WIDEVINE_LEGACY = "com.widevine";
    private static final String KEYFORMAT_PLAYREADY = "com.microsoft.playready";

    public HlsPlaylistParser() {}

    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.replace("\uFEFF", "").trim();
            if (!line.isEmpty()) lines.add(line);
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U"))
            throw ParserException.createForMalformedManifest("Input does not start with the #EXTM3U header.", null);
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) return parseMultivariant(uri.toString(), lines);
            for (String tag : MEDIA_TAGS)
                if (line.equals(tag) || line.startsWith(tag + ":")) return parseMedia(uri.toString(), lines);
        }
        throw ParserException.createForMalformedManifest("Failed to parse the playlist, could not identify any tags.", null);
    }

    private static HlsMultivariantPlaylist parseMultivariant(String baseUri, List<String> lines) throws ParserException {
        Map<Uri, HlsMultivariantPlaylist.Variant> variants = new LinkedHashMap<>();
        List<HlsMultivariantPlaylist.Rendition> videos = new ArrayList<>(), audios = new ArrayList<>(),
            subtitles = new ArrayList<>(), captions = new ArrayList<>();
        List<DrmInitData> sessionKeys = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        boolean independent = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("#")) tags.add(line);
            if (line.equals("#EXT-X-INDEPENDENT-SEGMENTS")) independent = true;
            else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attributes = attributes(line);
                String bandwidth = attributes.get("BANDWIDTH");
                if (bandwidth == null) throw ParserException.createForMalformedManifest("Couldn't match BANDWIDTH in " + line, null);
                int width = Format.NO_VALUE, height = Format.NO_VALUE;
                String resolution = attributes.get("RESOLUTION");
                if (resolution != null) {
                    String[] size = resolution.split("x");
                    try {
                        width = Integer.parseInt(size[0]);
                        height = size.length > 1 ? Integer.parseInt(size[1]) : 0;
                    } catch (NumberFormatException e) { width = 0; height = 0; }
                    if (width <= 0 || height <= 0) { width = Format.NO_VALUE; height = Format.NO_VALUE; }
                }
                String average = attributes.get("AVERAGE-BANDWIDTH");
                // Only codecs, size and the two bitrates are set on the variant format here;
                // media3 also gives each variant format an id, the APPLICATION_M3U8 container MIME
                // type, a frame rate and role flags, so code reading those fields sees defaults
                // with this stub.
                Format format = new Format.Builder().setCodecs(attributes.get("CODECS"))
                    .setWidth(width).setHeight(height).setPeakBitrate(integer(bandwidth, line))
                    .setAverageBitrate(average == null ? Format.NO_VALUE : integer(average, line)).build();
                while (++i < lines.size() && lines.get(i).startsWith("#")) tags.add(lines.get(i));
                if (i >= lines.size()) throw ParserException.createForMalformedManifest("#EXT-X-STREAM-INF without a URI", null);
                Uri url = UriUtil.resolveToUri(baseUri, lines.get(i));
                String closedCaptions = attributes.get("CLOSED-CAPTIONS");
                if (!variants.containsKey(url)) variants.put(url, new HlsMultivariantPlaylist.Variant(url, format, attributes.get("VIDEO"),
                    attributes.get("AUDIO"), attributes.get("SUBTITLES"), "NONE".equals(closedCaptions) ? null : closedCaptions));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attributes = attributes(line);
                String uri = attributes.get("URI"), type = String.valueOf(attributes.get("TYPE"));
                String name = String.valueOf(attributes.get("NAME")), groupId = String.valueOf(attributes.get("GROUP-ID"));
                Format format = new Format.Builder().setLabel(name).setLanguage(attributes.get("LANGUAGE"))
                    .setSampleMimeType(type.equals("SUBTITLES") ? MimeTypes.TEXT_VTT : null).build();
                HlsMultivariantPlaylist.Rendition rendition =
                    new HlsMultivariantPlaylist.Rendition(uri == null ? null : UriUtil.resolveToUri(baseUri, uri), format, groupId, name);
                // Closed-caption renditions get no sample MIME type or accessibility channel here,
                // while media3 derives CEA-608 or CEA-708 from INSTREAM-ID; an AUDIO rendition
                // without a URI is dropped here, while media3 keeps its format as the muxed audio
                // format of the variants in that group.
                if (type.equals("CLOSED-CAPTIONS")) captions.add(rendition);
                else if (uri != null && type.equals("VIDEO")) videos.add(rendition);
                else if (uri != null && type.equals("AUDIO")) audios.add(rendition);
                else if (uri != null && type.equals("SUBTITLES")) subtitles.add(rendition);
            } else if (line.startsWith("#EXT-X-SESSION-KEY:")) {
                Map<String, String> attributes = attributes(line);
                DrmInitData.SchemeData data = schemeData(attributes);
                if (data != null && !"NONE".equals(attributes.get("METHOD")))
                    sessionKeys.add(new DrmInitData(encryptionScheme(attributes.get("METHOD")), data));
            }
        }
        return new HlsMultivariantPlaylist(baseUri, tags, new ArrayList<>(variants.values()), videos, audios, subtitles, captions,
            independent, sessionKeys);
    }

    private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) throws ParserException {
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        int playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN, version = 1, discontinuitySequence = 0, relativeDiscontinuity = 0;
        long startOffsetUs = C.TIME_UNSET, targetDurationUs = C.TIME_UNSET, mediaSequence = 0, playlistStartTimeUs = 0;
        boolean independent = false, hasEndTag = false, hasDiscontinuitySequence = false, hasGap = false;
        long segmentDurationUs = 0, segmentStartUs = 0, byteRangeOffset = 0, byteRangeLength = C.LENGTH_UNSET;
        String title = "";
        @Nullable String keyUri = null, keyIv = null, scheme = null;
        Map<String, DrmInitData.SchemeData> schemeDatas = new LinkedHashMap<>();
        @Nullable DrmInitData protectionSchemes = null;
        @Nullable HlsMediaPlaylist.Segment initialization = null;
        for (String line : lines) {
            if (line.startsWith("#")) tags.add(line);
            String value = line.contains(":") ? line.substring(line.indexOf(':') + 1).trim() : "";
            if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                playlistType = value.equals("VOD") ? HlsMediaPlaylist.PLAYLIST_TYPE_VOD
                    : value.equals("EVENT") ? HlsMediaPlaylist.PLAYLIST_TYPE_EVENT : HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN;
            } else if (line.startsWith("#EXT-X-START:")) {
                // Only TIME-OFFSET is read; the PRECISE attribute is ignored, whereas media3 keeps
                // it as the playlist's precise-start flag.
                String offset = attributes(line).get("TIME-OFFSET");
                if (offset == null) throw ParserException.createForMalformedManifest("Couldn't match TIME-OFFSET in " + line, null);
                startOffsetUs = (long) (decimal(offset, line) * 1_000_000);
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationUs = integer(value, line) * 1_000_000L;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try { mediaSequence = Long.parseLong(value); } catch (NumberFormatException e) { throw malformed(line, e); }
            } else if (line.startsWith("#EXT-X-VERSION:")) {
                version = integer(value, line);
            } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                hasDiscontinuitySequence = true;
                discontinuitySequence = integer(value, line);
            } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                relativeDiscontinuity++;
            } else if (line.equals("#EXT-X-INDEPENDENT-SEGMENTS")) {
                independent = true;
            } else if (line.equals("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (line.equals("#EXT-X-GAP")) {
                hasGap = true;
            } else if (line.startsWith("#EXTINF:")) {
                int comma = value.indexOf(',');
                segmentDurationUs = (long) (decimal(comma >= 0 ? value.substring(0, comma) : value, line) * 1_000_000);
                title = comma >= 0 ? value.substring(comma + 1) : "";
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] range = value.split("@");
                byteRangeLength = integer(range[0], line);
                if (range.length > 1) byteRangeOffset = integer(range[1], line);
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                if (playlistStartTimeUs == 0) playlistStartTimeUs = dateTimeMs(value, line) * 1000 - segmentStartUs;
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> attributes = attributes(line);
                String uri = attributes.get("URI");
                if (uri == null) throw ParserException.createForMalformedManifest("Couldn't match URI in " + line, null);
                long mapOffset = 0, mapLength = C.LENGTH_UNSET;
                String range = attributes.get("BYTERANGE");
                if (range != null) {
                    String[] parts = range.split("@");
                    mapLength = integer(parts[0], line);
                    if (parts.length > 1) mapOffset = integer(parts[1], line);
                }
                initialization = new HlsMediaPlaylist.Segment(uri, null, "", 0, relativeDiscontinuity, segmentStartUs, null,
                    keyUri, keyIv, mapOffset, mapLength, false);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attributes = attributes(line);
                String method = String.valueOf(attributes.get("METHOD"));
                String format = attributes.containsKey("KEYFORMAT") ? attributes.get("KEYFORMAT") : "identity";
                keyUri = null;
                keyIv = null;
                if (method.equals("NONE")) {
                    schemeDatas.clear();
                } else if (format.equals("identity")) {
                    if (method.equals("AES-128")) {
                        keyUri = attributes.get("URI");
                        keyIv = attributes.get("IV");
                    }
                } else {
                    if (scheme == null) scheme = encryptionScheme(method);
                    DrmInitData.SchemeData data = schemeData(attributes);
                    if (data != null) schemeDatas.put(format, data);
                }
            } else if (!line.startsWith("#")) {
                @Nullable DrmInitData segmentDrm = null;
                if (!schemeDatas.isEmpty()) {
                    DrmInitData.SchemeData[] datas = schemeDatas.values().toArray(new DrmInitData.SchemeData[0]);
                    segmentDrm = new DrmInitData(scheme, datas);
                    if (protectionSchemes == null) protectionSchemes = new DrmInitData(scheme, datas);
                }
                long sequence = mediaSequence + segments.size();
                String iv = keyUri == null ? null : keyIv != null ? keyIv : Long.toHexString(sequence);
                if (byteRangeLength == C.LENGTH_UNSET) byteRangeOffset = 0;
                segments.add(new HlsMediaPlaylist.Segment(line, initialization, title, segmentDurationUs, relativeDiscontinuity,
                    segmentStartUs, segmentDrm, keyUri, iv, byteRangeOffset, byteRangeLength, hasGap));
                segmentStartUs += segmentDurationUs;
                if (byteRangeLength != C.LENGTH_UNSET) byteRangeOffset += byteRangeLength;
                segmentDurationUs = 0;
                byteRangeLength = C.LENGTH_UNSET;
                title = "";
                hasGap = false;
            }
        }
        return new HlsMediaPlaylist(playlistType, baseUri, tags, startOffsetUs, playlistStartTimeUs, hasDiscontinuitySequence,
            discontinuitySequence, mediaSequence, version, targetDurationUs, independent, hasEndTag, playlistStartTimeUs != 0,
            protectionSchemes, segments);
    }

    /** Attributes of a tag line; quoted values lose their quotes. */
    private static Map<String, String> attributes(String line) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            result.put(matcher.group(1), value.length() >= 2 && value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return result;
    }

    /**
     * Scheme data is built with null init data here; media3 builds PSSH data from the key URI for
     * Widevine and PlayReady key formats, so DRM sessions opened from this stub's data carry no
     * initialization payload.
     */
    @Nullable private static DrmInitData.SchemeData schemeData(Map<String, String> attributes) {
        String format = String.valueOf(attributes.get("KEYFORMAT"));
        if (format.equals(KEYFORMAT_WIDEVINE) || format.equals(KEYFORMAT_WIDEVINE_LEGACY))
            return new DrmInitData.SchemeData(C.WIDEVINE_UUID, "video/mp4", null);
        if (format.equals(KEYFORMAT_PLAYREADY))
            return new DrmInitData.SchemeData(C.PLAYREADY_UUID, "video/mp4", null);
        return null;
    }

    private static String encryptionScheme(@Nullable String method) {
        return "SAMPLE-AES-CENC".equals(method) || "SAMPLE-AES-CTR".equals(method) ? C.CENC_TYPE_cenc : C.CENC_TYPE_cbcs;
    }

    /** An xs:dateTime value in ms since the epoch; without a zone it is UTC. */
    private static long dateTimeMs(String value, String line) throws ParserException {
        Matcher m = DATE_TIME.matcher(value);
        if (!m.matches()) throw ParserException.createForMalformedManifest("Invalid date/time format: " + value, null);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
            Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long ms = calendar.getTimeInMillis();
        if (m.group(7) != null) ms += Math.round(Double.parseDouble("0" + m.group(7)) * 1000);
        String zone = m.group(8);
        if (zone != null && !zone.equalsIgnoreCase("Z")) {
            String digits = zone.replace(":", "");
            int minutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
            ms -= (zone.startsWith("-") ? -minutes : minutes) * 60_000L;
        }
        return ms;
    }

    private static int integer(String value, String line) throws ParserException {
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { throw malformed(line, e); }
    }

    private static double decimal(String value, String line) throws ParserException {
        try { return Double.parseDouble(value.trim()); } catch (NumberFormatException e) { throw malformed(line, e); }
    }

    private static ParserException malformed(String line, Throwable cause) {
        return ParserException.createForMalformedManifest("Malformed line: " + line, cause);
    }
}
