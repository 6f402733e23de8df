/*
 * The aspect modes, each with its display label.
 */
package org.minerix.launcher

/** Video aspect modes offered by the player. */
enum class PlayerAspect(val label: String) {
    AUTO("Auto / Original"), FIT("Fit"), FILL("Fill (crop)"), STRETCH("Stretch"),
    WIDE("16:9"), CLASSIC("4:3"), ZOOM("Zoom");
    /**
     * Matches the exact enum name, so null, unknown or differently cased values give AUTO.
     */
    companion object { fun parse(value: String?) = entries.firstOrNull { it.name == value } ?: AUTO }
}
