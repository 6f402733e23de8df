/*
 * Builds the bedtime dialogs. Each one stores the picked value through SleepTimer or
 * PictureBrightness, then calls changed so the caller can refresh.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog

object BedtimeUi {
    /**
     * Row i maps to BedtimePolicy.minutes[i], so the first row sets 0, which turns the timer off.
     */
    fun timer(activity: Activity, changed: () -> Unit = {}): AlertDialog = AlertDialog.Builder(activity).setTitle("Sleep timer · ${SleepTimer.label(activity)}").setItems(BedtimePolicy.minutes.map { if (it == 0) "Off / Cancel timer" else "Stop playback in $it minutes" }.toTypedArray()) { _, i -> SleepTimer.get(activity).set(BedtimePolicy.minutes[i]); changed() }.setMessage(null).setNegativeButton("Back", null).show()
    /**
     * Preselects the stored level. A value not in the list gives index -1, so no row is checked.
     */
    fun brightness(activity: Activity, changed: () -> Unit = {}): AlertDialog = AlertDialog.Builder(activity).setTitle("Picture brightness").setSingleChoiceItems(BedtimePolicy.brightness.map { if (it == 100) "100% · Original" else "$it% · Dimmed" }.toTypedArray(), BedtimePolicy.brightness.indexOf(PictureBrightness.get(activity))) { d, i -> PictureBrightness.set(activity, BedtimePolicy.brightness[i]); changed(); d.dismiss() }.setNegativeButton("Back", null).show()
}
