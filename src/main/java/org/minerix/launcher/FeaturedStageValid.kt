/*
 * Wraps the same MainActivity.stageValid check as PreviewStageValid, with
 * identical captures, so this path tests against the same scope, version, feature token and
 * request.
 */
package org.minerix.launcher

internal class FeaturedStageValid(
    private val captured: CombinedPreviewScope,
    private val activity: MainActivity,
    private val version: Long,
    private val featureToken: Int,
    private val request: Int,
) : Function0<Boolean> {
    /**
     * Returns the check's answer fresh on every call.
     */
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
