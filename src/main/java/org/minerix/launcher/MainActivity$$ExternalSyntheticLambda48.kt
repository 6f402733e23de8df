/*
 * Holds a CombinedFeatured, a CombinedPreviewScope, the activity and eleven more values, and
 * forwards all fourteen in field order, then the incoming list, to
 * MainActivity.applyFeaturedItems.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

public class `MainActivity$$ExternalSyntheticLambda48`(
    val `f$0`: CombinedFeatured,
    val `f$1`: CombinedPreviewScope,
    val `f$2`: MainActivity,
    val `f$3`: Long,
    val `f$4`: Int,
    val `f$5`: Int,
    val `f$6`: Ref.BooleanRef,
    val `f$7`: Ref.BooleanRef,
    val `f$8`: Ref.ObjectRef<Any?>,
    val `f$9`: List<Any?>,
    val `f$10`: List<Any?>,
    val `f$11`: List<Any?>,
    val `f$12`: List<Any?>,
    val `f$13`: List<Any?>,
) : Function1<List<Any?>, Any?> {
    /**
     * It carries two shared Ref.BooleanRef holders, f$6 and f$7, and returns the result of
     * applyFeaturedItems as is.
     */
    public override operator fun invoke(p1: List<Any?>): Any? {
        return MainActivity.applyFeaturedItems(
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
            `f$12`,
            `f$13`,
            p1,
        )
    }
}
