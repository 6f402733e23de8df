/*
 * Validates and merges synced documents, each holding a version, a clock of counter and actor, an
 * identity prefixed by its kind, and a value. validate checks one document per kind and hands some
 * kinds to other rule objects. merge reconciles two copies of one identity by comparing tag
 * strings. Provider deletions always win, and progress merges keep a short list of losing states.
 * canonical, providerIdentity and settingsValue give key-order-independent JSON text, a normalised
 * provider key and preference value checks.
 */
package org.minerix.launcher

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object CloudRules {
    /**
     * Allowed values for each integer preference: a number outside its key's set fails
     * settingsValue, so next_countdown 12 is rejected.
     */
    val integerSettings = mapOf(
        "next_countdown" to setOf(5, 10, 15, 20),
        "credits_fallback" to setOf(0, 30, 60, 90, 120),
        "failover_seconds" to setOf(5, 10, 15, 20, 30)
    )
    val booleanSettings = setOf("auto_next", "visual_credits")

    fun isProviderKind(kind: String): Boolean = kind in setOf("provider", "playlist")

    fun providerKind(provider: Provider): String = if (provider.isM3u) "playlist" else "provider"

    /**
     * Both copies must share an identity. The result is always a fresh copy, so changing it leaves
     * the inputs untouched.
     */
    fun merge(local: JSONObject, remote: JSONObject, progress: Boolean): JSONObject {
        // Compares the parts of a progress document that matter for keeping an alternative.
        fun progressKey(doc: JSONObject): String {
            val value = doc.getJSONObject("value")
            return listOf(
                value.optLong("position"),
                value.optBoolean("completed", value.optBoolean("complete")),
                value.optString("episode", value.optString("id"))
            ).joinToString("|")
        }

        require(local.getString("identity") == remote.getString("identity"))
        val identity = local.getString("identity")
        // For providers a deletion always wins over a live copy.
        if (isProviderKind(identity.substringBefore(':')) &&
            local.optBoolean("deleted") != remote.optBoolean("deleted")) {
            // A toString round trip copies the deleted side, so the result shares no objects with
            // either input.
            return JSONObject((if (local.optBoolean("deleted")) local else remote).toString())
        }
        // Ties go to local. Tags compare as strings: counters 9 and 10 pad to "...09" and "...10",
        // so 10 wins.
        val winner = if (tag(local) >= tag(remote)) local else remote
        val result = JSONObject(winner.toString())
        if (progress) {
            val alternatives = mutableListOf<JSONObject>()
            for (item in listOf(local, remote)) {
                // The key check compares local with remote, not item against winner. The losing
                // copy is kept only when the two differ in position, completion or episode.
                if (tag(item) != tag(winner) && progressKey(local) != progressKey(remote)) {
                    alternatives.add(JSONObject()
                        .put("clock", item.getJSONObject("clock"))
                        .put("value", item.getJSONObject("value")))
                }
                // Alternatives already stored on either side are carried over, at most the first
                // five from each.
                val current = item.optJSONArray("alternatives") ?: JSONArray()
                for (i in 0 until minOf(current.length(), 5)) {
                    current.optJSONObject(i)?.let(alternatives::add)
                }
            }
            // The winner's own tag is dropped and duplicates collapse by tag. The newest five
            // stay, copied without their image.
            val unique = alternatives
                .filter { tag(it) != tag(winner) }
                .distinctBy { tag(it) }
                .sortedByDescending { tag(it) }
                .take(5)
                .map {
                    val copy = JSONObject(it.toString())
                    copy.getJSONObject("value").remove("image")
                    copy
                }
            result.put("alternatives", JSONArray(unique))
        }
        return result
    }

    // Zero-padded clock counter followed by the actor, so plain string order follows the clock.
    fun tag(doc: JSONObject): String =
        "${doc.getJSONObject("clock").getLong("n").toString().padStart(20, '0')}|${doc.getJSONObject("clock").getString("actor")}"

    /**
     * Object keys are sorted, so equal content built in any key order gives the same string.
     * Numbers and booleans use toString.
     */
    fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") {
            JSONObject.quote(it) + ":" + canonical(value.opt(it))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.opt(it)) }
        JSONObject.NULL, null -> "null"
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    fun providerIdentity(provider: Provider): String {
        // Playlist identities keep server and username exactly as given, with no normalisation.
        if (provider.isM3u) return "${provider.server}\n${provider.username}"
        val uri = URI(provider.server)
        val port = if (uri.port == -1 || uri.port == 80 && uri.scheme == "http" || uri.port == 443 && uri.scheme == "https") "" else ":${uri.port}"
        val path = (uri.rawPath ?: "").trimEnd('/')
        return "${uri.scheme.lowercase(Locale.ROOT)}://${uri.host.lowercase(Locale.ROOT)}$port$path\n${provider.username.trim()}"
    }

    fun settingsValue(key: String, value: Any?): Boolean = when {
        key in booleanSettings -> value is Boolean
        integerSettings.containsKey(key) -> value is Number && value.toDouble() == value.toInt().toDouble() && value.toInt() in integerSettings.getValue(key)
        key == "startup" -> value in listOf("home", "last_channel")
        key == "subtitle_language" -> value is String && value.matches(Regex("[a-z]{2,3}(-[A-Z]{2})?"))
        // An empty string is accepted and means no default provider is set.
        key == "default_provider" -> value is String && (value.isEmpty() || value.matches(Regex("[a-zA-Z0-9-]{8,80}")))
        else -> false
    }

    fun validate(kind: String, doc: JSONObject) {
        // Each require throws IllegalArgumentException, and missing fields throw from the JSON
        // getters, so any bad field rejects the whole document.
        require(doc.getInt("v") == 1)
        val clock = doc.getJSONObject("clock")
        // The counter bound stays just below 2^53, so the value remains exact if read as a double.
        require(clock.getLong("n") in 0..9_007_199_254_740_000 && clock.getString("actor").matches(Regex("[A-Za-z0-9_-]{1,100}")))
        val identity = doc.getString("identity")
        require(identity.startsWith("$kind:") && identity.length <= 220)
        // The library, configuration, profile and preferences kinds each return early after their
        // own checks.
        if (kind == "library") {
            require(identity == "library:providers")
            ProviderLibrarySync.validate(doc.getJSONObject("value"))
            return
        }
        if (kind == "configuration") {
            val value = doc.getJSONObject("value")
            GuideConfigurationRules.unpack(value)
            require(identity == GuideConfigurationRules.identity(value.getString("profile"), value.getString("file"), value.getString("key")))
            return
        }
        if (kind == "profile") {
            val profile = ProfileRules.parse(doc.getJSONObject("value"))
            require(identity == "profile:${profile.id}")
            return
        }
        if (kind == "preferences") {
            // The preference key is the identity without its prefix. The value is read raw, since
            // it may be a boolean, number or string.
            require(settingsValue(identity.removePrefix("preferences:"), doc.opt("value")))
            return
        }
        val value = doc.getJSONObject("value")
        // A profile-scoped document must name exactly the provider scope derived from its
        // provider_ref and profile_id.
        if (value.has("profile_id")) {
            require(value.getString("provider") == ProfileRules.providerScope(value.getString("provider_ref"), value.getString("profile_id")))
        }
        // The provider and playlist kinds require the value id to equal the identity suffix. The
        // server, credentials and format are re-parsed through Provider.
        if (isProviderKind(kind)) {
            require(value.getString("id") == identity.removePrefix("$kind:"))
            require(value.getString("server").length <= 2048 && value.getString("name").length <= 100)
            val parsed = if (kind == "playlist") {
                // Playlists must carry no username or password.
                require(value.getString("format") in setOf("m3u", "m3u-vod") && value.optString("username").isEmpty() && value.optString("password").isEmpty())
                Provider.m3u(value.getString("server"), value.getBoolean("allowHttp"), value.getString("format") == "m3u-vod")
            } else {
                Provider.validate(value.getString("server"), value.getString("username"), value.getString("password"), value.getBoolean("allowHttp")).also {
                    require(value.optString("format", "ts") in listOf("ts", "m3u8"))
                }
            }
            require(parsed.username.none { Character.isISOControl(it) })
            for (name in listOf("checkRevision", "healthRequest")) {
                if (value.has(name)) require(value.getString(name).matches(Regex("[A-Za-z0-9_-]{1,100}")))
            }
            value.optJSONObject("connection")?.let {
                require(ProviderHealthRules.parse(it) != null && it.optString("source") in setOf("device", "browser"))
                for (name in listOf("revision", "requestId")) require(it.optString(name).matches(Regex("[A-Za-z0-9_-]{0,100}")))
            }
            return
        }
        // The remaining kinds are media records keyed as kind:provider:id. Episode takes its id
        // from episode and list from series.
        require(value.getString("provider").matches(Regex("[A-Za-z0-9_-]{8,80}")))
        val id = if (kind == "episode") value.getString("episode") else if (kind == "list") value.getString("series") else value.getString("id")
        require(id.matches(Regex("[0-9]{1,30}")) && identity == "$kind:${value.getString("provider")}:$id")
        for (name in listOf("title", "name", "series_name")) require(value.optString(name).length <= 300)
        require(value.optString("image").length <= 2048)
        if (kind in setOf("movie", "episode")) {
            // Both bounds are inclusive, and a missing position or duration throws.
            require(value.getLong("position") in 0..604_800_000 && value.getLong("duration") in 0..604_800_000)
            if (kind == "episode") {
                require(value.getString("series").matches(Regex("[0-9]{1,30}")) && value.getInt("season") in 0..1000 && value.getInt("number") in 0..10000)
            }
        }
        // Favourites must also pass ChannelFavourites.parse.
        if (kind == "favourite") ChannelFavourites.parse(value)
    }
}
