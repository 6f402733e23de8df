/*
 * Names the two permit roles and their JSON wire strings.
 */
package org.minerix.launcher

enum class MirrorPermitRole(val wire: String) {
    HOST("host"),
    REQUESTER("requester"),
}
