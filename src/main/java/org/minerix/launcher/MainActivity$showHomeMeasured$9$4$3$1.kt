/*
 * Wraps the same showHomeMeasured valid check as MainActivity$showHomeMeasured$9$2$1, with
 * identical captures, so this path tests against the same scope, version, feature token and
 * request.
 */
package org.minerix.launcher

internal class `MainActivity$showHomeMeasured$9$4$3$1`(
    private val `$captured`: CombinedPreviewScope,
    private val `this$0`: MainActivity,
    private val `$version`: Long,
    private val `$featureToken`: Int,
    private val `$request`: Int,
) : Function0<Boolean> {
    /**
     * Returns the check's answer fresh on every call.
     */
    override fun invoke(): Boolean {
        return MainActivity.`showHomeMeasured$lambda$101$valid`(
            `$captured`,
            `this$0`,
            `$version`,
            `$featureToken`,
            `$request`,
        )
    }
}
