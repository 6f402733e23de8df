/*
 * Holds fourteen values fixed at construction and, when called with no argument, passes them in
 * field order to MainActivity.startHomeWhenReady, returning its Boolean unchanged.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

public class StartHomeWhenReady(
    val activity: MainActivity,
    val fresh: Boolean,
    val asked: Ref.BooleanRef,
    val started: Ref.LongRef,
    val entries: Ref.ObjectRef<Any?>,
    val version: Ref.LongRef,
    val loaded: Ref.BooleanRef,
    val request: Int,
    val pending: Ref.ObjectRef<Any?>,
    val cards: List<Any?>,
    val images: List<Any?>,
    val titles: List<Any?>,
    val sources: List<Any?>,
    val slots: List<Any?>,
) : Function0<Boolean> {
    /**
     * Every call receives the same Ref holders, so values one call writes into them persist into
     * the next.
     */
    public override operator fun invoke(): Boolean {
        return MainActivity.startHomeWhenReady(
            activity,
            fresh,
            asked,
            started,
            entries,
            version,
            loaded,
            request,
            pending,
            cards,
            images,
            titles,
            sources,
            slots,
        )
    }
}
