/*
 * Names the two permit purposes and their JSON wire strings.
 */
package org.minerix.launcher

enum class MirrorPermitPurpose(val wire: String) {
    OBSERVE("observe"),
    JOIN("join"),
}
