/*
 * Applies one account's synced documents to on-device state in a fixed order. It first applies
 * provider removals and the library selection, then picks a remote current provider and may
 * replace the stored credentials. Next it copies guide configuration and preferences into shared
 * preferences. Finally, if the active profile has not changed, it writes live, favourite, movie,
 * episode, list and other-provider histories scoped to the active provider. The code here only
 * ever sets providerChanged and uiChanged to true. applying stays true while credentials and
 * settings are rewritten, and the finally block always clears it.
 */
package org.minerix.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// This file holds part of the CloudSync object: the step that applies synced
// documents to local providers, profiles, history, favourites and settings.
// Members used here and declared elsewhere in the object:
//   private fun prefs(context: Context): SharedPreferences
//   private fun documents(db: CloudDatabase, account: String, saved: JSONObject): List<Pair<CloudDatabase.Row, JSONObject>>
//   private fun providerId(context: Context, db: CloudDatabase, account: String, saved: JSONObject, providerHash: String): String?
//   fun provider(value: JSONObject): Provider
//   private fun applyLibrary(context: Context, account: String, docs: List<Pair<CloudDatabase.Row, JSONObject>>, visible: Set<String>, localPlaylists: Set<String>)
//   private fun writeHistory(context: Context, name: String, key: String, array: JSONArray, profile: String)
//   fun providerEntries(context: Context, ...): List<SavedProvider>
object CloudSync {
    @Volatile private var applying = false
    private var providerChanged = false
    private var uiChanged = false
    /**
     * Persists across calls: configuration documents whose identity is in this set are skipped,
     * and the same set is handed to GuideSyncSettings.apply.
     */
    private val guideBlocked = mutableSetOf<String>()

    private fun apply(context: Context, db: CloudDatabase, account: String, saved: JSONObject) {
        val docs = documents(db, account, saved)
        val removals = ProviderRemovalStore(context, account)
        // Removal records come only from provider-kind documents and are stored before any
        // removals.visible check below, so every later visibility test already reflects them.
        removals.remote(ProviderRemovalRules.removed(docs.filter { CloudRules.isProviderKind(it.first.kind) }
            .map { it.second }))
        val options = ProviderLibraryOptions(context)
        val current = CredentialStore(context).load()
        // The current provider is detached only when it is no longer visible and neither a DVR
        // recording nor a mirror session is running; its identity is then excluded from the
        // library options.
        if (current != null && !removals.visible(current) &&
            LiveDvr.recordingId() == null && MirrorSession.active == null) {
            CredentialStore(context).detachPreservingHistory()
            options.exclude(SeriesHistory.identity(current))
            providerChanged = true
            uiChanged = true
        }
        // Every provider the device knows of: synced provider documents (deleted ones too),
        // archived providers and the current credentials; those not visible become hidden library
        // keys.
        val local = docs.filter { CloudRules.isProviderKind(it.first.kind) }
            .map { provider(it.second.getJSONObject("value")) } +
            CloudProviderArchive.providers(context) + listOfNotNull(current)
        val hidden = local.filterNot { removals.visible(it) }.map { SeriesHistory.identity(it) }.toSet()
        val available = providerEntries(context)
        val availableKeys = available.map { it.key }.toSet()
        val selectedKeys = options.selected()
        // The selection is rewritten only when it actually contains a hidden key, so an unchanged
        // selection causes no write.
        if (selectedKeys.any { it in hidden }) options.selected(selectedKeys.filterNot { it in hidden })
        if (options.pinned in hidden) options.pinned = ""
        applyLibrary(
            context, account, docs, availableKeys,
            available.filter { it.provider.isM3u() }.map { it.key }.toSet()
        )
        // Sorting makes the marker independent of order, e.g. keys b and a give "a|b" either way,
        // so only a change in the set of available keys raises the flags.
        val marker = availableKeys.sorted().joinToString("|")
        if (prefs(context).getString("providers.$account", null) != marker) {
            prefs(context).edit().putString("providers.$account", marker).apply()
            uiChanged = true
            providerChanged = true
        }
        val profiles = docs.filter { it.first.kind == "profile" && !it.second.optBoolean("deleted") }
            .map { ProfileRules.parse(it.second.getJSONObject("value")) }
        if (ProfileStore(context, account).incoming(profiles)) {
            uiChanged = true
            providerChanged = true
        }
        val profileId = ProfileStore.activeId(context)
        // Credentials are reloaded because the detach above may have cleared them.
        CredentialStore(context).load()?.let { CloudProviderArchive.prepareHistory(context, it, profileId) }
        // The default provider document is found by identity without a deleted check; its value is
        // an id compared against each provider document's value.id.
        val defaultProvider = docs.firstOrNull {
            it.second.optString("identity") == "preferences:default_provider"
        }?.second?.optString("value")
        val pinned = ProviderLibraryOptions(context).pinned
        val selected = CredentialStore(context).load()
        // A pinned provider wins; without a pin, the synced default provider is used.
        val remoteCurrent = docs.firstOrNull { (row, doc) ->
            CloudRules.isProviderKind(row.kind) && !doc.optBoolean("deleted") &&
                removals.visible(provider(doc.getJSONObject("value"))) && when {
                pinned.isEmpty() -> doc.getJSONObject("value").optString("id") == defaultProvider
                else -> runCatching {
                    val document = provider(doc.getJSONObject("value"))
                    SeriesHistory.identity(document) == pinned ||
                        (selected != null && SeriesHistory.identity(selected) == pinned &&
                            CloudRules.providerIdentity(selected) ==
                            CloudRules.providerIdentity(document))
                }.getOrDefault(false)
            }
        }?.second?.getJSONObject("value")
        applying = true
        try {
            val currentProvider = CredentialStore(context).load()
            // Adoption is skipped during a recording. It is also skipped when the document carries
            // a healthRequest, its connection state is not "online" and its fingerprint differs
            // from the current provider's.
            if (remoteCurrent != null && LiveDvr.recordingId() == null &&
                !(remoteCurrent.has("healthRequest") &&
                    remoteCurrent.optJSONObject("connection")?.optString("state") != "online" &&
                    currentProvider?.let(ProviderHealthRules::fingerprint) !=
                    ProviderHealthRules.fingerprint(provider(remoteCurrent)))) {
                val provider = provider(remoteCurrent)
                // Credentials are rewritten only when identity, password or format differ; an
                // identical remote provider causes no write or flag change.
                if (currentProvider == null ||
                    CloudRules.providerIdentity(currentProvider) !=
                    CloudRules.providerIdentity(provider) ||
                    currentProvider.password != provider.password ||
                    currentProvider.format != provider.format) {
                    // The outgoing provider is archived before being overwritten so its history
                    // can be restored later.
                    currentProvider?.let { CloudProviderArchive.save(context, it) }
                    // For the same identity, the local server and username are kept and the remote
                    // password, allowHttp and format are taken; otherwise the remote provider is
                    // used whole.
                    val effective = currentProvider?.takeIf {
                        CloudRules.providerIdentity(it) == CloudRules.providerIdentity(provider)
                    }?.let {
                        Provider(it.server, it.username, provider.password, provider.allowHttp,
                            provider.format)
                    } ?: provider
                    CredentialStore(context).save(effective)
                    CloudProviderArchive.restore(context, effective)
                    uiChanged = true
                    providerChanged = true
                }
            }
            val activeProvider = CredentialStore(context).load()
            // Profile-scoped id of the active provider, matched against each history document's
            // "provider" field; null when there are no credentials or no id, which skips the whole
            // history block.
            val active = activeProvider?.let { providerId(context, db, account, saved, SeriesHistory.identity(it)) }
                ?.let { ProfileRules.providerScope(it, profileId) }
            docs.forEach { (row, doc) ->
                if (row.kind == "configuration" && !doc.optBoolean("deleted") &&
                    doc.getString("identity") !in guideBlocked) {
                    val value = doc.getJSONObject("value")
                    if (GuideSyncSettings.apply(context, value, guideBlocked)) uiChanged = true
                    // The marker is stored for every non-blocked configuration whether or not
                    // apply reported a change.
                    prefs(context).edit().putString(
                        "guide.$account.${doc.getString("identity")}",
                        GuideConfigurationRules.marker(value)
                    ).apply()
                }
            }
            // All plain settings are buffered in one editor and written once after the loop.
            val applied = context.getSharedPreferences("minerix_settings", 0).edit()
            docs.forEach { (row, doc) ->
                if (row.kind == "preferences" && !doc.optBoolean("deleted")) {
                    val name = doc.getString("identity").removePrefix("preferences:")
                    val value = doc.opt("value")
                    if (!CloudRules.settingsValue(name, value)) return@forEach
                    // default_provider was already consumed when choosing the remote provider, so
                    // it is neither stored nor captured.
                    if (name == "default_provider") return@forEach
                    if (name == "subtitle_language") {
                        context.getSharedPreferences("subtitle_options", 0).edit()
                            .putString("language", value as String).apply()
                    } else {
                        // Numbers are stored with toInt, so 2.7 becomes 2; values of other types
                        // are not stored but are still captured below.
                        when (value) {
                            is Boolean -> applied.putBoolean(name, value)
                            is Number -> applied.putInt(name, value.toInt())
                            is String -> applied.putString(name, value)
                        }
                    }
                    // Records the canonical synced value per account and setting name.
                    prefs(context).edit()
                        .putString("captured.$account.$name", CloudRules.canonical(value)).apply()
                }
            }
            applied.apply()
            // History is written only if the active profile id still equals the one read before
            // guide and preference settings were applied.
            if (active != null && ProfileStore.activeId(context) == profileId) {
            val scopedProvider = activeProvider
            MovieHistory.select(context, scopedProvider, profileId)
            SeriesHistory.select(context, scopedProvider, profileId)
            // The newest non-deleted recent document for the active provider, ranked by tag.
            val liveRecent = docs
                .filter { it.first.kind == "recent" && !it.second.optBoolean("deleted") &&
                    it.second.getJSONObject("value").optString("provider") == active }
                .maxByOrNull { CloudRules.tag(it.second) }?.second?.getJSONObject("value")
            if (liveRecent != null) {
                val variants = liveRecent.optJSONArray("variants") ?: JSONArray()
                // Only numeric channel ids are remembered. The name is cut to 300 characters and
                // only the first 32 variants are read, so 40 variants yield at most 32.
                // Non-numeric variant ids are then dropped.
                if (liveRecent.optString("id").matches(Regex("[0-9]+"))) SettingsStore(context, profileId).remember(
                    LiveChannel(
                        liveRecent.getString("id"),
                        liveRecent.optString("name").take(300),
                        liveRecent.optString("category")
                    ),
                    (0 until minOf(32, variants.length())).map {
                        variants.getJSONObject(it)
                    }.map {
                        ChannelVariant(
                            it.getString("id"),
                            it.optString("label"),
                            it.optString("category"),
                            it.optString("provider").takeIf {
                                // A variant's provider is kept only if it is 64 lowercase hex
                                // characters, otherwise empty.
                                identity -> identity.matches(Regex("[a-f0-9]{64}"))
                            }.orEmpty()
                        )
                    }.filter { it.id.matches(Regex("[0-9]+")) }
                )
            }
            // Deleted favourite documents are counted here, so documents that are all deleted
            // still replace the favourites with an empty list; at most 200 remain after deleted
            // ones are removed.
            val favouriteDocs = docs.filter {
                it.first.kind == "favourite" &&
                    it.second.getJSONObject("value").optString("provider") == active
            }
            if (favouriteDocs.isNotEmpty()) ChannelFavourites.replace(
                context,
                SeriesHistory.identity(scopedProvider!!),
                favouriteDocs.filterNot { it.second.optBoolean("deleted") }
                    .take(200)
                    .map { ChannelFavourites.parse(it.second.getJSONObject("value")) },
                profileId
            )
            // The 30 newest live movie entries by tag; the write below runs whenever any movie
            // document for this provider exists, so all-deleted ones write an empty array.
            val movies = docs.filter {
                it.first.kind == "movie" && !it.second.optBoolean("deleted") &&
                    it.second.getJSONObject("value").optString("provider") == active
            }.sortedByDescending { CloudRules.tag(it.second) }
                .take(30)
            if (docs.any { it.first.kind == "movie" &&
                    it.second.getJSONObject("value").optString("provider") == active })
                    writeHistory(context, "movie-history", "progress",
                        JSONArray(movies.map { it.second.getJSONObject("value") }), profileId)
            // Up to 500 completed episode ids are merged into the stored set, then the result is
            // cut to the last 500 in set iteration order; commit writes synchronously.
            docs.filter { it.first.kind == "episode" && !it.second.optBoolean("deleted") &&
                it.second.getJSONObject("value").optString("provider") == active &&
                    it.second.getJSONObject("value").optBoolean("complete") }
                    .map { it.second.getJSONObject("value").getString("episode") }.take(500)
                    .toSet().takeIf { it.isNotEmpty() }?.let {
                val p = context.getSharedPreferences(
                    ProfileRules.file("series-history", profileId), 0
                )
                p.edit().putStringSet(
                    "completed", ((p.getStringSet("completed", emptySet()) ?: emptySet()) + it)
                        .toList().takeLast(500).toSet()
                ).commit()
            }
            // A null result from the episode rules leaves series progress untouched.
            CloudHistoryRules.episodes(docs.map { it.second }, active)?.let {
                writeHistory(context, "series-history", "progress", it, profileId)
            }
            // Same pattern as movies: at most 100 live lists, written whenever any list document
            // for this provider exists.
            val lists = docs.filter { it.first.kind == "list" && !it.second.optBoolean("deleted") &&
                it.second.getJSONObject("value").optString("provider") == active }.take(100)
            if (docs.any { it.first.kind == "list" && it.second.getJSONObject("value")
                    .optString("provider") == active })
                writeHistory(context, "series-history", "list", JSONArray(lists.map {
                    it.second.getJSONObject("value") }), profileId)
            }
            val activeIdentity = activeProvider?.let(SeriesHistory::identity)
            // Maps each other available provider's identity to its profile-scoped id; the active
            // provider is excluded, and for duplicate identities the later document wins in toMap.
            val scopes = docs.filter { CloudRules.isProviderKind(it.first.kind) &&
                !it.second.optBoolean("deleted") }.mapNotNull { document ->
                val value = document.second.getJSONObject("value")
                SeriesHistory.identity(provider(value)).takeIf { it != activeIdentity && it in availableKeys }
                    ?.let { it to ProfileRules.providerScope(value.getString("id"), profileId) }
            }.toMap()
            if (CloudProviderArchive.syncHistories(context, scopes, docs.map { it.second }, profileId))
                uiChanged = true
        } finally {
            applying = false
        }
    }
}
