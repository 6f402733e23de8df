/*
 * Derives a source's video height and caption availability from JSON and scores its quality by
 * height or name labels. read restores what json wrote, and parse inspects stream-info output.
 * quality falls back to regex labels only when no valid height is known.
 */
package org.minerix.launcher

import java.util.Locale
import org.json.JSONObject

data class SourceFeatures(val height:Int=0,val captions:Boolean=false) {
    fun json(): JSONObject = JSONObject().put("height",height).put("captions",captions)

    companion object {
        // Resolution labels checked in order; the first matching one wins.
        private val labels = listOf(
            4320 to Regex("""(?i)\b(?:4320p|8k)\b"""),
            2160 to Regex("""(?i)\b(?:2160p|4k|uhd)\b"""),
            1080 to Regex("""(?i)\b(?:1080[pi]|fhd)\b"""),
            720  to Regex("""(?i)\b(?:720p|hd)\b"""),
            576  to Regex("""(?i)\b(?:576[pi]|480[pi]|sd)\b"""),
        )

        // Subtitle codecs that count as captions.
        private val textCodecs = setOf(
            "subrip",
            "srt",
            "webvtt",
            "vtt",
            "ass",
            "ssa",
            "mov_text",
            "ttml",
            "dvb_subtitle",
            "hdmv_pgs_subtitle",
            "dvd_subtitle",
            "cea_608",
            "cea_708"
        )

        fun read(value: JSONObject?): SourceFeatures {
            // Heights outside 144..4320 are stored as 0, and a null object yields the default
            // features.
            val height = value?.optInt("height")?.takeIf { it in 144..4320 } ?: 0
            return SourceFeatures(height, value?.optBoolean("captions")==true)
        }

        fun parse(info: JSONObject): SourceFeatures {
            val video = info.optJSONObject("video")
            // Prefer the nested video height, then the top-level one; fall back
            // to the first video stream below.
            var height = listOf(video?.optInt("height") ?: 0, info.optInt("height"))
                .firstOrNull { it in 144..4320 } ?: 0
            var captions=false
            listOf("streams","subtitle_tracks").forEach { key ->
                val streams=info.optJSONArray(key)?:return@forEach
                // Only the first 64 entries of each array are scanned. In streams, only
                // subtitle-typed entries count toward captions, while every subtitle_tracks entry
                // is checked by codec name.
                for (i in 0 until minOf(streams.length(),64)){
                    val stream=streams.optJSONObject(i)?:continue
                    // A video stream supplies the height only while it is still 0. An out-of-range
                    // value leaves it at 0, so a later stream can still set it.
                    if (key=="streams" && stream.optString("codec_type")=="video" && height==0)
                        height=stream.optInt("height").takeIf { it in 144..4320 } ?: 0
                    if ((key!="streams" || stream.optString("codec_type")=="subtitle") &&
                        stream.optString("codec_name").lowercase(Locale.ROOT) in textCodecs)
                        captions=true
                }
            }
            return SourceFeatures(height,captions)
        }

        fun quality(name: String, features: SourceFeatures?): Int {
            // A valid measured height wins outright. Otherwise only the first 300 name characters
            // are searched, so "Movie 4K HDR" without features scores 2160.
            features?.height?.takeIf { it in 144..4320 }?.let { return it }
            return labels.firstOrNull { (_, pattern) -> pattern.containsMatchIn(name.take(300)) }?.first
                ?: 0  // no recognised label
        }
    }
}
