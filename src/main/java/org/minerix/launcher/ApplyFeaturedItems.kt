/*
 * Holds a CombinedFeatured, a CombinedPreviewScope, the activity and eleven more values, and
 * forwards all fourteen in field order, then the incoming list, to
 * MainActivity.applyFeaturedItems.
 */
package org.minerix.launcher

import kotlin.jvm.internal.Ref

public class ApplyFeaturedItems(
    val featured: CombinedFeatured,
    val scope: CombinedPreviewScope,
    val activity: MainActivity,
    val version: Long,
    val featureToken: Int,
    val request: Int,
    val real: Ref.BooleanRef,
    val loaded: Ref.BooleanRef,
    val pending: Ref.ObjectRef<Any?>,
    val cards: List<Any?>,
    val images: List<Any?>,
    val titles: List<Any?>,
    val sources: List<Any?>,
    val slots: List<Any?>,
) : Function1<List<Any?>, Any?> {
    /**
     * It carries two shared Ref.BooleanRef holders, real and loaded, and returns the result of
     * applyFeaturedItems as is.
     */
    public override operator fun invoke(items: List<Any?>): Any? {
        return MainActivity.applyFeaturedItems(
            featured,
            scope,
            activity,
            version,
            featureToken,
            request,
            real,
            loaded,
            pending,
            cards,
            images,
            titles,
            sources,
            slots,
            items,
        )
    }
}
