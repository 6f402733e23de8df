/*
 * Wraps showHomeMeasured's local retry action as a no-argument function, passing it the shared
 * loaded flag, the activity, the feature token and the request.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

/**
 * Because loaded is a Ref.BooleanRef shared with its creator, changes to it are seen on both
 * sides.
 */
internal class `MainActivity$showHomeMeasured$9$4$1`(
    private val `$loaded`: Ref.BooleanRef,
    private val `this$0`: MainActivity,
    private val `$featureToken`: Int,
    private val `$request`: Int,
) : Function0<Unit> {
    override fun invoke() {
        MainActivity.`showHomeMeasured$lambda$101$retry`(
            `$loaded`,
            `this$0`,
            `$featureToken`,
            `$request`,
        )
    }
}
