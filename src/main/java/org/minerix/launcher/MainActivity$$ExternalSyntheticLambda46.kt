/*
 * Carries the same twelve captured values as MainActivity$$ExternalSyntheticLambda11, but hands
 * them, plus the single list argument as the last parameter, to
 * MainActivity.applyPreviewItemsLater instead of applyPreviewItems.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

public class `MainActivity$$ExternalSyntheticLambda46`(
    val `f$0`: CombinedPreviewScope,
    val `f$1`: MainActivity,
    val `f$2`: Long,
    val `f$3`: Int,
    val `f$4`: Int,
    val `f$5`: Ref.ObjectRef<Any?>,
    val `f$6`: List<Any?>,
    val `f$7`: List<Any?>,
    val `f$8`: List<Any?>,
    val `f$9`: List<Any?>,
    val `f$10`: List<Any?>,
    val `f$11`: Ref.BooleanRef,
) : Function1<List<Any?>, Any?> {
    /**
     * Returns applyPreviewItemsLater's result, and the captured Ref holders are shared across
     * calls.
     */
    public override operator fun invoke(p1: List<Any?>): Any? {
        return MainActivity.applyPreviewItemsLater(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`,
            `f$6`,
            `f$7`,
            `f$8`,
            `f$9`,
            `f$10`,
            `f$11`,
            p1,
        )
    }
}
