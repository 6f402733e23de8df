/*
 * Holds what one session is playing, read from provider JSON, and derives its display strings and
 * catalog matching from it. The read function builds the item and series keys only when their ids
 * are present. The matches function then compares a catalog key against either key.
 */
package org.minerix.launcher

import org.json.JSONObject

/** What one session is playing or has paused, with the provider ids of the item and,
 * for an episode, of its series. */
data class MirrorPlayingCard(
    val session: String,
    val title: String,
    val television: Boolean,
    val playing: Boolean,
    val key: MirrorCardKey?,
    val series: MirrorCardKey?,
    val season: Int,
    val episode: Int,
    /** The session's artwork when it is shareable, empty otherwise. */
    val artwork: String = "",
    /** The item's show title for an episode (empty otherwise). */
    val seriesTitle: String = "",
    /** Whether the artwork is a local one; cards read from provider JSON never set it. */
    val localArtwork: Boolean = false,
) {
    val device: String get() = if (television) "TV" else "phone"
    val label: String get() = if (playing) "Playing on $device" else "Paused on $device"
    /**
     * The text comes from optInt values, which are 0 when absent: season 2, episode 3 gives " · S2
     * E3", while episode 0 gives an empty string whatever the season.
     */
    val detail: String get() = if (episode > 0) " · S$season E$episode" else ""

    /**
     * The check is true when item equals either key; if both keys are null, no item matches.
     */
    infix fun matches(item: MirrorCardKey): Boolean = item == key || item == series

    companion object {
        /** Builds a card from provider JSON; the title and the series title are cut to
         * 200 characters. */
        fun read(session: String, data: JSONObject): MirrorPlayingCard {
            val provider = data.optString("provider")
            val kind = data.optString("kind")
            val itemId = data.optString("itemId")
            val seriesId = data.optString("seriesId")
            // The item key exists only for a "movie" or "episode" kind with a non-blank provider
            // and itemId, so a "series" kind yields null.
            val key = if (provider.isNotBlank() && itemId.isNotBlank() &&
                kind in listOf("movie", "episode")
            ) MirrorCardKey(provider, kind, itemId) else null
            // The series key is stamped with kind "series" so it can equal a catalog series entry;
            // it is built only for episodes.
            val seriesKey = if (kind == "episode" && provider.isNotBlank() &&
                seriesId.isNotBlank()
            ) MirrorCardKey(provider, "series", seriesId) else null
            return MirrorPlayingCard(
                session, data.getString("title").take(200),
                data.optBoolean("television"), data.optBoolean("playing"),
                key, seriesKey,
                data.optInt("season"), data.optInt("episode"),
                // Artwork that is not shareable is dropped.
                data.optString("artwork").takeIf { MirrorRules.shareableArtwork(it) }.orEmpty(),
                data.optString("series").take(200),
            )
        }
    }
}
