/*
 * Moves local launcher state into an encrypted per-account CloudDatabase: pre-sync history, guide
 * configuration, settings and the provider library selection. It also applies the cloud library
 * back to the local options. Records are addressed by CloudCrypto.recordId, built from the account
 * key and an identity string. Prefs markers hold the last uploaded canonical value per account, so
 * unchanged values are skipped. The applying flag silences the change hooks, and database reads
 * for the UI run on the single worker, with results posted to the main looper.
 */
package org.minerix.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.Volatile
import org.json.JSONObject

object CloudSync {
    /**
     * Application context kept by libraryEdited so the delayed flushSoon can still call request.
     */
    private var app: Context? = null
    /**
     * Volatile because guideChanged and libraryEdited read it from whichever thread calls them.
     */
    @Volatile private var applying = false
    private var guideWarning = false
    private var providerChanged = false
    private var uiChanged = false

    /**
     * One thread, so the database work queued here runs strictly one job at a time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Filled by the GuideSyncSettings.capture callback, together with guideWarning.
     */
    private val guideBlocked = mutableSetOf<String>()
    /**
     * Debounced upload posted by libraryEdited; it does nothing if app was never set.
     */
    private val flushSoon = Runnable { app?.let { request(it, true) } }

    // Stores one history entry from before cloud sync; an existing movie or episode record is
    // merged with it instead of being overwritten.
    private fun seed(provider: String, profile: String, actual: String, saved: JSONObject, db: CloudDatabase, account: String, kind: String, contentId: String, value: JSONObject) {
        // For example, kind "movie", provider "p1" and content "42" give "movie:p1:42".
        val identity = "$kind:$provider:$contentId"
        value.put("provider", provider).put("profile_id", profile).put("provider_ref", actual)
        val id = CloudCrypto.recordId(key(saved), identity)
        val old = db.find(account, id)
        if (old == null) {
            put(db, account, saved, kind, identity, value)
        } else if (kind in listOf("movie", "episode")) {
            val remote = decode(saved, account, old)
            // The local value is wrapped in a document envelope with clock counter 0 and actor
            // "before-cloud".
            val local = JSONObject().put("v", 1).put("identity", identity)
                .put("clock", JSONObject().put("n", 0).put("actor", "before-cloud")).put("value", value)
            val merged = CloudRules.merge(local, remote, true)
            // The record is rewritten only when the merge changed it; the new random revision and
            // dirty flag mark it for upload.
            if (CloudRules.canonical(merged) != CloudRules.canonical(remote)) {
                val encrypted = CloudCrypto.seal(key(saved), merged, CloudCrypto.aad(account, saved.getString("keyId"), id))
                db.put(account, old.copy(encrypted = encrypted, revision = UUID.randomUUID().toString(), dirty = true))
            }
        }
    }

    fun conflictChoices(context: Context, callback: (List<Pair<String, () -> Unit>>) -> Unit) {
        // Profile and owner are read first so the result can be thrown away if either changes
        // meanwhile; any failure inside runCatching leaves out empty.
        worker.execute { val out = ArrayList<Pair<String, () -> Unit>>(); val profile = ProfileStore.activeId(context); val owner = ProfileStore.owner(context); runCatching {
            // check throws when the membership account is not the profile owner, which ends with
            // no choices.
            val account = membership(context).getString("accountId"); check(account == owner)
            val saved = secrets(context, account)
            CloudDatabase(context).use { db ->
                documents(db, account, saved).filter { !it.second.optBoolean("deleted") && ProfileRules.belongs(it.second.optJSONObject("value"), profile) }.forEach { (row, doc) ->
                    val alternatives = doc.optJSONArray("alternatives") ?: return@forEach
                    // The current value and each alternative each become one choice.
                    listOf(doc.getJSONObject("value")).plus((0 until alternatives.length()).map { alternatives.getJSONObject(it).getJSONObject("value") }).forEach { value ->
                        val label = value.optString("title", value.optString("name", "Resume point")) + " \u00b7 " + value.optLong("position").div(1000).let { "${it / 60}m ${it % 60}s" }
                        out += label to {
                            // The choice only applies while the same profile and account are still active.
                            if (ProfileStore.activeId(context) == profile && ProfileStore.owner(context) == account) {
                                // The queued job checks the account again, since it may have
                                // changed before the job runs.
                                enqueue(context) { db, id, s -> if (id == account) put(db, id, s, row.kind, doc.getString("identity"), value) }
                                request(context)
                            }
                        }
                    }
                }
            }
        }; main.post { callback(if (ProfileStore.activeId(context) == profile && ProfileStore.owner(context) == owner) out.take(30) else emptyList()) } }
    }

    /**
     * Runs the capture in before-pull mode, so only changed values are uploaded.
     */
    fun guideChanged(context: Context) { if (!applying) enqueue(context) { db, account, saved -> captureGuide(context, db, account, saved, true) }.also { request(context, false) } }

    // Before a pull only changed guide values are uploaded; afterwards missing records are created too.
    private fun captureGuide(context: Context, db: CloudDatabase, account: String, saved: JSONObject, beforePull: Boolean) {
        for (value in GuideSyncSettings.capture(context) { guideWarning = true; guideBlocked.add(it) }) {
            val identity = GuideConfigurationRules.identity(value.getString("profile"), value.getString("file"), value.getString("key"))
            val marker = "guide.$account.$identity"
            val canonical = GuideConfigurationRules.marker(value)
            val previous = prefs(context).getString(marker, null)
            val exists = db.find(account, CloudCrypto.recordId(key(saved), identity)) != null
            // A value with no marker is uploaded only after a pull and only when its record is
            // missing; the marker is stored only after the put.
            if (previous != null && previous != canonical || !beforePull && !exists) {
                put(db, account, saved, "configuration", identity, value)
                prefs(context).edit().putString(marker, canonical).apply()
            }
        }
    }

    private fun captureSettings(context: Context, db: CloudDatabase, account: String, saved: JSONObject) {
        val settings = context.getSharedPreferences("minerix_settings", Context.MODE_PRIVATE)
        // Only entries that CloudRules.settingsValue accepts are captured.
        for ((name, value) in settings.all) {
            if (CloudRules.settingsValue(name, value)) captureSetting(context, db, account, saved, name, value!!)
        }
        // The subtitle language lives in separate prefs and defaults to "en".
        val language = context.getSharedPreferences("subtitle_options", Context.MODE_PRIVATE).getString("language", "en") ?: ""
        captureSetting(context, db, account, saved, "subtitle_language", language)
    }

    fun libraryEdited(context: Context) {
        if (applying) return
        val account = ProviderLibraryOptions.owner(context)
        if (account.isEmpty()) return
        // commit writes the dirty flag synchronously, so it is on disk before the flush runs.
        prefs(context).edit().putBoolean("library.dirty.$account", true).commit()
        app = context.applicationContext
        // Each edit restarts the one-second timer, so a burst of edits leads to a single request.
        main.removeCallbacks(flushSoon)
        main.postDelayed(flushSoon, 1000L)
    }

    private fun captureLibrary(context: Context, db: CloudDatabase, account: String, saved: JSONObject) {
        val providers = providerDocuments(db, account, saved).filterNot { it.second.optBoolean("deleted") }
        // Maps each provider's series identity to its cloud record id.
        val ids = providers.associate { val value = it.second.getJSONObject("value"); SeriesHistory.identity(provider(value)) to value.getString("id") }
        val options = ProviderLibraryOptions(context)
        val value = ProviderLibrarySync.capture(options.combined, options.selected(), ids) ?: return
        // An empty selection is uploaded only when local edits are marked dirty.
        if (value.getJSONArray("providers").length() == 0 && !prefs(context).getBoolean("library.dirty.$account", false)) return
        val record = db.find(account, CloudCrypto.recordId(key(saved), "library:providers"))
        // An existing cloud library is overwritten only by dirty local edits.
        if (record != null && !prefs(context).getBoolean("library.dirty.$account", false)) return
        put(db, account, saved, "library", "library:providers", value)
        // The dirty flag is cleared only after the record has been written.
        prefs(context).edit().putBoolean("library.dirty.$account", false).commit()
    }

    private fun applyLibrary(context: Context, account: String, docs: List<Pair<CloudDatabase.Row, JSONObject>>, visible: Set<String>, localPlaylists: Set<String>) {
        // Local edits that have not been uploaded yet win over the cloud library.
        if (prefs(context).getBoolean("library.dirty.$account", false)) return
        val value = docs.firstOrNull { it.first.kind == "library" && !it.second.optBoolean("deleted") }?.second?.getJSONObject("value") ?: return
        val keys = docs.filter { CloudRules.isProviderKind(it.first.kind) && !it.second.optBoolean("deleted") }
            .associate { val p = it.second.getJSONObject("value"); p.getString("id") to SeriesHistory.identity(provider(p)) }
        val options = ProviderLibraryOptions(context)
        val selected = ProviderLibrarySync.selected(value, keys, visible)
        // For example, cloud [a, b] plus local c gives [a, b, c], but only if c is a local
        // playlist and not a cloud provider; duplicates are dropped and at most 8 are kept.
        val next = (selected + options.selected().filter { it in localPlaylists && it !in keys.values }).distinct().take(8)
        // Combined mode needs at least one selected playlist.
        val combined = value.getBoolean("combined") && next.isNotEmpty()
        // Compared as sets, so a change of order alone does not count.
        if (options.selected().toSet() != next.toSet() || options.combined != combined) {
            options.selected(next)
            options.combined = combined
            uiChanged = true
            providerChanged = true
        }
    }

    private fun captureSetting(context: Context, db: CloudDatabase, account: String, saved: JSONObject, name: String, value: Any) {
        val marker = "captured.$account.$name"
        val canonical = CloudRules.canonical(value)
        // A value equal to the stored marker was already captured.
        if (prefs(context).getString(marker, null) == canonical) return
        val existing = db.find(account, CloudCrypto.recordId(key(saved), "preferences:$name"))
        // The first time a name is seen while a cloud record exists, only the marker is saved, so
        // the cloud value is not overwritten.
        if (prefs(context).contains(marker) || existing == null) put(db, account, saved, "preferences", "preferences:$name", value)
        prefs(context).edit().putString(marker, canonical).apply()
    }
}
