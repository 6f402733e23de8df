/*
 * Runs automatic update checks tied to the foreground activity. resumed records the screen and
 * schedules check. check limits network checks to one per six hours on a single background thread
 * and caches the newest release. prompt shows a dialog at most once per release code per process.
 * Results are posted back to the main looper, where check also runs, and background drops the
 * recorded screen so a late result shows no dialog.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/** Checks for app updates in the background and offers them when the visible screen allows it. */
internal object AppUpdates {
    private const val PREFS = "app_updates"
    /**
     * 6 × 60 × 60 × 1,000 = 21,600,000 ms, the six-hour gap between automatic checks.
     */
    private const val AUTO_CHECK_MILLIS = 6L * 60L * 60L * 1_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val checkExecutor = Executors.newSingleThreadExecutor()

    /**
     * Held weakly so that a finished activity can still be garbage-collected.
     */
    private var topActivity = WeakReference<Activity>(null)
    private var lastAttemptMillis = 0L
    private var isChecking = false
    private var latestAvailable: UpdateRelease? = null
    private var lastPromptedCode = 0L

    fun automatic(c: Context): Boolean =
        c.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getBoolean("automatic", true)

    fun automatic(c: Context, on: Boolean) {
        c.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            .edit().putBoolean("automatic", on).apply()
    }

    fun resumed(activity: Activity) {
        topActivity = WeakReference(activity)
        // Because of the 2.5 second delay and the identity test, a screen that is left or replaced
        // within that time triggers no check.
        mainHandler.postDelayed({
            if (topActivity.get() === activity) check(activity)
        }, 2_500L)
    }

    fun background() {
        topActivity.clear()
    }

    /**
     * Prompts are allowed only on the listed browse screens, only with window focus, and only when
     * there is no mirror session or DVR recording. MainActivity decides through its own
     * mayShowUpdatePrompt.
     */
    private fun Activity.isSafeForPrompt(): Boolean =
        MirrorSession.active == null && !isFinishing && !isDestroyed && hasWindowFocus() &&
            LiveDvr.recordingId() == null && when (this) {
                is MobileActivity,
                is MobileBrowseActivity,
                is MobileLibraryActivity,
                is MobileSeriesActivity,
                is CatalogActivity,
                is SeriesActivity,
                is GuideActivity -> true
                is MainActivity -> mayShowUpdatePrompt()
                else -> false
            }

    private fun check(activity: Activity) {
        if (!automatic(activity) || !activity.isSafeForPrompt()) return

        // A release fetched earlier is offered again at once, and prompt's code checks stop it
        // from showing twice.
        latestAvailable?.let { prompt(activity, it) }

        val nowElapsed = SystemClock.elapsedRealtime()
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val sinceLastCheck = System.currentTimeMillis() - prefs.getLong("checked", 0L)
        // Within a process the monotonic elapsed clock decides. On the first attempt the saved
        // wall-clock time decides instead, and a negative difference after the clock is set back
        // falls outside the range, which forces a check. Example: a saved check 2 hours ago means
        // skip, and one 7 hours ago means check.
        val recent = lastAttemptMillis > 0L && nowElapsed - lastAttemptMillis < AUTO_CHECK_MILLIS ||
            lastAttemptMillis == 0L && sinceLastCheck in 0..AUTO_CHECK_MILLIS
        if (isChecking || recent) return

        isChecking = true
        // Both are set before the job starts, so repeated resumes queue no extra checks. A failed
        // check still counts as an attempt, so the retry waits six hours.
        lastAttemptMillis = nowElapsed
        val applicationContext = activity.applicationContext
        checkExecutor.execute {
            // Any exception becomes a failure. A failure only clears isChecking and leaves the
            // saved check time unchanged.
            val result = runCatching { UpdateClient(applicationContext).check() }
            mainHandler.post {
                isChecking = false
                result.onSuccess { release ->
                    latestAvailable = release
                    prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
                    // Prompts whichever screen is on top now, which may not be the one that
                    // started the check.
                    topActivity.get()?.let { top ->
                        if (automatic(top) && top.isSafeForPrompt()) prompt(top, release)
                    }
                }
            }
        }
    }

    private fun prompt(activity: Activity, release: UpdateRelease) {
        val ignoredCode = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getLong("ignored", 0L)
        // Skips releases that are not newer for the installed code and SDK level, releases at or
        // below the ignored code, and the code already prompted.
        if (!release.newerThan(UpdateClient.installedCode(activity), Build.VERSION.SDK_INT) ||
            release.code <= ignoredCode || lastPromptedCode == release.code
        ) return
        // Recorded before showing, so later resumes in this process don't stack dialogs; the value
        // resets when the process restarts.
        lastPromptedCode = release.code

        val dialog = AlertDialog.Builder(activity)
            .setTitle("MineRix update available")
            .setMessage(
                "Version ${release.name} is ready.\n\n${release.notes}\n\n" +
                    "Your settings and watch history will be kept.",
            )
            .setPositiveButton("Install Update") { _, _ ->
                activity.startActivity(
                    Intent(activity, UpdatesActivity::class.java)
                        .putExtra("install", true),
                )
            }
            .setNegativeButton("Ignore This Version") { _, _ ->
                activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit().putLong("ignored", release.code).apply()
            }
            .create()
        dialog.show()
        // With default focus on the Ignore button, a stray confirm press dismisses the dialog
        // instead of installing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
    }
}
