/*
 * Draws a custom rounded track under the stock media3 time bar, which paints its own segments
 * transparent. The overridden setters cache the duration, position and buffered position before
 * passing them on, and a scrub listener holds the dragged position while the user drags. onDraw
 * then layers three rounded bars that all start at the same left edge: the full track, the
 * buffered extent and the played extent. Each later bar covers the start of the earlier ones, and
 * the base class draws its scrubber last, on top.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar

/**
 * Slim scrub bar whose played segment follows the player accent and whose
 * unavailable tail uses a soft white.
 */
public class PlayerRoundedTimeBar @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
) : DefaultTimeBar(c, attrs) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    private var duration = 0L
    private var position = 0L
    private var buffered = 0L
    /**
     * Non-null only between scrub start and stop; while set, it replaces the player position for
     * the played bar so the fill follows the drag.
     */
    private var scrubPosition: Long? = null
    private val accent: Int

    init {
        val value = TypedValue()
        c.theme.resolveAttribute(android.R.attr.colorAccent, value, true)
        // Played segment uses the theme's accent color.
        accent = value.data
        // Paint the native segments transparent; the track is drawn in onDraw.
        setPlayedColor(Color.TRANSPARENT)
        setBufferedColor(Color.TRANSPARENT)
        setUnplayedColor(Color.TRANSPARENT)
        // Each callback invalidates so onDraw runs again with the new scrub state.
        addListener(
            object : TimeBar.OnScrubListener {
                override fun onScrubStart(
                    timeBar: TimeBar,
                    position: Long,
                ) {
                    scrubPosition = position
                    invalidate()
                }

                override fun onScrubMove(
                    timeBar: TimeBar,
                    position: Long,
                ) {
                    scrubPosition = position
                    invalidate()
                }

                override fun onScrubStop(
                    timeBar: TimeBar,
                    position: Long,
                    canceled: Boolean,
                ) {
                    // Clearing on stop, including a cancelled scrub, returns the played bar to the
                    // last position the player set.
                    scrubPosition = null
                    invalidate()
                }
            },
        )
    }

    public override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        // Drop any bottom margin so the bar sits flush with its container.
        if (params is ViewGroup.MarginLayoutParams) params.bottomMargin = 0
        super.setLayoutParams(params)
    }

    /**
     * Cached for onDraw; the super call still updates the stock bar and its scrubber.
     */
    public override fun setDuration(duration: Long) {
        this.duration = duration
        super.setDuration(duration)
    }

    public override fun setPosition(position: Long) {
        this.position = position
        super.setPosition(position)
    }

    public override fun setBufferedPosition(position: Long) {
        buffered = position
        super.setBufferedPosition(position)
    }

    override fun onDraw(canvas: Canvas) {
        // The track is inset 8dp on each side beyond padding; e.g. width 400px at density 2 with
        // no padding gives left 16 and right 384.
        val left = paddingLeft + 8f * density
        val right = width - paddingRight - 8f * density
        val center = height / 2f
        // The rectangle reaches trackHeight above and below center, so the bar is twice this tall
        // with fully rounded ends.
        val trackHeight = 2f * density

        onDrawTrack(left, center, trackHeight, canvas, right, 0x55FFFFFF)
        // With zero or negative duration only the base track is drawn, which also avoids dividing
        // by zero.
        if (duration > 0) {
            val width = right - left
            // Fractions are clamped to 0..1, so a value past the duration never draws beyond
            // right; e.g. 50 s buffered of 200 s over 368px ends 92px after left.
            onDrawTrack(
                left,
                center,
                trackHeight,
                canvas,
                left + width * (
                    buffered.toDouble() / duration
                ).coerceIn(0.0, 1.0).toFloat(),
                0x99FFFFFF.toInt(),
            )
            onDrawTrack(
                left,
                center,
                trackHeight,
                canvas,
                left + width * (
                    (scrubPosition ?: position).toDouble() / duration
                ).coerceIn(0.0, 1.0).toFloat(),
                accent,
            )
        }
        // Let the base class draw on top of the custom track.
        super.onDraw(canvas)
    }

    private fun onDrawTrack(
        left: Float,
        center: Float,
        trackHeight: Float,
        canvas: Canvas,
        right: Float,
        color: Int,
    ) {
        // Zero progress gives right equal to left, so nothing is drawn.
        if (right <= left) return
        paint.color = color
        rect.set(left, center - trackHeight, right, center + trackHeight)
        canvas.drawRoundRect(rect, trackHeight, trackHeight, paint)
    }
}
