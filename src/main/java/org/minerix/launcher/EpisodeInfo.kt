/*
 * Shows an episode's season and number, duration and description in a scrolling dialog, dropping
 * blank lines and using a placeholder when no description exists. The dialog is returned with Play
 * / Resume focused, so the select key calls the play callback. Focus is requested after show()
 * because AlertDialog buttons exist only once the dialog is shown.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import android.widget.ScrollView

object EpisodeInfo {
    fun show(activity: Activity, episode: SeriesEpisode, play: () -> Unit): AlertDialog {
        val plot = episode.description
        val body = listOf(
            "Season ${episode.item.season} · Episode ${episode.item.episode}",
            episode.duration,
            plot.ifBlank { "Your provider has not supplied a description for this episode." }
        ).filter { it.isNotBlank() }.joinToString("\n\n")
        val text = MobileUi.text(activity, body).apply { setPadding(32, 16, 32, 16) }
        return AlertDialog.Builder(activity)
            .setTitle(episode.item.name)
            .setView(ScrollView(activity).apply { addView(text) })
            .setPositiveButton("Play / Resume") { _, _ -> play() }
            .setNegativeButton("Back", null)
            .show()
            .also { it.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus() }
    }
}
