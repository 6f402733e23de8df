/*
 * Holds twelve values fixed at construction and, when called with one list, forwards them in field
 * order to MainActivity.applyPreviewItems with that list appended as the final argument.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

public class ApplyPreviewItems(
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
     * The Ref holders are stored, not copied, so every call shares them.
     */
    public override operator fun invoke(items: List<Any?>): Any? {
        return MainActivity.applyPreviewItems(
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
