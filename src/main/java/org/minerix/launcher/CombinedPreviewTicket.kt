/*
 * A ticket stays current only while the epoch, scope and provider version all equal the recorded
 * ones and `checking` and `visible` are both true.
 */
package org.minerix.launcher

data class CombinedPreviewTicket(val epoch: Int, val scope: CombinedPreviewScope, val providerVersion: Long) {
    fun current(epoch: Int, scope: CombinedPreviewScope, providerVersion: Long, checking: Boolean, visible: Boolean): Boolean =
        this.epoch == epoch && this.scope == scope && this.providerVersion == providerVersion && checking && visible
}
