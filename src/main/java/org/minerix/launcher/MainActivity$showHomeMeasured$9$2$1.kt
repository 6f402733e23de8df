/*
 * Wraps showHomeMeasured's local valid check as a no-argument Boolean function, capturing the
 * scope, activity, version, feature token and request it is called with.
 */
package org.minerix.launcher

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The superclass arguments give arity 0, the name valid and its JVM signature for reflection.
 */
internal class `MainActivity$showHomeMeasured$9$2$1`(
    private val `$captured`: CombinedPreviewScope,
    private val `this$0`: MainActivity,
    private val `$version`: Long,
    private val `$featureToken`: Int,
    private val `$request`: Int,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "valid",
    "showHomeMeasured\$lambda\$101\$valid(Lorg/minerix/launcher/CombinedPreviewScope;Lorg/minerix/launcher/MainActivity;JII)Z",
    0,
), Function0<Boolean> {
    override fun invoke(): Boolean {
        return MainActivity.`showHomeMeasured$lambda$101$valid`(
            `$captured`,
            `this$0`,
            `$version`,
            `$featureToken`,
            `$request`,
        )
    }
}
