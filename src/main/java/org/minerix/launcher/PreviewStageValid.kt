/*
 * Wraps MainActivity.stageValid as a no-argument Boolean function, capturing the
 * scope, activity, version, feature token and request it is called with.
 */
package org.minerix.launcher

internal class PreviewStageValid(
    private val captured: CombinedPreviewScope,
    private val activity: MainActivity,
    private val version: Long,
    private val featureToken: Int,
    private val request: Int,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return MainActivity.stageValid(
            captured,
            activity,
            version,
            featureToken,
            request,
        )
    }
}
