/*
 * Builds, checks and applies a JSON backup of the active profile's settings, watch progress, watch
 * list, completed episodes and channel favourites, optionally with provider login details. capture
 * reads the stores into one object, and validate enforces size, key, count and per-entry limits.
 * restore runs validate first, copies every preference file it will touch and checkpoints profile
 * state, then writes. If any step throws, it puts those copies back and rethrows while Cloud Sync
 * stays paused.
 */
package org.minerix.launcher

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object BackupSnapshot {
    // Base64 SHA-256 of the provider identity, so a backup can be tied to a provider without storing its login.
    private fun scope(provider: Provider): String {
        val identity = CloudRules.providerIdentity(provider).toByteArray(Charsets.UTF_8)
        return CloudCrypto.b64(MessageDigest.getInstance("SHA-256").digest(identity))
    }
    /**
     * Reparses the array's JSON text, so removing each object's "image" key leaves the caller's
     * array unchanged; entries that are not objects are skipped.
     */
    private fun noImages(array: JSONArray) = JSONArray(array.toString()).apply { for (i in 0 until length()) optJSONObject(i)?.remove("image") }
    fun capture(context: Context, includeCredentials: Boolean): JSONObject {
        val profile = ProfileStore(context).active()
        val provider = CredentialStore(context).load()
        val movie = context.getSharedPreferences(ProfileRules.file("movie-history", profile.id), Context.MODE_PRIVATE)
        val episode = context.getSharedPreferences(ProfileRules.file("series-history", profile.id), Context.MODE_PRIVATE)
        val settings = JSONObject()
        // Only keys accepted by CloudRules.settingsValue are copied, the same test validate
        // applies to incoming settings.
        context.getSharedPreferences("minerix_settings", Context.MODE_PRIVATE).all.forEach { (key, value) -> if (CloudRules.settingsValue(key, value)) settings.put(key, value) }
        // Subtitle language lives in its own preference file, defaulting to "en"; restore routes
        // this key back to that file.
        settings.put("subtitle_language", context.getSharedPreferences("subtitle_options", Context.MODE_PRIVATE).getString("language", "en"))
        // The stored set is unordered, so which 500 ids are kept when there are more is not fixed;
        // validate rejects more than 500.
        val completed = (episode.getStringSet("completed", emptySet()) ?: emptySet()).toList().take(500)
        // Version 1 marks the default profile and carries no "profile" key; version 2 adds one,
        // and validate allows that key only at v2.
        val value = JSONObject()
            .put("format", "MineRix snapshot").put("v", if (profile.id == "default") 1 else 2)
            .put("created", System.currentTimeMillis()).put("settings", settings).put("completed", JSONArray(completed))
            .put("providerScope", provider?.let(::scope).orEmpty()).put("movies", noImages(JSONArray(movie.getString("progress", "[]"))))
            .put("episodes", noImages(JSONArray(episode.getString("progress", "[]")))).put("list", noImages(JSONArray(episode.getString("list", "[]"))))
            .put("favourites", provider?.let {
                // Favourites are read by the provider's history identity and the profile id, so
                // none are captured without a provider.
                JSONArray(ChannelFavourites.list(context, SeriesHistory.identity(it), profile.id).map(ChannelFavourites::json))
            } ?: JSONArray())
        if (profile.id != "default") value.put("profile", ProfileRules.json(profile))
        if (includeCredentials && provider != null) {
            // Login details are added only when the caller asks for them and a provider is stored.
            value.put("provider", JSONObject().put("server", provider.server).put("username", provider.username).put("password", provider.password).put("allowHttp", provider.allowHttp).put("format", provider.format))
        }
        return value
    }
    /**
     * For v2 the label comes from the embedded profile's name; any other version is described as
     * the main profile.
     */
    fun profileDescription(value: JSONObject) = if (value.optInt("v") == 2) value.getJSONObject("profile").let { "Profile: ${ProfileRules.parse(it).name}" } else "Main profile (legacy backup)"
    fun validate(value: JSONObject) {
        // Size is measured on the serialized text's bytes and must stay under 1,400,000.
        require(value.toString().toByteArray().size < 1_400_000); require(value.getString("format") == "MineRix snapshot"); require(value.getInt("v") in 1..2)
        // Any unknown top-level key fails; "profile" passes only when v is 2.
        require(value.keys().asSequence().all { it in setOf("format", "v", "created", "settings", "providerScope", "provider", "movies", "episodes", "list", "favourites", "completed") || (it == "profile" && value.getInt("v") == 2) })
        if (value.getInt("v") == 2) require(!ProfileRules.parse(value.getJSONObject("profile")).archived)
        val completed = value.optJSONArray("completed") ?: JSONArray(); require(completed.length() <= 500)
        // Each completed id must be 1 to 30 ASCII digits, so "1024" passes while "12a" or ""
        // fails.
        repeat(completed.length()) { require(Regex("[0-9]{1,30}").matches(completed.getString(it))) }
        val settings = value.getJSONObject("settings"); settings.keys().forEach { require(CloudRules.settingsValue(it, settings.opt(it))) }
        // Parsing the login here makes a malformed provider fail before restore writes anything;
        // the parsed value is discarded.
        value.optJSONObject("provider")?.let(CloudSync::provider)
        // Caps per array are 30 movies, 30 episodes and 100 watch-list entries.
        listOf(Triple("movies", "movie", 30), Triple("episodes", "episode", 30), Triple("list", "list", 100)).forEach { (name, kind, limit) ->
            val array = value.getJSONArray(name); require(array.length() <= limit)
            // Each entry is checked on a copy, as a cloud record under a synthetic local-backup identity.
            repeat(array.length()) {
                // Profile and provider references are dropped and the provider set to
                // "local-backup", so entries are judged apart from their source account.
                val data = JSONObject(array.getJSONObject(it).toString()).apply { remove("profile_id"); remove("provider_ref") }.put("provider", "local-backup")
                // The key is "episode" for episodes, "series" for list entries and "id" for
                // movies; a missing key throws.
                val id = data.run { if (kind == "episode") getString("episode") else if (kind == "list") getString("series") else getString("id") }
                // An episode entry with episode "77" is checked as identity
                // "episode:local-backup:77" with clock n=1 from actor "backup".
                CloudRules.validate(kind, JSONObject().put("v", 1).put("identity", "$kind:local-backup:$id").put("clock", JSONObject().put("n", 1).put("actor", "backup")).put("value", data))
            }
        }
        // At most 200 favourites, and each must parse.
        val favourites = value.getJSONArray("favourites"); require(favourites.length() <= 200)
        repeat(favourites.length()) { ChannelFavourites.parse(favourites.getJSONObject(it)) }
    }
    fun restore(context: Context, value: JSONObject) {
        // Uses the backup's login when present, otherwise the stored one.
        validate(value); val currentCredential = CredentialStore(context).load(); val incomingCredential = value.optJSONObject("provider")?.let(CloudSync::provider) ?: currentCredential
        // An empty scope always passes; otherwise the hash of the login that will be used must
        // equal the backup's scope.
        val expectedScope = value.getString("providerScope"); require(expectedScope.isEmpty() || incomingCredential?.let(::scope) == expectedScope) { "Connect the matching provider before restoring a backup that excludes login details." }
        // The recorded owner lets later checks abort if the profile owner changes mid-restore; the
        // checkpoint is what rollback returns to.
        val snapshotOwner = ProfileStore.owner(context); val profiles = ProfileStore(context, snapshotOwner); val profileReset = profiles.checkpoint()
        // A v1 backup always targets the default profile; first throws if none exists.
        val profile = if (value.getInt("v") == 2) ProfileRules.parse(value.getJSONObject("profile")) else profiles.all().first { it.id == "default" }
        val watchedFiles = listOf("minerix_settings", "subtitle_options") + listOf("movie-history", "series-history", "channel-favourites").map { ProfileRules.file(it, profile.id) }
        // Copied before any write; the catch block rewrites these files from these maps.
        val originals = watchedFiles.associateWith { context.getSharedPreferences(it, Context.MODE_PRIVATE).all.toMap() }
        // Sync is paused before writing and is not resumed here on either success or failure.
        CloudSync.pauseLocal(context)
        try {
            check(ProfileStore.owner(context) == snapshotOwner)
            profiles.prepareRestore(profile)
            // The login is saved only when the backup carries one that differs from the current
            // one in identity, password or format.
            if (value.has("provider") && !(currentCredential != null && CloudRules.providerIdentity(currentCredential) == CloudRules.providerIdentity(incomingCredential!!) && currentCredential.password == incomingCredential.password && currentCredential.format == incomingCredential.format)) {
                CredentialStore(context).save(incomingCredential!!)
            }
            val settings = value.getJSONObject("settings"); context.getSharedPreferences("minerix_settings", Context.MODE_PRIVATE).edit().run {
                // Removes only sync-eligible settings missing from the backup; other keys stay.
                context.getSharedPreferences("minerix_settings", Context.MODE_PRIVATE).all.forEach { (key, item) -> if (CloudRules.settingsValue(key, item) && !settings.has(key)) remove(key) }
                // Numbers are stored through toInt(), and values of any other type are skipped.
                settings.keys().forEach { key -> val item = settings.get(key); when { key == "subtitle_language" -> check(context.getSharedPreferences("subtitle_options", Context.MODE_PRIVATE).edit().putString("language", item as String).commit()); item is Boolean -> putBoolean(key, item); item is Number -> putInt(key, item.toInt()); item is String -> putString(key, item) } }
                check(commit())
            }
            // The identity is empty when no login is available; the owner is checked again before
            // profile files are written.
            val identity = incomingCredential?.let(SeriesHistory::identity).orEmpty(); check(ProfileStore.owner(context) == snapshotOwner)
            check(context.getSharedPreferences(ProfileRules.file("movie-history", profile.id), Context.MODE_PRIVATE).edit().putString("account", identity).putString("progress", value.getJSONArray("movies").toString()).commit())
            val episode = context.getSharedPreferences(ProfileRules.file("series-history", profile.id), Context.MODE_PRIVATE).edit().putString("account", identity).putString("progress", value.getJSONArray("episodes").toString()).putString("list", value.getJSONArray("list").toString())
            // Duplicate ids collapse into one set entry.
            val completed = value.optJSONArray("completed"); val completedSet = if (completed != null) List(completed.length()) { completed.getString(it) }.toSet() else emptySet()
            check(episode.putStringSet("completed", completedSet).commit())
            val favourites = value.getJSONArray("favourites")
            // Favourites are replaced under the same identity and profile id the history was
            // written with.
            ChannelFavourites.replace(context, identity, List(favourites.length()) { ChannelFavourites.parse(favourites.getJSONObject(it)) }, profile.id)
        } catch (failure: Exception) {
            // Puts back the previous login, or clears it if there was none; errors are swallowed
            // so the file rollback still runs.
            runCatching { if (currentCredential == null) CredentialStore(context).clear() else CredentialStore(context).save(currentCredential) }
            // Each copied file is cleared and refilled by value type, then committed.
            originals.forEach { (file, values) -> context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().apply { values.forEach { (key, item) -> when(item) { is String -> putString(key, item); is Boolean -> putBoolean(key, item); is Int -> putInt(key, item); is Long -> putLong(key, item); is Float -> putFloat(key, item); is Set<*> -> putStringSet(key, item.filterIsInstance<String>().toSet()) } } }.commit() }
            profiles.rollback(profileReset)
            // The original exception is replaced by this fixed message after profile state is
            // rewound.
            throw IllegalStateException("Restore failed; original local data was restored and Cloud Sync remains paused.")
        }
    }
}
