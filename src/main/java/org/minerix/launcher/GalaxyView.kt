/*
 * Paints a full-screen backdrop. If a wallpaper bitmap is available, it is scaled to cover the
 * view and darkened with a tint. Otherwise it draws a radial blue glow with a fixed field of dots.
 * With deferArtwork set, the bitmap comes from artwork.cached rather than artwork.bitmap, and
 * wallpaper() can supply or replace it later. The Paint object is shared by both drawing paths.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Color.rgb
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.max
import kotlin.random.Random

class GalaxyView @JvmOverloads constructor(context: Context, artwork: Artwork = Artwork(context), deferArtwork: Boolean = false) : View(context) {
    private var wallpaper: Bitmap? = if (deferArtwork) artwork.cached("galaxy.jpg", 1600) else artwork.bitmap("galaxy.jpg", 1600)
    private val destination = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Interleaved x/y fractions of the view size, seeded so the star field is stable.
    private val stars = FloatArray(240).also { val random = Random(42); repeat(it.size) { index -> it[index] = random.nextFloat() } }
    private var glow: Shader? = null

    fun wallpaper(bitmap: Bitmap) { if (wallpaper != bitmap) { wallpaper = bitmap; invalidate() } }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The glow is rebuilt for each new size. It is centred at 68% across and 20% down, with a
        // radius of 72% of the width.
        glow = RadialGradient(w * .68f, h * .20f, w * .72f, intArrayOf(rgb(21, 65, 125), rgb(8, 24, 57), rgb(3, 9, 26)), null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        wallpaper?.let { bitmap ->
            val scale = max(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            val drawnWidth = bitmap.width * scale; val drawnHeight = bitmap.height * scale
            destination.set((width - drawnWidth) / 2f, (height - drawnHeight) / 2f, (width + drawnWidth) / 2f, (height + drawnHeight) / 2f)
            paint.isFilterBitmap = true
            canvas.drawBitmap(bitmap, null, destination, paint)
            canvas.drawColor(Color.argb(45, 0, 5, 22))
            return
        }
        paint.shader = glow; canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint); paint.shader = null
        paint.color = rgb(164, 207, 255)
        // 240 values give 120 stars. Star positions are fractions, so the same pattern stretches
        // to any view size.
        for (index in 0 until stars.size step 2) {
            // Index 0, 6, 12 and so on is every third star. That makes 40 stars brighter and
            // larger than the other 80.
            paint.alpha = if (index % 6 == 0) 150 else 65
            canvas.drawCircle(stars[index] * width, stars[index + 1] * height, if (index % 6 == 0) 1.5f else .8f, paint)
        }
        // Restores full alpha. The same paint later draws the wallpaper bitmap, which would
        // otherwise pick up the last star's alpha.
        paint.alpha = 255
    }
}
