/*
 * Stateless check for whether pending genre work should give way to another missing key.
 */
package org.minerix.launcher

/** Pending genre work yields to a different missing key when it is already
 * displayed or no longer visible. */
internal object GenreWork {
  fun shouldYield(pending: String?, displayed: Boolean, missing: String?,
    visible: Set<String>) = pending != null && missing != null &&
    pending != missing && (displayed || pending !in visible)
}
