/*
 * Paints a full-screen backdrop: a radial gradient centred near the top-right, overlaid with a
 * fixed scatter of faint dots. The view reports itself opaque because the gradient rectangle
 * covers every pixel.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

class CinemaBackground(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var fill: Shader? = null

    /**
     * The gradient depends on the view's size, so it is rebuilt here; it is null until the first
     * layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        fill = RadialGradient(
            w * 0.82f, h * 0.18f, w * 0.90f,
            intArrayOf(0xff123863.toInt(), 0xff08172e.toInt(), 0xff030b1b.toInt()), null, Shader.TileMode.CLAMP,
        )
    }

    override fun isOpaque() = true

    override fun onDraw(canvas: Canvas) {
        paint.alpha = 255
        paint.shader = fill
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
        paint.color = 0x406c9ec9
        // Fixed pseudo-random scatter of small dots
        for (i in 0 until 38) {
            // The positions are deterministic, so the dots never move between redraws. For i = 0,
            // x is 31/991 of the width and y is 17/487 of the height.
            val x = ((i * 137 + 31) % 991) / 991f * width
            val y = ((i * 73 + 17) % 487) / 487f * height
            // Every seventh dot, starting at i = 0, is drawn larger.
            canvas.drawCircle(x, y, if (i % 7 == 0) 1.5f else 0.8f, paint)
        }
    }
}
