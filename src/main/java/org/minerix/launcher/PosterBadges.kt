/*
 * Pins a quality and captions badge on a poster cell from PosterBadgeRules, using the source
 * features PosterBadgeHints holds for the title. Posters stay registered by reference, so a hint
 * remembered later (after details were read, or from the combined catalogue's recently verified
 * facts) redraws the badge of a poster still showing that title.
 */
package org.minerix.launcher

import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.util.WeakHashMap

object PosterBadges {
    private data class Binding(val name: String, val reference: String, val quality: Boolean)
    private val bound = WeakHashMap<FrameLayout, Binding>()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var seeded = -1L

    init {
        PosterBadgeHints.changed = { reference ->
            main.post { bound.entries.toList().forEach { (poster, binding) -> if (binding.reference == reference) draw(poster, binding) } }
        }
    }

    /**
     * Returns the badge's spoken description, empty when no badge is shown. Without quality, the
     * quality label is shown only when provider-reported features confirm it; captions always show.
     */
    fun bind(poster: FrameLayout, name: String, reference: String, quality: Boolean = false): String {
        val binding = Binding(name, reference, quality)
        bound[poster] = binding
        seed(poster)
        return draw(poster, binding)
    }

    private fun draw(poster: FrameLayout, binding: Binding): String {
        val features = PosterBadgeHints.get(binding.reference, binding.name)
        val data = PosterBadgeRules.data(binding.name, features).let { if (binding.quality || features != null) it else it.copy(quality = "") }
        val text = listOf(data.quality, if (data.captions) "CC" else "").filter { it.isNotEmpty() }.joinToString(" · ")
        val context = poster.context
        var badge = poster.findViewWithTag<TextView>("quality-badge")
        if (text.isEmpty()) {
            badge?.let(poster::removeView)
            return ""
        }
        if (badge == null) {
            badge = CinemaUi.label(context, "", 11f, true).apply {
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(TvUi.dp(context, 6), TvUi.dp(context, 3), TvUi.dp(context, 6), TvUi.dp(context, 3))
                isFocusable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                tag = "quality-badge"
            }
            poster.addView(badge, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
                setMargins(TvUi.dp(context, 5), 0, 0, TvUi.dp(context, 5))
            })
        }
        badge.text = text
        badge.background = GradientDrawable().apply {
            cornerRadius = TvUi.dp(context, 5).toFloat()
            setColor(when (data.metal) {
                QualityMetal.PLATINUM -> 0xEE4F6F86.toInt()
                QualityMetal.GOLD -> 0xEE8C6A16.toInt()
                QualityMetal.SILVER -> 0xEE5F6770.toInt()
                QualityMetal.BRONZE -> 0xEE7A4A26.toInt()
            })
        }
        return data.description
    }

    /**
     * Hints last two minutes, so the newest verified facts of the combined catalogue are read
     * again at most every two minutes while combined posters are shown.
     */
    private fun seed(poster: FrameLayout) {
        val now = SystemClock.elapsedRealtime()
        if (seeded >= 0L && now - seeded < 120_000L) return
        seeded = now
        val app = poster.context.applicationContext
        Thread({
            runCatching {
                if (!ProviderLibraryOptions(app).combined) return@runCatching
                SearchDatabase(app, "combined-catalog.db").use { database ->
                    database.cachedBadgeHints { reference, name, height, captions ->
                        PosterBadgeHints.remember(reference, name, SourceFeatures(height, captions))
                    }
                }
            }
        }, "Poster badges").apply { isDaemon = true }.start()
    }
}
