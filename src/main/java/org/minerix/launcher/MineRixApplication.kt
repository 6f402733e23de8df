/*
 * Tracks foreground versus background by counting started activities and forwards lifecycle and
 * memory signals to app-wide helpers. When the count falls to zero, cloud sync and updates switch
 * to background at once. MirrorSession.background waits 1.5 seconds and is cancelled if an
 * activity starts within that delay.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class MineRixApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Activities started but not yet stopped; it goes up in onActivityStarted and down in
     * onActivityStopped.
     */
    private var started = 0
    private val handler = Handler(Looper.getMainLooper())
    private val stopSharing = Runnable {
        // The count is checked again when this runs, so sharing stops only if the app is still in
        // the background.
        if (started == 0) MirrorSession.background()
    }
    override fun onCreate() {
        super.onCreate()
        M3UCatalog.initialize(this)
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // A restart within the 1.5 second delay cancels the pending stop, so a brief trip through
        // the background keeps sharing alive.
        handler.removeCallbacks(stopSharing)
        started++
        PosterImages.foreground(activity, true)
    }

    override fun onActivityResumed(activity: Activity) {
        PosterImages.resumed(activity)
        CloudSync.activity(activity)
        AppUpdates.resumed(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        PosterImages.foreground(activity, false)
        if (--started == 0) {
            CloudSync.background()
            AppUpdates.background()
            handler.postDelayed(stopSharing, 1_500)
        }
    }
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        PosterImages.trim(level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Low memory is handled as the most severe trim level.
        PosterImages.trim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
