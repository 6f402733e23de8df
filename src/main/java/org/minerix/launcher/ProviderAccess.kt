/*
 * Reports whether a connection limit is reached or has room; an unknown or non-positive maximum
 * makes both false.
 */
package org.minerix.launcher

data class ProviderAccess(
    val maximum: Int?,
    val active: Int?
) {
    val full: Boolean
        get() = maximum != null && maximum > 0 && active != null && active >= maximum
    val hasRoom: Boolean
        get() = maximum != null && maximum > 0 && active != null && active < maximum
}
