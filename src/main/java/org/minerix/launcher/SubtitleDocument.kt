/*
 * Subtitle text with its extension; bytes() encodes it as UTF-8.
 */
package org.minerix.launcher

data class SubtitleDocument(val name: String, val text: String, val extension: String) {
    fun bytes(): ByteArray = text.toByteArray(Charsets.UTF_8)
}
