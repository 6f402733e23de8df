/*
 * Wraps MainActivity.retryStaleLoad as a no-argument function, passing it the shared
 * loaded flag, the activity, the feature token and the request.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

/**
 * Because loaded is a Ref.BooleanRef shared with its creator, changes to it are seen on both
 * sides.
 */
internal class RetryStaleLoad(
    private val loaded: Ref.BooleanRef,
    private val activity: MainActivity,
    private val featureToken: Int,
    private val request: Int,
) : Function0<Unit> {
    override fun invoke() {
        MainActivity.retryStaleLoad(
            loaded,
            activity,
            featureToken,
            request,
        )
    }
}
