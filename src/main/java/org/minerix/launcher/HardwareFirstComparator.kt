/*
 * Puts codecs that are not software-only first, since false sorts before true; other ties compare
 * equal.
 */
package org.minerix.launcher

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

internal class HardwareFirstComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int =
        compareValues(a.softwareOnly, b.softwareOnly)
}
