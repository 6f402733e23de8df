/*
 * Loads images from app assets at a bounded size and keeps them in a synchronized in-memory map
 * keyed by asset name and edge. bitmap looks in the map first; otherwise it decodes in two passes
 * and stores the result. drawable wraps the bitmap for use in views. No code here removes entries.
 */
package org.minerix.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import kotlin.math.min

/** Loads asset images scaled down to a maximum edge and caches them. */
class Artwork(private val context: Context) {
    private data class Key(val name: String, val edge: Int)

    private val cache = mutableMapOf<Key, Bitmap>()

    fun cached(name: String, maxEdge: Int): Bitmap? = synchronized(cache) {
        cache[Key(name, maxEdge)]
    }

    /** Decodes, scales and caches an asset. */
    fun bitmap(name: String, maxEdge: Int): Bitmap? = cached(name, maxEdge)?.also {
        CataloguePerf.event("artwork.cache.hit")
    } ?: runCatching {
        // Any exception while opening or decoding makes bitmap return null.
        CataloguePerf.measure("artwork.decode") {
            // The first pass reads only the image dimensions; the bitmap it returns is null and is
            // discarded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.assets.open(name).use { BitmapFactory.decodeStream(it, null, bounds) }
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
                // Power-of-two subsampling stops once the longest edge is at most twice maxEdge.
                // Example: for 2000 px and maxEdge 300, the sizes go 2000, 1000, then 500, which
                // stops the loop at sample size 4.
                while (maxOf(bounds.outWidth, bounds.outHeight) / inSampleSize > maxEdge * 2) {
                    inSampleSize *= 2
                }
            }
            val source = context.assets.open(name).use { BitmapFactory.decodeStream(it, null, options) }
                ?: return@measure null
            // The exact scale is applied last: 500 px with maxEdge 300 gives 0.6, so 300 px.
            // Images already within maxEdge keep their size.
            val scale = min(1f, maxEdge.toFloat() / maxOf(source.width, source.height))
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    source,
                    (source.width * scale).toInt(),
                    (source.height * scale).toInt(),
                    true,
                )
            } else {
                source
            }
            if (scaled !== source) source.recycle()
            synchronized(cache) {
                // Another thread may have cached the same key while this one was decoding. In that
                // case the cached bitmap is returned and this copy is recycled.
                val existing = cache[Key(name, maxEdge)]
                if (existing != null) {
                    if (existing !== scaled) scaled.recycle()
                    existing
                } else {
                    cache[Key(name, maxEdge)] = scaled
                    scaled
                }
            }
        }
    }.getOrNull()

    fun drawable(name: String, maxEdge: Int): BitmapDrawable? = bitmap(name, maxEdge)?.let {
        BitmapDrawable(context.resources, it)
    }
}
