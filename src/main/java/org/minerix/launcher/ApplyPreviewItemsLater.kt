/*
 * Carries the same twelve captured values as ApplyPreviewItems, but hands
 * them, plus the single list argument as the last parameter, to
 * MainActivity.applyPreviewItemsLater instead of applyPreviewItems.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

public class ApplyPreviewItemsLater(
    val scope: CombinedPreviewScope,
    val activity: MainActivity,
    val version: Long,
    val featureToken: Int,
    val request: Int,
    val pending: Ref.ObjectRef<Any?>,
    val cards: List<Any?>,
    val images: List<Any?>,
    val titles: List<Any?>,
    val sources: List<Any?>,
    val slots: List<Any?>,
    val real: Ref.BooleanRef,
) : Function1<List<Any?>, Any?> {
    /**
     * Returns applyPreviewItemsLater's result, and the captured Ref holders are shared across
     * calls.
     */
    public override operator fun invoke(items: List<Any?>): Any? {
        return MainActivity.applyPreviewItemsLater(
            scope,
            activity,
            version,
            featureToken,
            request,
            pending,
            cards,
            images,
            titles,
            sources,
            slots,
            real,
            items,
        )
    }
}
