/*
 * Shows a dialog listing the player's supported embedded text tracks plus an Off entry, and
 * applies the choice by rewriting the player's track selection parameters.
 */
package org.minerix.launcher

import android.app.Activity
import android.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride

object MirrorCaptions {
    fun show(activity: Activity, player: Player) {
        val textGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        // Orders supported text tracks as (group, track index) pairs that dialog positions index
        // directly.
        val options = textGroups.flatMap { group ->
            (0 until group.length).filter(group::isTrackSupported).map { group to it }
        }
        // Labels fall back from format label to language to a 1-based number, so an unlabeled
        // third option reads Subtitle 3.
        val labels = listOf("Off") + options.mapIndexed { index, (group, track) ->
            group.getTrackFormat(track).run { label ?: language ?: "Subtitle ${index + 1}" }
        }
        AlertDialog.Builder(activity)
            .setTitle("Embedded Subtitles")
            .setItems(labels.toTypedArray()) { _, which ->
                // Item 0 is "Off"; the rest map to options shifted by one.
                val builder = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, which == 0)
                // Any other choice re-enables text and overrides it with just the picked track.
                if (which > 0) {
                    val (group, track) = options[which - 1]
                    builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track))
                }
                player.trackSelectionParameters = builder.build()
            }
            .setNegativeButton("Close", null)
            .show()
    }
}
