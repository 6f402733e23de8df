/*
 * Orders decoders by one flag: negating softwareOnly makes software-only codecs compare as false
 * and sort before hardware codecs.
 */
package org.minerix.launcher

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

/** Puts software-only codecs first; a stable sort keeps ExoPlayer's priority order otherwise. */
@UnstableApi
class SoftwareLastComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo) = compareValues(!a.softwareOnly, !b.softwareOnly)
}
