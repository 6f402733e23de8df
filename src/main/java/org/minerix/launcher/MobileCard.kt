/*
 * Holds one card's display text, playback progress and open action.
 */
package org.minerix.launcher

data class MobileCard(val key: String, val title: String, val image: String, val kind: String, val detail: String = "", val position: Long = 0, val duration: Long = 0, val open: () -> Unit)
