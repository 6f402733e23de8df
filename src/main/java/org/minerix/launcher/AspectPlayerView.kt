package org.minerix.launcher

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * PlayerView whose presentation follows the chosen [PlayerAspect]. The default
 * (Auto) keeps the ratio reported for the content, while Wide and Classic force
 * 16:9 and 4:3.
 */
@UnstableApi
class AspectPlayerView(c: Context) : PlayerView(c) {
    private var sourceRatio = 0f // last ratio reported for the content

    var aspect: PlayerAspect = PlayerAspect.AUTO
        set(value) {
            field = value
            setResizeMode(
                when (value) {
                    PlayerAspect.FILL, PlayerAspect.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    PlayerAspect.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                },
            )
            applyRatio()
        }

    override fun onContentAspectRatioChanged(frame: AspectRatioFrameLayout?, ratio: Float) {
        sourceRatio = ratio
        super.onContentAspectRatioChanged(
            frame,
            when (aspect) {
                PlayerAspect.WIDE -> 16f / 9f
                PlayerAspect.CLASSIC -> 4f / 3f
                else -> ratio
            },
        )
    }

    /** Re-applies the last reported ratio under the current aspect. */
    private fun applyRatio() {
        val frame = findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
        super.onContentAspectRatioChanged(
            frame,
            when (aspect) {
                PlayerAspect.WIDE -> 16f / 9f
                PlayerAspect.CLASSIC -> 4f / 3f
                else -> sourceRatio
            },
        )
    }
}
