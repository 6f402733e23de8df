/*
 * Holds twelve values fixed at construction and, when called with one list, forwards them in field
 * order to MainActivity.applyPreviewItems with that list appended as the final argument.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

public class `MainActivity$$ExternalSyntheticLambda11`(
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
     * The Ref holders are stored, not copied, so every call shares them.
     */
    public override operator fun invoke(p1: List<Any?>): Any? {
        return MainActivity.applyPreviewItems(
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
