/*
 * Holds fourteen values fixed at construction and, when called with no argument, passes them in
 * field order to MainActivity.startHomeWhenReady, returning its Boolean unchanged.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

public class `MainActivity$$ExternalSyntheticLambda25`(
    val `f$0`: MainActivity,
    val `f$1`: Boolean,
    val `f$2`: Ref.BooleanRef,
    val `f$3`: Ref.LongRef,
    val `f$4`: Ref.ObjectRef<Any?>,
    val `f$5`: Ref.LongRef,
    val `f$6`: Ref.BooleanRef,
    val `f$7`: Int,
    val `f$8`: Ref.ObjectRef<Any?>,
    val `f$9`: List<Any?>,
    val `f$10`: List<Any?>,
    val `f$11`: List<Any?>,
    val `f$12`: List<Any?>,
    val `f$13`: List<Any?>,
) : Function0<Boolean> {
    /**
     * Every call receives the same Ref holders, so values one call writes into them persist into
     * the next.
     */
    public override operator fun invoke(): Boolean {
        return MainActivity.startHomeWhenReady(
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
        )
    }
}
