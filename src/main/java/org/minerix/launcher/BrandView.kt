/*
 * Draws the MineRix wordmark and a swoosh shape, each filled with its own gradient. The drawing is
 * laid out in a fixed 250 by 78 unit space and scaled uniformly to fit the view. A single shared
 * paint has its shader swapped between the two draws.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

class BrandView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The color positions are null, so the three colors spread evenly from y=10 to y=62 in design
     * units.
     */
    private val wordmark = LinearGradient(0f, 10f, 0f, 62f, intArrayOf(0xffffffff.toInt(), 0xffffffff.toInt(), 0xff54d9ff.toInt()), null, Shader.TileMode.CLAMP)
    private val swooshFill = LinearGradient(43f, 60f, 153f, 70f, 0xff5341ff.toInt(), 0xff5cefff.toInt(), Shader.TileMode.CLAMP)
    private val brandTypeface = Typeface.create("sans-serif-rounded", Typeface.BOLD)
    /**
     * The two cubics share the endpoints (43,62) and (153,58) but bulge differently, so the filled
     * region between them forms a crescent.
     */
    private val swoosh = Path().apply {
        moveTo(43f, 62f)
        cubicTo(78f, 77f, 115f, 72f, 153f, 58f)
        cubicTo(130f, 81f, 81f, 86f, 43f, 62f)
        close()
    }

    init {
        contentDescription = "MineRix"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        // The smaller ratio lets the 250x78 design fit without stretching; for example, a 500x78
        // view gives min(2, 1) = 1.
        val scale = min(width / 250f, height / 78f)
        canvas.save()
        canvas.scale(scale, scale)
        paint.typeface = brandTypeface
        paint.textSize = 51f
        paint.shader = wordmark
        canvas.drawText("MineRix", 0f, 53f, paint)
        paint.shader = swooshFill
        canvas.drawPath(swoosh, paint)
        // Clearing the shader stops the gradient from carrying over to later use of this paint,
        // and restore undoes the scale.
        paint.shader = null
        canvas.restore()
    }
}
