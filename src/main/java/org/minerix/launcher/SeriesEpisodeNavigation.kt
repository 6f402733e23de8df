/*
 * Gates an episode launch behind switching to the episode's provider. When the loaded credentials'
 * identity differs from the wanted key, CloudSync activates that provider and the launch runs only
 * from its callback. Each request stores a fresh token in pending, and every later step rechecks
 * that token, the activity's lifecycle, and the owner and profile captured at the start. A newer
 * request, cancel, or an owner or profile change therefore drops an older launch without starting
 * playback. open wraps withSource to start PlaybackActivity with a non-negative resume position.
 */
package org.minerix.launcher

import android.app.Activity
import android.widget.Toast
import java.util.WeakHashMap

object SeriesEpisodeNavigation {
    // One pending source switch per activity; the token identifies the request that may still launch.
    private val pending = WeakHashMap<Activity, Any>()

    /**
     * Removing the token makes any in-flight activation callback fail isStillValid, so it never
     * launches.
     */
    fun cancel(a: Activity) {
        pending.remove(a); SeriesResumeOrigin.cancel(a)
    }

    fun withSource(
        a: Activity, key: String, owner: String = ProviderLibraryOptions.owner(a),
        profile: String = ProfileStore.activeId(a), launch: () -> Unit
    ) {
        // While a request is pending, further requests are ignored rather than replacing it.
        if (pending.containsKey(a) || a.isFinishing || a.isDestroyed || owner != ProviderLibraryOptions.owner(a)
            || profile != ProfileStore.activeId(a)) return
        if (ProviderLibraryOptions(a).combined && key !in ProviderLibraryOptions(a).selected()) {
            Toast.makeText(
                a,
                "This provider is not selected. Use an available episode or select it in IPTV settings.",
                Toast.LENGTH_LONG
            ).show(); return
        }
        val token = Any(); pending[a] = token
        // A Watch Together session tied to another source blocks the switch; the token is cleared
        // first so later requests are not ignored.
        if (MirrorSession.active?.sourceIdentity()?.let { it != key } == true) {
            pending.remove(a)
            Toast.makeText(a, "Stop Watch Together before changing to another provider.", Toast.LENGTH_LONG).show()
            return
        }
        val active = CredentialStore(a).load()?.let(SeriesHistory::identity)
        if (active == key) openWhenValid(a, launch, token, owner, profile)
        else CloudSync.activateProviderWhen(a, key, owner, { isStillValid(a, token, owner, profile) }) { entry, error ->
            if (!isStillValid(a, token, owner, profile)) {
                if (pending[a] === token) pending.remove(a)
                return@activateProviderWhen
            }
            // Clearing the token on failure lets the user retry straight away.
            if (entry == null || error != null) {
                pending.remove(a)
                Toast.makeText(
                    a, error ?: "Provider unavailable. Your saved progress is unchanged.", Toast.LENGTH_LONG
                ).show()
            } else openWhenValid(a, launch, token, owner, profile)
        }
    }

    private fun isStillValid(a: Activity, token: Any, owner: String, profile: String) =
        pending[a] === token && !a.isFinishing && !a.isDestroyed && owner == ProviderLibraryOptions.owner(a)
            && profile == ProfileStore.activeId(a)

    private fun openWhenValid(a: Activity, launch: () -> Unit, token: Any, owner: String, profile: String) {
        if (!isStillValid(a, token, owner, profile)) {
            if (pending[a] === token) pending.remove(a)
            return
        }
        pending.remove(a); launch()
    }

    fun open(
        a: Activity, key: String, episode: SeriesEpisode, next: SeriesEpisode?, position: Long,
        owner: String = ProviderLibraryOptions.owner(a), profile: String = ProfileStore.activeId(a),
        onLaunch: () -> Unit = {}
    ) {
        withSource(a, key, owner, profile) {
            onLaunch()
            a.startActivity(
                PlaybackActivity.episodeIntent(a, episode, next)
                    .putExtra("resume_position", position.coerceAtLeast(0L))
            )
        }
    }
}
