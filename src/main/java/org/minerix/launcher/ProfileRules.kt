/*
 * Pure rules for viewer profiles, used by ProfileStore, backups and cloud sync. A profile id is
 * "default" or a random UUID, a name is 1 to 24 printable characters, a colour indexes the six
 * avatar colours. The default profile keeps the unsuffixed preference files and the bare cloud
 * provider id, so data from before profiles stays where it was; every other profile gets its own
 * file names and a provider scope derived from the provider id and the profile id. digest is the
 * 64-lowercase-hex SHA-256 used for file names, markers and provider identities.
 */
package org.minerix.launcher

import org.json.JSONObject

object ProfileRules {
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    fun digest(value: String): String = SubtitleCache.hash(value)

    fun validId(id: String): Boolean = id == "default" || uuid.matches(id)

    /** For example "movie-history" stays as it is for "default" and becomes "movie-history.<id>" otherwise. */
    fun file(base: String, profile: String): String {
        require(validId(profile))
        return if (profile == "default") base else "$base.$profile"
    }

    /**
     * Control characters are dropped and runs of white space become one space, so stored names
     * print on one line. A name with nothing left is refused.
     */
    fun name(value: String): String {
        val cleaned = value.filterNot { Character.isISOControl(it) }.trim().replace(Regex("\\s+"), " ").take(24).trim()
        require(cleaned.isNotEmpty()) { "Enter a profile name." }
        return cleaned
    }

    fun json(profile: ViewerProfile): JSONObject = JSONObject().put("id", profile.id).put("name", profile.name)
        .put("color", profile.color).put("archived", profile.archived)

    /** Throws for any value that json would not have produced from a valid profile. */
    fun parse(value: JSONObject): ViewerProfile {
        val id = value.getString("id")
        val name = value.getString("name")
        val color = value.optInt("color", 0)
        val archived = value.optBoolean("archived", false)
        require(validId(id) && name == name(name) && color in 0..5 && !(archived && id == "default"))
        return ViewerProfile(id, name, color, archived)
    }

    /** The profiles offered for selection: never archived, "default" always among them, at most six. */
    fun visible(list: List<ViewerProfile>): List<ViewerProfile> {
        val shown = list.filter { !it.archived || it.id == "default" }
        return (shown.filter { it.id == "default" }.take(1) + shown.filterNot { it.id == "default" }).take(6)
    }

    /** The "provider" of a synced value: the bare provider id for "default", else 64 hex bound to both ids. */
    fun providerScope(providerId: String, profile: String): String {
        require(validId(profile) && providerId.matches(Regex("[A-Za-z0-9_-]{8,80}")))
        return if (profile == "default") providerId else digest("$providerId|$profile")
    }

    /** Tags a synced value with its profile, as CloudRules.validate expects; returns the same object. */
    fun decorate(value: JSONObject, providerId: String, profile: String): JSONObject =
        value.put("provider", providerScope(providerId, profile)).put("provider_ref", providerId).put("profile_id", profile)

    /** Values without a profile_id come from before profiles and belong to "default". */
    fun belongs(value: JSONObject?, profile: String): Boolean =
        value?.optString("profile_id").orEmpty().ifEmpty { "default" } == profile
}
