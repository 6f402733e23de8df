/*
 * Abstracts copying a SurfaceView into a bitmap, reporting an integer result code on a handler.
 */
package org.minerix.launcher

import android.graphics.Bitmap
import android.os.Handler
import android.view.SurfaceView

internal interface CreditsFrameCapture {
    fun valid(surface: SurfaceView): Boolean
    fun request(surface: SurfaceView, bitmap: Bitmap, done: (Int) -> Unit, handler: Handler)
}
