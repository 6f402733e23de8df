/*
 * The "playing on your TV" layer of the phone screens. While its screen is in the foreground and a
 * MineRix account is signed in, it looks for devices on the home network that play for the same
 * account and profile (MirrorDiscovery in presence mode), observes each one through
 * openMirrorPresence with account-signed permits, and reads what they play again every 15 s.
 * Posters of a title that plays elsewhere glow, the Home card and a leading card of a Continue
 * Watching row show it, and opening such a title offers to join it (MirrorHomeJoin) instead of
 * playing it here. Views and the list of observed devices are touched on the main thread only.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.util.WeakHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

internal class MirrorPresenceUi(private val activity: Activity) {
    private class Seen(val invite: JSONObject, val observed: ObservedMirrorPresence, val card: MirrorPlayingCard)
    private class Continuing(val row: LinearLayout, val kind: String, val keys: Set<MirrorCardKey>)

    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    // Observed devices by discovery service name.
    private val seen = LinkedHashMap<String, Seen>()
    private val posters = WeakHashMap<View, MirrorCardKey>()
    private val glows = WeakHashMap<View, MirrorPosterGlow>()
    private val rows = ArrayList<Continuing>()
    private var card: LinearLayout? = null
    private var finder: MirrorDiscovery? = null
    // Bumped by every foreground change, so answers from an earlier search are dropped.
    private var epoch = 0
    // The account and profile the observed devices were found for.
    private var scope = "" to ""
    private var closed = false
    private val refresh = object : Runnable {
        override fun run() {
            val wanted = epoch; val entries = seen.toMap(); val profile = scope.second
            worker.execute {
                // A device whose observation lapsed is observed anew once before it is dropped.
                val next = entries.mapValues { (_, entry) ->
                    runCatching { Seen(entry.invite, entry.observed, MirrorPlayingCard.read(entry.invite.getString("session"), entry.observed.refresh())) }
                        .recoverCatching { observe(entry.invite, profile) }.getOrNull()
                }
                activity.runOnUiThread {
                    if (wanted != epoch || closed) return@runOnUiThread
                    next.forEach { (service, entry) -> if (service in seen) { if (entry == null) seen.remove(service) else seen[service] = entry } }
                    render()
                }
            }
            handler.postDelayed(this, 15_000)
        }
    }

    fun foreground(visible: Boolean) {
        epoch++; finder?.close(); finder = null; handler.removeCallbacks(refresh)
        if (!visible || closed) return
        val current = ProfileStore.owner(activity) to ProfileStore.activeId(activity)
        if (current != scope || !MirrorAccount.signedIn(activity)) { scope = current; seen.clear(); render() }
        if (!MirrorAccount.signedIn(activity)) return
        val wanted = epoch; val profile = current.second
        val requested = HashSet<String>()
        val observer = MirrorDiscovery(activity, true).also { finder = it }
        observer.find("", { service ->
            activity.runOnUiThread { if (wanted == epoch) { requested.remove(service); if (seen.remove(service) != null) render() } }
        }) { invite ->
            activity.runOnUiThread {
                val service = invite.getString("serviceName")
                // At most 8 devices are opened per search, each once.
                if (wanted != epoch || service in seen || requested.size >= 8 || !requested.add(service)) return@runOnUiThread
                worker.execute {
                    val opened = runCatching { observe(invite, profile) }
                    activity.runOnUiThread {
                        if (wanted == epoch && !closed && service in requested) opened.onSuccess { seen[service] = it; render() }
                    }
                }
            }
        }
        handler.postDelayed(refresh, 15_000)
    }

    fun close() {
        if (closed) return
        foreground(false); closed = true
        worker.shutdownNow()
        glows.forEach { (view, glow) -> glow.detach(view) }
        glows.clear(); posters.clear(); seen.clear(); rows.clear(); card = null
    }

    fun attachCard(card: LinearLayout) { this.card = card; render() }

    fun bind(view: View, key: MirrorCardKey?) {
        if (key == null) posters.remove(view) else posters[view] = key
        glow(view)
    }

    fun attachContinuing(row: LinearLayout, viewport: HorizontalScrollView, kind: String, keys: Set<MirrorCardKey>, count: Int) {
        rows.removeAll { it.row === row }
        rows += Continuing(row, kind, keys).also(::continuing)
    }

    fun open(key: MirrorCardKey?, open: () -> Unit) {
        val entry = match(key) ?: return open()
        AlertDialog.Builder(activity).setTitle(entry.card.label).setMessage(headline(entry.card))
            .setPositiveButton("Join") { _, _ -> join(entry) }
            .setNeutralButton("Play here") { _, _ -> open() }
            .setNegativeButton("Cancel", null).show()
    }

    private fun observe(invite: JSONObject, profile: String): Seen {
        val observed = openMirrorPresence(invite, profile, { MirrorAccount.scopedPermit(activity, it).getString("ticket") }) { ticket, permit ->
            MirrorAccount.verifyScoped(activity, ticket, permit)
        }
        return Seen(invite, observed, MirrorPlayingCard.read(invite.getString("session"), observed.metadata))
    }

    private fun match(key: MirrorCardKey?) = key?.let { wanted -> seen.values.firstOrNull { it.card matches wanted } }

    private fun join(entry: Seen) = MirrorHomeJoin.open(activity, MirrorPresenceChoice(entry.card, entry.observed, scope.first, scope.second))

    private fun headline(card: MirrorPlayingCard) =
        if (card.seriesTitle.isNotBlank()) "${card.seriesTitle}${card.detail}\n${card.title}" else card.title

    private fun render() {
        if (closed) return
        posters.keys.toList().forEach(::glow)
        card?.let(::fill)
        rows.forEach(::continuing)
    }

    private fun glow(view: View) {
        val on = match(posters[view]) != null
        val current = glows[view]
        if (on && current == null) glows[view] = MirrorPosterGlow(activity.resources.displayMetrics.density).also { it.attach(view) }
        if (!on && current != null) { current.detach(view); glows.remove(view) }
    }

    // The Home card shows a TV's playback first, then any other device's.
    private fun fill(view: LinearLayout) {
        view.removeAllViews()
        val entry = seen.values.firstOrNull { it.card.television } ?: seen.values.firstOrNull()
        view.visibility = if (entry == null) View.GONE else View.VISIBLE
        entry ?: return
        view.background = MobileChrome.surface(true)
        view.setPadding(dp(16), dp(14), dp(16), dp(16))
        view.addView(MobileChrome.label(activity, entry.card.label.uppercase(), 11f, true).apply { setTextColor(0xFF70DEFF.toInt()) })
        view.addView(MobileChrome.label(activity, headline(entry.card), 18f, true).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END })
        view.addView(MobileChrome.action(activity, "Join on this device", true) { join(entry) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }

    // A playing title the row does not already show leads the row; the row's own cards follow it.
    private fun continuing(target: Continuing) {
        target.row.findViewWithTag<View>(TAG)?.let(target.row::removeView)
        val entry = seen.values.firstOrNull {
            val card = it.card
            (if (target.kind == "series") card.series != null else card.key?.kind == target.kind) &&
                card.key !in target.keys && card.series !in target.keys
        } ?: return
        target.row.addView(LinearLayout(activity).apply {
            tag = TAG; orientation = LinearLayout.VERTICAL; isClickable = true; isFocusable = true
            background = MobileChrome.surface(true); setPadding(dp(8), dp(10), dp(8), dp(8))
            contentDescription = "${entry.card.label}: ${entry.card.title}"
            addView(MobileChrome.label(activity, entry.card.label, 11f, true).apply { setTextColor(0xFF70DEFF.toInt()) })
            addView(MobileChrome.label(activity, headline(entry.card), 13.5f, true).apply { maxLines = 6; ellipsize = TextUtils.TruncateAt.END })
            addView(MobileChrome.label(activity, "Tap to join", 11f).apply { setTextColor(0xFFABC3DE.toInt()) })
            setOnClickListener { join(entry) }
        }, 0, LinearLayout.LayoutParams(dp(120), dp(232)).apply { rightMargin = dp(10) })
    }

    private fun dp(value: Int) = MobileChrome.dp(activity, value)

    private companion object { const val TAG = "mirror-continuing" }
}
