/*
 * Decides whether a 320x180 ARGB frame looks like credits text. It marks bright, nearly gray
 * pixels inside an 8-pixel border, groups rows into text-line bands, then flood-fills the marked
 * pixels into blobs and counts the ones sized like glyphs. Any failed test returns null. mask and
 * queue are reused on every call, so one instance cannot analyze two frames at once.
 */
package org.minerix.launcher

class CreditsFrameAnalyzer(val width: Int = 320, val height: Int = 180) {
    /**
     * Values are 0 for unmarked, 1 for a bright pixel and 2 for one already flood-filled.
     */
    private val mask = ByteArray(width * height)
    private val queue = IntArray(width * height)

    data class Profile(val rows: IntArray, val lines: Int, val glyphs: Int)

    fun analyze(pixels: IntArray): Profile? {
        require(pixels.size == width * height)
        mask.fill(0)
        val rows = IntArray(height)
        var sampled = 0; var dark = 0; var bright = 0
        for (y in 8 until height - 8) for (x in 8 until width - 8) {
            val i = y * width + x; val c = pixels[i]
            val r = (c ushr 16) and 255; val g = (c ushr 8) and 255; val b = c and 255
            val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
            sampled++
            if (mx < 55) dark++
            if (mn >= 155 && mx - mn <= 60) { mask[i] = 1; bright++; rows[y]++ }
        }
        // With the default size, sampled is 304*164 = 49856, so bright must lie between 149 and
        // 6979.
        if (dark >= sampled * .80 || bright > sampled * .14 || bright < (sampled * .003).toInt()) return null
        var y = 8; var lines = 0; var upper = 0
        while (y < height - 8) {
            // A band is a run of rows that each have at least 4 marked pixels.
            if (rows[y] < 4) { y++; continue }
            val start = y
            while (y < height - 8 && rows[y] >= 4) y++
            if (y - start !in 2..10) return null
            lines++
            if (start < height * 2 / 3) upper++
        }
        if (lines !in 4..18 || upper < 3) return null
        var glyphs = 0; var glyphPixels = 0
        for (seed in mask.indices) {
            if (mask[seed] != 1.toByte()) continue
            var size = 0; queue[size++] = seed; mask[seed] = 2
            var minX = width; var maxX = 0; var minY = height; var maxY = 0; var q = 0
            while (q < size) {
                val p = queue[q++]; val x = p % width; val yy = p / width
                minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, yy); maxY = maxOf(maxY, yy)
                // Uses 4-connectivity: x guards stop horizontal wrap, and the index range check
                // handles the top and bottom edges.
                fun visit(n: Int) { if (n in mask.indices && mask[n] == 1.toByte()) { mask[n] = 2; queue[size++] = n } }
                if (x > 0) visit(p - 1)
                if (x < width - 1) visit(p + 1)
                visit(p - width)
                visit(p + width)
            }
            // A glyph spans at most 16 columns and 2 to 10 rows, with 3 to 120 pixels.
            if (maxX - minX in 0..15 && maxY - minY in 1..9 && size in 3..120) { glyphs++; glyphPixels += size }
        }
        // Glyph pixels must make up at least 60% of all bright pixels.
        return if (glyphs < 24 || glyphPixels < bright * .6) null else Profile(rows, lines, glyphs)
    }
}
