/*
 * Coordinates cloud sync. Every sync pass runs `cycle` on one single-thread worker, so passes,
 * pauses and setting changes never overlap. A main-thread Handler drives a once-a-minute tick only
 * while an activity is in the foreground. Activity and background calls start urgent passes, and
 * the tick picks `inspect` or a plain `request` depending on the top screen. Results reach the UI
 * through `publish`, which replaces the volatile state and notifies subscribers on the main
 * thread. Per-account enablement lives in private preferences keyed by accountId.
 */
package org.minerix.launcher

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONObject

object CloudSync {
    private val worker = Executors.newSingleThreadExecutor()
    private val providerReader = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var top = WeakReference<Activity?>(null)
    private var foreground = false
    private val listeners = mutableMapOf<Any, () -> Unit>()
    @Volatile var state = ViewState()
        private set
    @Volatile private var applying = false
    private var providerChanged = false
    private var uiChanged = false
    private var nextNetwork = 0L
    private var lastNetwork = 0L
    private var guideWarning = false
    private val guideBlocked = mutableSetOf<String>()
    /**
     * Reposts itself every 60 seconds, but returns without reposting once foreground is false, so
     * `background` and the removeCallbacks calls end the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!foreground) return
            app?.let {
                if (top.get() is CloudSettingsActivity) inspect(it) else request(it, false)
            }
            main.postDelayed(this, 60_000)
        }
    }
    private val flushSoon = Runnable { app?.let { request(it, true) } }
    private val flushInspection = Runnable { app?.let { inspect(it) } }

    /**
     * A null activity is ignored. Removing tick before posting leaves exactly one pending tick
     * even when several activities resume in a row, and the first tick fires one second later.
     */
    fun activity(activity: Activity?) {
        if (activity == null) return
        app = activity.applicationContext
        top = WeakReference(activity)
        foreground = true
        main.removeCallbacks(tick)
        main.postDelayed(tick, 1000)
        request(activity.applicationContext, true)
    }

    fun background() {
        foreground = false
        main.removeCallbacks(tick)
        app?.let { request(it, true) }
    }

    fun subscribe(owner: Any, callback: () -> Unit) {
        listeners[owner] = callback
    }

    fun unsubscribe(owner: Any) {
        listeners.remove(owner)
    }

    private fun publish(value: ViewState) {
        state = value
        // Listeners run on the main thread over a copy of the map, so a callback can unsubscribe
        // itself without breaking the iteration.
        main.post { listeners.values.toList().forEach { it() } }
    }

    private fun playing(activity: Activity): Boolean = MirrorSession.active != null ||
        activity is PlaybackActivity || activity is MirrorHostActivity ||
        activity is MirrorClientActivity

    /**
     * Yields an empty object when no status is stored, so accountId then reads as an empty string.
     */
    private fun membership(context: Context) =
        (MembershipStore(context).load().optJSONObject("status") ?: JSONObject())

    private fun prefs(context: Context) = context.getSharedPreferences("cloud_options", Context.MODE_PRIVATE)

    /**
     * An empty account is never enabled, whatever the preferences hold.
     */
    private fun enabled(context: Context, account: String): Boolean =
        account.isNotEmpty() && prefs(context).getBoolean("enabled.$account", false)

    fun pauseLocal(context: Context) {
        // Runs on the worker and blocks on get(), so the flag is off only after any cycle already
        // running has finished. A failed commit surfaces from get() as an exception.
        worker.submit {
            val account = membership(context).optString("accountId")
            check(prefs(context).edit().putBoolean("enabled.$account", false).commit())
            CloudJobs.cancel(context)
            main.removeCallbacks(flushSoon)
            main.removeCallbacks(flushInspection)
            publish(ViewState(message = "Cloud Sync is paused. Local data remains available."))
        }.get()
    }

    private fun secrets(context: Context, account: String): JSONObject {
        val secrets = CloudSecretStore(context)
        val value = secrets.load()
        // A different account invalidates the stored master and keyId. The device key pair is kept
        // and is created only once, stored base64-encoded.
        if (value.optString("account") != account) {
            value.remove("master"); value.remove("keyId"); value.put("account", account); secrets.save(value)
        }
        if (!value.has("private")) {
            val pair = CloudCrypto.devicePair()
            value.put("private", CloudCrypto.b64(pair.private.encoded))
            value.put("public", CloudCrypto.b64(pair.public.encoded))
            secrets.save(value)
        }
        return value
    }

    fun request(context: Context, urgent: Boolean = true) {
        val appContext = context.applicationContext
        app = appContext
        // Any failure becomes a message on the current state: a CloudFailure shows its own text
        // (empty if it has none), and anything else shows a generic retry notice.
        worker.execute { runCatching { cycle(appContext, urgent) }.onFailure { failure ->
            publish(state.copy(message = if (failure is CloudFailure) failure.message ?: "" else
                "Cloud is unavailable or locked. Local data is unchanged; queued changes will retry."))
        } }
    }

    fun refresh(context: Context) = request(context, true)

    fun inspect(context: Context) {
        val appContext = context.applicationContext
        app = appContext
        // Same flow as `request`, but passes true as the third argument of `cycle`, which the tick
        // uses while the settings screen is on top.
        worker.execute { runCatching { cycle(appContext, true, true) }.onFailure { failure ->
            publish(state.copy(message = if (failure is CloudFailure) failure.message ?: "" else
                "Cloud service unavailable. Local data is preserved."))
        } }
    }

    fun fromJob(context: Context, done: (retry: Boolean) -> Unit) {
        app = context.applicationContext
        worker.execute {
            val result = runCatching { cycle(context.applicationContext, true) }
            val error = result.exceptionOrNull()
            // Retries only on a failure that is not an auth rejection. For example, an IO error
            // gives true, a CloudFailure with status 401 or 403 gives false, and success gives
            // false.
            val retry = error != null && (error !is CloudFailure || error.status !in listOf(401, 403))
            main.post { done(retry) }
        }
    }

    fun configure(context: Context, on: Boolean) {
        val contextApp = context.applicationContext; app = contextApp
        // Any failed step, including the sign-in check, publishes its own message or a fallback
        // text, and leaves the preferences untouched if it failed before the commit.
        worker.execute { runCatching {
            val account = membership(contextApp).optString("accountId")
            check(account.isNotEmpty()) { "Sign in first." }
            if (on) {
                // Turning sync on first asks the network for status and refuses unless premium is
                // true, before any preference is written.
                val status = CloudNetwork(contextApp).request("status")
                if (!status.optBoolean("premium")) throw CloudFailure(403, "An active Premium membership or trial is required.")
            }
            val saved = prefs(contextApp).edit().putBoolean("enabled.$account", on)
            if (on) saved.putBoolean("configured.$account", true)
            check(saved.commit())
            if (!on) CloudJobs.cancel(contextApp)
            // Both network counters go back to zero before the immediate cycle that follows.
            nextNetwork = 0L; lastNetwork = 0L
            cycle(contextApp, true)
        }.onFailure { publish(state.copy(message = it.message ?: "Could not change sync settings.")) } }
    }

    /**
     * Decodes the master entry. getString throws when the secrets hold no master, for example
     * right after `secrets` has cleared it on an account switch.
     */
    private fun key(value: JSONObject) = CloudCrypto.bytes(value.getString("master"))

}
