/*
 * Implements CreditsFrameCapture with PixelCopy. It copies the SurfaceView's current frame into
 * the given bitmap and passes the PixelCopy result code to done on the handler's thread.
 */
package org.minerix.launcher

import android.graphics.Bitmap
import android.os.Handler
import android.view.PixelCopy
import android.view.SurfaceView

internal object PlatformCreditsFrameCapture : CreditsFrameCapture {
    override fun valid(surface: SurfaceView) = surface.holder.surface.isValid

    override fun request(
        surface: SurfaceView,
        bitmap: Bitmap,
        done: (Int) -> Unit,
        handler: Handler,
    ) {
        PixelCopy.request(surface, bitmap, { result -> done(result) }, handler)
    }
}
