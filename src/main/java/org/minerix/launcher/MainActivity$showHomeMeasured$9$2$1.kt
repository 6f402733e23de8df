/*
 * Wraps showHomeMeasured's local valid check as a no-argument Boolean function, capturing the
 * scope, activity, version, feature token and request it is called with.
 */
package org.minerix.launcher

internal class `MainActivity$showHomeMeasured$9$2$1`(
    private val `$captured`: CombinedPreviewScope,
    private val `this$0`: MainActivity,
    private val `$version`: Long,
    private val `$featureToken`: Int,
    private val `$request`: Int,
) : Function0<Boolean> {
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
