/*
 * Reads a credits start time in milliseconds from metadata JSON. Millisecond keys are tried first,
 * then second keys, then the first of up to 500 chapters titled as credits. The first value that
 * passes the range check wins.
 */
package org.minerix.launcher

import java.util.Locale
import kotlin.math.min

import org.json.JSONObject

internal object CreditsMarkers {
    fun read(json: JSONObject): Long? {
        listOf("credits_start_ms", "end_credits_start_ms").forEach {
            json.optDouble(it).finite(1.0)?.let { ms -> return ms }
        }
        listOf("credits_start_seconds", "credits_start", "end_credits_start").forEach {
            json.optDouble(it).finite(1_000.0)?.let { ms -> return ms }
        }
        val chapters = json.optJSONArray("chapters") ?: return null
        for (index in 0 until min(chapters.length(), 500)) {
            val chapter = chapters.optJSONObject(index) ?: continue
            // Titles are compared after trimming and lowercasing with the root locale.
            if (chapter.optString("title").trim().lowercase(Locale.ROOT) !in listOf("credits", "end credits", "end_credits")) continue
            chapter.optDouble("start_ms").finite(1.0)?.let { return it }
            chapter.optDouble("start_seconds").finite(1_000.0)?.let { return it }
        }
        return null
    }

    /**
     * org.json optDouble gives NaN for missing keys, which is rejected here. Results under 1000 ms
     * or over 86400000 ms also fail, and 90.5 seconds becomes 90500.
     */
    private fun Double.finite(scale: Double): Long? {
        val value = this * scale
        if (value.isInfinite() || value.isNaN()) return null
        return if (value < 1_000 || value > 86_400_000) null else value.toLong()
    }
}
