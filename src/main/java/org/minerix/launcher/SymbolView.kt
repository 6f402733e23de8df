/*
 * Draws white line icons for a view, with the shape chosen by the kind string passed at
 * construction. onDraw maps a 48x48 drawing box onto the view and draws with one shared Paint and
 * one shared Path, resetting the Path before each shape. Some kinds switch the Paint to FILL
 * partway through, so each draw sets the colour, width and stroke style again first.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class SymbolView @JvmOverloads constructor(context: Context, private val kind: String = "Settings") : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shape = Path()

    // Centres of the film-reel holes as x, y pairs.
    private val reelHoles = floatArrayOf(17f, 16f, 31f, 16f, 17f, 31f, 31f, 31f)

    // Symbols are drawn in a 48x48 box scaled to the view size; unknown kinds draw a gear.
    override fun onDraw(canvas: Canvas) {
        // Paired with the restore at the end, so the scale does not carry over to later drawing on
        // the same canvas.
        canvas.save()
        // Each axis is scaled separately, so a 96x48 view gets x scale 2 and y scale 1 and the
        // symbol stretches.
        canvas.scale(width / 48f, height / 48f)
        paint.color = Color.WHITE
        paint.strokeWidth = 2.5f
        // Needed on every draw because the Paint is a field and the Movies and TV Shows branches
        // leave it set to FILL.
        paint.style = Paint.Style.STROKE
        // Movies steps through reelHoles two values at a time to place four filled holes. TV Shows
        // fills a play triangle, and Live TV adds two antenna lines instead. The gear draws eight
        // teeth, each rotated 45 degrees about the centre, and saves and restores around each
        // tooth so the rotations do not add up.
        when (kind) {
            "Search" -> { canvas.drawCircle(20f, 20f, 13f, paint); canvas.drawLine(30f, 30f, 43f, 43f, paint) }
            "Movies" -> { canvas.drawCircle(24f, 24f, 19f, paint); paint.style = Paint.Style.FILL; var i = 0; while (i < reelHoles.size) { canvas.drawCircle(reelHoles[i], reelHoles[i + 1], 5f, paint); i += 2 } }
            "TV Shows", "Live TV" -> { canvas.drawRoundRect(5f, 10f, 43f, 36f, 4f, 4f, paint); canvas.drawLine(17f, 41f, 31f, 41f, paint); if (kind == "Live TV") { canvas.drawLine(15f, 3f, 24f, 10f, paint); canvas.drawLine(33f, 3f, 24f, 10f, paint) } else { paint.style = Paint.Style.FILL; shape.reset(); shape.moveTo(20f, 17f); shape.lineTo(31f, 23f); shape.lineTo(20f, 30f); shape.close(); canvas.drawPath(shape, paint) } }
            "Sport" -> { canvas.drawCircle(24f, 24f, 19f, paint); shape.reset(); shape.moveTo(24f, 14f); shape.lineTo(34f, 21f); shape.lineTo(30f, 32f); shape.lineTo(18f, 32f); shape.lineTo(14f, 21f); shape.close(); canvas.drawPath(shape, paint); canvas.drawLine(24f, 5f, 24f, 14f, paint); canvas.drawLine(5f, 20f, 14f, 21f, paint); canvas.drawLine(43f, 20f, 34f, 21f, paint) }
            "Apps" -> { for (x in listOf(8f, 28f)) for (y in listOf(8f, 28f)) canvas.drawRoundRect(x, y, x + 12f, y + 12f, 2f, 2f, paint) }
            "Play" -> { shape.reset(); shape.moveTo(15f, 8f); shape.lineTo(39f, 24f); shape.lineTo(15f, 40f); shape.close(); canvas.drawPath(shape, paint) }
            "Home" -> { shape.reset(); shape.moveTo(5f, 23f); shape.lineTo(24f, 6f); shape.lineTo(43f, 23f); canvas.drawPath(shape, paint); canvas.drawLine(10f, 20f, 10f, 42f, paint); canvas.drawLine(38f, 20f, 38f, 42f, paint); canvas.drawLine(10f, 42f, 38f, 42f, paint); canvas.drawRect(20f, 29f, 28f, 42f, paint) }
            else -> { canvas.drawCircle(24f, 24f, 11f, paint); canvas.drawCircle(24f, 24f, 4f, paint); for (i in 0 until 8) { canvas.save(); canvas.rotate(i * 45f, 24f, 24f); canvas.drawLine(24f, 7f, 24f, 13f, paint); canvas.restore() } }
        }
        canvas.restore()
    }
}
