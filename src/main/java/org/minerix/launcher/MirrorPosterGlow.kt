/*
 * Draws a three-layer glowing rounded outline into a view's overlay. The layers are the same
 * rounded rectangle stroked from wide and faint to thin and bright. The attach function sizes the
 * bounds to the view and registers for layout changes, so the outline follows resizes. The detach
 * function undoes both registrations.
 */
package org.minerix.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View

/** A glowing rounded outline drawn in a view's overlay, kept at the view's size. */
internal class MirrorPosterGlow(private val unit: Float) : Drawable(), View.OnLayoutChangeListener {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    override fun draw(canvas: Canvas) {
        val inset = 5f * unit
        // With unit 2 the inset is 10, so views 20 pixels or narrower, or 20 or shorter, draw
        // nothing.
        if (bounds.width() <= 2f * inset || bounds.height() <= 2f * inset) return
        // Wide, low-alpha strokes go first so the narrower, brighter ones paint over their centre.
        drawStroke(canvas, inset, 7f, 0x2859D9FF)
        drawStroke(canvas, inset, 4f, 0x6459D9FF)
        drawStroke(canvas, inset, 1.5f, 0xFF8AE8FF.toInt())
    }

    private fun drawStroke(canvas: Canvas, inset: Float, width: Float, color: Int) {
        paint.color = color
        paint.strokeWidth = width * unit
        // Stroke widths and the corner radius both scale with unit, and the rectangle's edges sit
        // inset units inside the bounds.
        canvas.drawRoundRect(
            bounds.left + inset, bounds.top + inset,
            bounds.right - inset, bounds.bottom - inset,
            5f * unit, 5f * unit, paint,
        )
    }

    fun attach(art: View) {
        setBounds(0, 0, art.width, art.height)
        art.addOnLayoutChangeListener(this)
        art.overlay.add(this)
    }

    fun detach(art: View) {
        art.removeOnLayoutChangeListener(this)
        art.overlay.remove(this)
    }

    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int,
        ol: Int, ot: Int, or: Int, ob: Int) {
        // Bounds are reset only when the size changes, and always from origin 0,0 as in attach.
        if (bounds.width() != r - l || bounds.height() != b - t) setBounds(0, 0, r - l, b - t)
    }

    /**
     * Alpha and color filters are ignored, so the stroke colors stay fixed.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
