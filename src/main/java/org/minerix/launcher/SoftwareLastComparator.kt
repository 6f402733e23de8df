/*
 * Orders decoders by one flag: software-only codecs compare as true and sort after hardware
 * codecs.
 */
package org.minerix.launcher

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

/** Puts software-only codecs last; a stable sort keeps ExoPlayer's priority order otherwise. */
@UnstableApi
class SoftwareLastComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo) = compareValues(a.softwareOnly, b.softwareOnly)
}
